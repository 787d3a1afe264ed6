/*
 * Extracts matching files from a zip archive into a directory and decides whether extraction is
 * needed. unzipNeeded compares a map of relative names and timestamps against files under dest.
 * unzip walks the archive entries and keeps those whose names start with the prefix, ignoring
 * case. It refuses any entry that resolves outside dest and skips entries older than the file
 * already there. Each remaining entry is written through StreamUtility.copyFile and stamped with
 * the entry time. A copy error or size mismatch deletes that output and stops with an IOException,
 * and files written earlier are kept.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtility {

    private static final String logname = "ZipUtility";

    /**
     * Returns true as soon as any listed name under dest is missing, is not a regular file, or is
     * older than its mapped time. A null map also gives true, and an empty map gives false.
     */
    public static boolean unzipNeeded(final Map<String, Long> list, final String dest)
    {
        boolean result = false;

        if (list != null) {
            for (String key : list.keySet()) {
                File f = new File(dest, key);

                if (!f.exists() || f.lastModified() < list.get(key) || !f.isFile()) {
                    result = true;
                    break;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    public static void unzip(final String zipfile, final String prefix, final String dest)
        throws IOException
    {
        // File.length returns 0 for a missing file, so the early return covers that case too.
        final long zipsize = new File(zipfile).length();

        if (0 == zipsize || 22 == zipsize) {
            // empty, invalid, or no zipfile
            Application.D3(logname, "Empty zip file. No need to unzip.");
            return;
        }

        final ZipFile zip = new ZipFile(zipfile);

        try {
            // Upper-casing both sides makes prefix "Maps/" select "MAPS/a.dat" as well; an empty
            // prefix selects every entry.
            final String path = prefix.toUpperCase();
            String destPath = new File(dest).getCanonicalPath();
            // The trailing separator stops a sibling such as /data/app2 from passing the
            // startsWith check against /data/app.
            if (!destPath.endsWith(File.separator)) destPath += File.separator;
            final Enumeration<? extends ZipEntry> enums = zip.entries();
            
            while (enums.hasMoreElements()) {
                final ZipEntry entry = enums.nextElement();
                long compressedFileDate = entry.getTime();                

                if (entry.isDirectory()) { // don't create empty directories
                    continue;
                }
                final String name = entry.getName();

                if (!name.toUpperCase().startsWith(path)) continue;

                final String fname = new File(dest, name).getPath();
                final File file = new File(fname);

                // The canonical path resolves "..", so an entry named "../x" falls outside
                // destPath and aborts the whole extraction.
                if (!file.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException(name + ": entry is outside of the target directory");
                }

                // A zero-length existing file is removed, so it is always re-extracted instead of
                // being compared by date.
                if (file.length() == 0) { // empty file, delete it
                    Application.D4(logname, "deleting " + name);
                    file.delete();
                }
                // Only a strictly older entry is skipped; entries with an equal or newer time are
                // extracted again.
                if (file.exists() && compressedFileDate < file.lastModified()) {
                    // skip zip entries that are older than the existing file
                    Application.D5(logname, zipfile + "/" + name +
                                " is older than " + file +
                                " d=" + (compressedFileDate - file.lastModified()));
                    continue;
                }
                Application.D4(logname, "extracting " + name);
                File dir;                                
                IOException exc = null;

                // If resolving the parent fails, the plain parent path is used instead.
                try { dir = new File(file.getParentFile().getCanonicalPath()); }        
                catch (Exception ignore) {
                    dir = new File(fname).getParentFile();
                }
                if (dir != null) dir.mkdirs();

                final InputStream inputStream = zip.getInputStream(entry);

                try {
                    StreamUtility.copyFile(inputStream, fname);
                    // Stamping the entry time gives both this skip test and unzipNeeded the value
                    // they compare against.
                    file.setLastModified(compressedFileDate);
                } catch (IOException e) {
                    Application.D1(logname, "unzip", e);
                    exc = new IOException(name + ":" + e.getLocalizedMessage());
                    file.delete();
                }
                // A length that differs from the entry's uncompressed size counts as a failure
                // even when the copy raised nothing.
                if (file.length() != entry.getSize()) {
                    Application.D4(logname, "deleting crappy " + name);
                    file.delete();

                    if (exc == null) {
                        exc = new IOException(name);
                    }
                }
                // The entry stream is closed before any throw, and the finally block below closes
                // the archive on every path.
                inputStream.close();

                if (exc != null) throw exc;
            }
        }
        finally {
            zip.close();
        }
    }

}
