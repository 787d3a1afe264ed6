/*
 * Lists block devices from sysfs and builds one row per entry, holding its directory name and its
 * major and minor numbers. When a cid file exists under the device directory, the row also gets
 * the device's name, type and CID value, plus a score of 10. Mount.getSDList merges these rows
 * with the mount entries and sorts them by total score.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Sd card listing
 * 
 */
public class SDCard {
	private final static String logname = "SDCard";
	
	public static Kartonok getCids()    {
		Kartonok sdcards	= new Kartonok();
		Karton subres 		= null;

		String cid_file 	= null;
		String cid_major 	= null;
		String cid_minor 	= null;
		String device_path 	= null;
		Pattern fileexclude 	= Pattern.compile(".*");

		String[] flist1 = StreamUtility.getFileList("/sys/block/",fileexclude);
		String[] flist2 = StreamUtility.getFileList("/sys/dev/block/", fileexclude);
		List<String> flist = new ArrayList<String>();
		flist.addAll(Arrays.asList(flist1));
		// Both listings are combined, so one device can appear twice: once by its /sys/block name
		// and once by its major:minor name under /sys/dev/block.
		flist.addAll(Arrays.asList(flist2));
		
		for(String d : flist)	{
		
			String mmpath = "/sys/block/" + d + "/dev";
			if(!(new File(mmpath).exists())) {
				mmpath = "/sys/dev/block/" + d + "/dev";
			}

			// init
			cid_major = "0";
			cid_minor = "0";

			// dev major/minor
			try {
				String cid_maj_min = StreamUtility.readFile(mmpath).trim();
				// Text such as "179:1" gives major "179" and minor "1"; if the read fails, both
				// stay "0".
				cid_major = cid_maj_min.replaceAll(":.*", ""); // 8
				cid_minor = cid_maj_min.replaceAll(".*:", ""); // 0,1,2,3,4 ...partition
			} catch (IOException e) { Application.D2(logname, "device/major:minor",e); }

			// add new subres
			subres = new Karton();
			// The row is added before it is filled, so every listed entry yields a row, with or
			// without a CID.
			sdcards.add(subres);

			// device path
			device_path = "/sys/dev/block/"+cid_major+":"+cid_minor+"/device";
			cid_file = device_path + "/cid";
			// The major:minor device path is tried first; if it has no cid file, the path under
			// the block directory name is used instead.
			if(!(new File(cid_file).exists())) {
				device_path = "/sys/block/" + d + "/device";
				cid_file = device_path + "/cid";
			}

			subres.put("blockdir", d);
			subres.put("cid_major", cid_major);
			subres.put("cid_minor", cid_minor);

			if ((new File(cid_file).exists())) { 
			
				String dev_npath = device_path + "/name";
				String dev_cpath = device_path + "/type";

				subres.put("cid_path", cid_file);
				
				try {
					subres.put("cid_name", StreamUtility.readFile(dev_npath).trim());
				} catch (IOException e) { Application.D2(logname, "device/name",e); }
				
				try {
					subres.put("cid_type", StreamUtility.readFile(dev_cpath).trim());
				} catch (IOException e) { Application.D2(logname, "device/type",e); }
				
				try {
					subres.put("cid_value", StreamUtility.readFile(cid_file).trim());
				} catch (IOException e) { Application.D2(logname, "device/cid",e); }	
				// The score is set once the cid file exists, even if reading it failed.
				subres.put("cid_sdscore", "10"); // has CID -> this is SD card
			}
		}

		return sdcards;
	}
}
