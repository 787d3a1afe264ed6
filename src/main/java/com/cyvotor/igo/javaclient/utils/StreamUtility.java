/*
 * Static helpers that move bytes between streams, files, raw resources and assets, list directory
 * entries by suffix or regex, compare two streams and write a length-prefixed UTF-8 string. Every
 * file-writing copy goes through appendFile, which pumps 1024-byte chunks from one stream into
 * another. copyFile wraps appendFile in a FileOutputStream, and the path, raw-resource and asset
 * variants open the input side first. Streams handed in by a caller are never closed here, while
 * methods that open a stream close it in finally. Both readFile variants build on readInputStream
 * and decode with the platform default charset.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.cyvotor.igo.javaclient.Application;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Pattern;

public final class StreamUtility
{
    private static final String logname = "StreamUtility";

    /**
     * Each read allocates a new array of the old length plus bytes_read and copies both parts into
     * it, so buffersize only caps a single read; for example, reads of 4096 then 100 bytes give
     * arrays of 4096 then 4196. The result is null, not an empty array, when the stream ends
     * before any byte.
     */
    public static byte[] readInputStream(final InputStream inputStream, final int buffersize) throws IOException
    {
        byte[] result = null;
        final byte[] buffer = new byte[buffersize];
        int bytes_read;

        while ((bytes_read = inputStream.read(buffer)) != -1) {
            final byte[] tmpbuf = new byte[(result == null ? 0 : result.length) + bytes_read];

            // On the first pass result is still null, so only the fresh chunk is copied.
            if (result != null && result.length > 0) System.arraycopy(result, 0, tmpbuf, 0, result.length);

            System.arraycopy(buffer, 0, tmpbuf, (result == null ? 0 : result.length), bytes_read);

            result = tmpbuf;
        }
        return result;
    }

    /**
     * Creates or truncates filename, copies the whole stream into it and closes the file in
     * finally even if copying throws; the input stream stays open for the caller.
     */
    public static void copyFile(final InputStream inputStream, final String filename) throws IOException
    {
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(filename);
            appendFile(inputStream, outputStream);
            outputStream.flush();
        }
        finally {
            if (outputStream != null) outputStream.close();
        }
    }

    /**
     * Neither stream is closed, which lets unsplitAsset append several inputs to one output. An
     * IOException goes to Application.D1 and is rethrown unchanged.
     */
    public static void appendFile(final InputStream inputStream, final OutputStream outputStream) throws IOException
    {
        try {
            final byte[] buffer = new byte[1024];
            int bytes_read;

            while ((bytes_read = inputStream.read(buffer)) != -1) outputStream.write(buffer, 0, bytes_read);
            outputStream.flush();
        } catch (IOException e) {
            Application.D1(logname, "appendFile:", e);
            throw e;
        }
    }

    /**
     * The destination is overwritten, not appended to, and the source is closed in finally.
     */
    public static void copyFile(final String srcfile, final String dstfile) throws IOException
    {
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(srcfile);
            copyFile(inputStream, dstfile);
        }
        finally {
            if (inputStream != null) inputStream.close();
        }
    }
    
    /**
     * Both streams are read in 1024-byte steps, and each pair of reads must return the same count;
     * both reaching -1 together means equal. Bytes are compared from the end of the chunk down to
     * index 0 by post-decrementing n. For example, reads of 1024 and 1000 end the loop with false.
     * Neither stream is closed.
     */
    public static boolean compareFiles(InputStream f1, InputStream f2) throws IOException
    {
        int n = 0;
        final byte[] buffer1 = new byte[1024];
        final byte[] buffer2 = new byte[1024];
        
        // Both reads always run because == evaluates both operands, which keeps the two streams in
        // step.
        while ((n = f1.read(buffer1)) == f2.read(buffer2)) {
            if (n == -1) return true;
            while (n-- > 0) {
                if (buffer1[n] != buffer2[n]) return false;
            }
        }                
        return false;
    }

    /**
     * A missing path, a non-directory, a null from listFiles or any exception all give an empty
     * array, never null. Suffix matching is case-sensitive, so ".txt" does not match "a.TXT".
     */
    public static File[] getFileList(final File path, final String[] exts)
    {
        File[] list = null;

        if (path.exists() && path.isDirectory()) {
            try {
                final class ExtensionFilter implements FilenameFilter {
                    final String[] mExtensions;

                    public ExtensionFilter(final String[] extensions) {
                        mExtensions = extensions;
                    }
                    public boolean accept(final File dir, final String name) {
                        boolean match = false;
                        for (final String ext : mExtensions) {
                            if (name.endsWith(ext)) {
                                match = true;
                                break;
                            }
                        }
                        return match;
                    }
                }
                // A null filter makes listFiles accept every entry.
                final FilenameFilter filter = 
                    ((exts == null) || (exts.length == 0) 
                     ? null : new ExtensionFilter(exts));

                list = path.listFiles(filter);
            } catch (Exception ignore) { }
        }
        return (list == null ? new File[0] : list);
    }

    /**
     * The regex must match the whole name. An unreadable path or a non-directory gives an empty
     * array.
     */
    public static String[] getFileList(final String path, final Pattern pat)
    {
        final String[] filenames = (new File(path)).list();

        if (filenames != null) {
            int n = filenames.length; // matching names are kept in filenames[0..n)
            int i = filenames.length;

            // Scanning backwards means the name moved into slot i has already been tested.
            // Example: [a, x, b] with pattern [ab]: b is kept, x is replaced by b and n becomes 2,
            // a is kept, giving [a, b]. Name order is not preserved.
            while (i-- > 0) {
                if (!pat.matcher(filenames[i]).matches()) { // no match: move the last kept name here
                    filenames[i] = filenames[--n];
                }
            }
            // When nothing was removed, the array from File.list is returned itself without a
            // copy.
            if (n == filenames.length) { // all matched
                return filenames;
            }
            else {
                final String[] matching = new String[n];

                System.arraycopy(filenames, 0, matching, 0, n);
                return matching;
            }
        } else {
            return new String[0];
        }
    }

    /**
     * True only for an existing, readable directory; null gives false.
     */
    public static boolean isDirectory(final String filename) 
    {
        boolean result = false;
                    
        if (filename != null) {
            File f = new File (filename);

            if (f.exists() && f.isDirectory() && f.canRead()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The whole resource is read in 4 KB reads. A close failure goes to Application.D2 and is
     * swallowed, so it never replaces the result or an earlier exception.
     */
    public static String readFile(final Context context, final int id) throws IOException
    {
        InputStream inputStream = null;

        try {
            final Resources resources = context.getResources();
            inputStream = resources.openRawResource(id);
            // readInputStream gives null for an empty stream
            final byte[] data = readInputStream(inputStream, 0x1000);
            return (data == null ? "" : new String(data));
        }
        finally {
            if (inputStream != null) {
                try { inputStream.close(); }
                catch (IOException ignore) {
                    Application.D2(logname, ignore.getMessage());
                }
            }
        }
    }

    /**
     * A missing file throws from the FileInputStream constructor before any stream is open.
     */
    public static String readFile(final String filename) throws IOException
    {
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(filename);
            // readInputStream gives null for an empty stream
            final byte[] data = readInputStream(inputStream, 0x1000);
            return (data == null ? "" : new String(data));
        }
        finally {
            if (inputStream != null) {
                try { inputStream.close(); }
                catch (IOException ignore) {
                    Application.D2(logname, ignore.getMessage());
                }
            }
        }
    }

    /**
     * The big-endian two-byte prefix counts UTF-8 bytes, not chars: "é" gives a prefix of 2. Bytes
     * are read by absolute index up to limit.
     */
    public static void writeUtf8(final String text, final DataOutputStream dataStream) throws IOException
    {
        final ByteBuffer buffer = Charset.forName("UTF-8").encode(text);
        final int limit = buffer.limit();

        dataStream.writeShort(limit);

        for (int i = 0; i < limit; i++) {
            dataStream.writeByte(buffer.get(i));
        }
    }

    /**
     * Children are deleted before their directory, since File.delete fails on a non-empty one. A
     * plain file has null listFiles and is deleted directly. A failure never throws; only the
     * message passed to Application.D3 differs.
     */
    public static void deleteRecursive(final File file)
    {
        final File[] files = file.listFiles();

        if (files != null) {
            for (File child : files) {
                deleteRecursive(child);
            }
        }
        if (file.delete()) {
            Application.D3(logname, "deleteRecursive: deleted: " + file.getName());
        } else {
            Application.D3(logname, "deleteRecursive: Cannot delete: " + file.getName());
        }
    }

    // glue together the split asset files found in the asset directory splitname
    public static void unsplitAsset(final Resources resources, final String splitname, final String filename)
        throws IOException
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        Application.D3(logname, "installing " + filename);

        // exc holds the first failure from the copy or either close, so finally can delete the
        // partial output and throw once.
        IOException exc = null;
        File outfile = new File(filename);

        try {
            final String[] names = resources.getAssets().list(splitname);

            // With no parts, nothing is opened or written, and an existing target is left as it
            // was.
            if (names == null || names.length <= 0) return;
            
            // Parts are joined in lexicographic order, so "part10" comes before "part2".
            Arrays.sort(names);
            outputStream = new FileOutputStream(outfile);

            for (String name : names) {
                // Each part is closed right after it is appended. If appendFile throws, the
                // still-set inputStream is closed in finally.
                inputStream = resources.getAssets().open(splitname + "/" + name, AssetManager.ACCESS_STREAMING);
                appendFile(inputStream, outputStream);
                inputStream.close();
            }
        }
        catch (IOException e) {
            Application.D1(logname, "unsplitAsset", e);
            // The new exception is prefixed with the target filename but does not chain the
            // original cause.
            exc = new IOException(filename + ":" + e.getLocalizedMessage());
        }
        finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException e) { if (exc == null) exc = e; }
            }
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException e) { if (exc == null) exc = e; }
            }
            // Any failure removes the partly written target.
            if (exc != null) {
                outfile.delete();
                throw exc;
            }
        }
    }

    /**
     * Overwrites filename with the raw resource and closes the resource stream in finally.
     */
    public static void copyRawResource(final Resources resources, final int id, final String filename) 
        throws IOException
    {
        InputStream inputStream = null;

        Application.D3(logname, "installing " + filename);

        try {
            inputStream = resources.openRawResource(id);
            copyFile(inputStream, filename);
        }
        finally {
            if (inputStream != null) inputStream.close();
        }
    }
}
