package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * List mount points
 * 
 */
public class Mount {
	private final static String logname = "Mount";
	
	/**
	 * Get card identifiers of all storage cards available.
	 * 
	 * @param all if false then search stops as soon as first CID is found
	 * 
	 * @return if null then error occurs - all other situations (CIDs found or no expected cids) allow to continue
	 */
	public static Set<String> getCIDs(boolean all)    {
		Set<String> cids = new TreeSet<String>();
		
		try {

			for(Karton entry : getSDList()) {
				
				// select only certain filesystem types
				String fst = entry.get("mount_fstype");
				// matches() needs the whole string to match, so "ext." accepts ext2, ext3 and ext4
				// but not "ext".
				if(fst == null || (!fst.matches("vfat") && !fst.matches("ext."))) {
					continue;
				}
				
				String is_sd = entry.get("is_sd");
				String mount_dir = entry.get("mount_dir");
				String cid_value = entry.get("cid_value");
				
				if(cid_value == null || cid_value.equals(""))	continue;

				if(!(mount_dir != null && "yes".equals(is_sd))) continue;
		
				cid_value = cid_value.toUpperCase();
				cids.add(cid_value);
							
				Application.D3(logname,"found CID (is_sd="+is_sd+") on "+mount_dir+" CID="+cid_value);
				
				// getSDList is ordered by descending sdscore, so the first CID here comes from the
				// best-scored entry.
				if(!all) {
					return cids;
				}
			}
			return cids;
		}
		catch (IOException e) {
			Application.D1(logname,"getSDId():",e);
			// Null tells the caller the mount list could not be read. An empty set only means no
			// CID was found.
			return null;
		}
	}

	/**
	 * Get SD card list
	 * @throws IOException
	 */
	public static Kartonok getSDList() throws IOException 	{
		
		// mount list
		Kartonok mnt = getMounts();
		
		// check mount
		for(Karton entry : mnt)	{
			guessIsSD(entry);
		}
		
		// cards
		Kartonok crd = SDCard.getCids();

		// merge mount and card
		Kartonok sdlist = mergeMountAndCid(mnt, crd);
		
		// total sdscore
		for(Karton entry : sdlist)	{
			// sdscore
			int sdscore = 0;
			// Example: vfat on /mnt/sdcard from /dev/block/179:1 scores 2 in guessIsSD. A matched
			// CID adds 10, giving 12, stored as "00000000000000000012".
			sdscore += Integer.parseInt(nvl(entry.get("mount_sdscore"),"0")); // guessIsSD
			int cid_sdscore = Integer.parseInt(nvl(entry.get("cid_sdscore"),"0")); // cid
			sdscore += cid_sdscore;
			// Zero padding lets the string sort below follow numeric order for non-negative
			// scores.
			entry.put("sdscore", String.format("%020d",sdscore)); // for sorting! (leftpad to twenty positions)

			// is_sd
			if(cid_sdscore > 0)	{
				entry.put("is_sd","yes"); // detected as SD card
			}
			else if(sdscore < 0)	{
				entry.put("is_sd","not");
			}
			else	{
				entry.put("is_sd","yes"); // unclear, but IS_SD
			}
		}
		
		// sort and reverse
		sdlist.sort("sdscore");
		// Reversing the ascending sort puts the highest score first.
		sdlist.reverse();
		
		return sdlist;
	}

	private static boolean isBetterCIDMatch(String mount_minor, String prevCidMinor, String cidMinor) {
		boolean cidMinorMatch = true; 
		try	{
			int mnt_minor = Integer.parseInt(mount_minor);
			int cid_minor = Integer.parseInt(cidMinor);
			int prev_cid_minor = Integer.parseInt(prevCidMinor); 
					
		// Accepts a candidate only below the mount's minor. Either the current cid_minor still
		// equals the mount minor, or the candidate lies closer. Example: mount 5, current 2 → 3
		// accepted, 1 rejected.
		if(!(prev_cid_minor == mnt_minor && cid_minor < mnt_minor ||
			 prev_cid_minor < cid_minor && cid_minor < mnt_minor))	{
				cidMinorMatch = false;
		}
		}
		catch(NumberFormatException ex)	{
		Application.D2(logname, "Invalid minor number among these: mount_minor="+mount_minor+" prev_cid_minor="+prevCidMinor+" cid_minor="+cidMinor);
			// A null or "n/a" minor ends up here and counts as no better match.
			cidMinorMatch = false;
		}
		return cidMinorMatch;
	}

	private static Kartonok mergeMountAndCid(Kartonok mnt, Kartonok crd) {
		// merge mounts and cards
		Kartonok sdlist = (Kartonok)mnt.clone();
		Kartonok cards = (Kartonok)crd.clone();
		// three passes: major:minor, block dir name, major only
		for (int i=1; i<=3; i++) {
			for (int ix=mnt.size(); ix-->0; )	{
				Karton entry = mnt.get(ix); 
				String mount_dev = entry.get("mount_dev");
				String mount_majmin = "/" + entry.get("mount_major") +":" + entry.get("mount_minor");
				for (Karton card : cards) {
					String card_key = "/" + card.get("cid_major")+":"+card.get("cid_minor");

					if (i == 2) {
						// Example: "/dev/block/mmcblk0p1" ends with "/mmcblk0p1".
						card_key = "/" + card.get("blockdir");
					}
					else 	if (i == 3) {
						card_key = "/" + card.get("cid_major")+":";
					}
						
					// Later passes can overwrite fields merged by earlier ones. Only the first
					// matching card per pass is merged.
					if (mount_dev.endsWith(card_key) || mount_majmin.equals(card_key)) {
						sdlist.get(ix).putAll(card);
						break;
					}
					// special case: only the major matches, take the card with the closest minor
					if (i==3 && mount_majmin.contains(card_key) && card.get("cid_value") != null)	{
						Karton match = sdlist.get(ix);
						if( isBetterCIDMatch(match.get("mount_minor"), match.get("cid_minor"), card.get("cid_minor"))) {
							match.put("cid_name", card.get("cid_name"));
							match.put("cid_type", card.get("cid_type"));
							match.put("cid_value", card.get("cid_value"));
							match.put("cid_path", card.get("cid_path"));
							match.put("cid_minor", card.get("cid_minor"));
						}
					}
				}
			}
		}
		// Every card is appended, including ones already merged into a mount entry.
		sdlist.addAll(cards);
		return sdlist;
	}
	
	/**
	 * Display all mounted filesystems
	 * @throws IOException
	 */
	public static Kartonok getMounts() throws IOException {
		Kartonok mnt = new Kartonok(); 

		String mfile = StreamUtility.readFile("/proc/mounts");
		
		// split
		for(String line : mfile.split("(?s)\\n")) {
			String[] atoms = line.split("\\s+");
			Karton subres = new Karton();
			// /proc/mounts lines hold device, directory, fstype and options first. Blank or short
			// lines are skipped.
			if(atoms.length < 4) {
				Application.D2(logname, "getMounts: unrecognised mount entry: "+line);
				continue;
			}
			subres.put("mount_dev", atoms[0]); // /dev/*
			subres.put("mount_dir", atoms[1]); // /mnt/sdcard
			subres.put("mount_fstype", atoms[2]); // rootfs, tmpfs, fuseblk etc.
			subres.put("mount_opt", atoms[3]); // ro, rw, nodev etc.

			String[] mm = getMajMin(atoms[0]);
			subres.put("mount_major", mm[0]);
			subres.put("mount_minor", mm[1]);
			mnt.add(subres);

			// print out...
			Application.D5(logname," "+mm[0]+":"+mm[1]+" "+line);	
		}
		return mnt;
	}
	
	/**
	 * Guess if this mount point is SD card
	 * @param entry
	 */
	public static boolean guessIsSD(Karton entry)	{

		int score = 0;
		
		// mount directory name
		String mount_dir = entry.get("mount_dir");
		boolean sdInName = mount_dir != null ? mount_dir.matches(".*/(sd|xtern).*") : false;
		// A missing directory or fstype counts against the entry.
		boolean notSD = mount_dir != null ? mount_dir.matches("(.*ntern.*)|/cache|/data|/system") : true;

		// device node
		String mount_dev = entry.get("mount_dev");
		boolean hasDev = mount_dev != null ? mount_dev.matches("/dev/.*") : false;

		// exclude virtual filesystems
		String mount_fstype = entry.get("mount_fstype");
		boolean notVirtual = mount_fstype != null ? mount_fstype.matches("(root|tmp|dev|proc|sys|cgroup).*") : true;

		// simple scoring
		if(sdInName) score ++;	
		if(notSD) score -= 10;
		if(hasDev) score ++;
		if(notVirtual) score -= 10;

		entry.put("mount_sdscore", Integer.toString(score));
		// The highest possible score is 2. Any internal-looking or virtual mount goes well below
		// zero.
		return score > 0;
	}

	/**
	 * Get major and minor numbers for a device
	 * @param dev
	 * @return two pieces of String[]{my_major,my_minor}, "n/a" if not found
	 */
	protected static String[] getMajMin(String dev)	{
		// Stays "n/a" when the device has no valid major/minor numbers.
		String[] result = new String[]{"n/a","n/a"};
		NNG.MajMinNumbers mmn = NNG.GetBlockDeviceMajMin(dev);
		if(mmn.valid)	{
			result[0] = Integer.toString(mmn.major);
			result[1] = Integer.toString(mmn.minor);			
		}
		return result;
	}
	
	private static String nvl(String field, String value) {
		return field != null ? field : value;
	}
}
