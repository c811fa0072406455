package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.IOException;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

public class Mount
{
	private static final String logname = "Mount";

	/**
	 * returns the set of CIDs detected on this Android device (only the
	 * first one unless getalldevices is set), null if the mount list
	 * cannot be read
	 * 
	 * @see getCids
	 */
	public static Set<String> getCIDs(boolean getalldevices)
	{
		// TreeSet keeps the CIDs sorted and drops duplicates, such as several mounts on one card.
		Set<String> cids = new TreeSet<String>();

		Kartonok list;

		try
		{
			list = getSDList();
		}
		catch (IOException e)
		{
			DebugLogger.D1(logname, "getSDId():", e);
			// Null, not an empty set, tells callers that the mount list could not be read.
			return null;
		}
		for (Karton mount : list)
		{
			String fstype = mount.get("mount_fstype");
			// matches tests the whole string: "vfat", "sdfat" and four-character names such as
			// "ext4" pass, but "exfat" does not.
			if (fstype != null && (fstype.matches("vfat") || fstype.matches("ext.") || fstype.matches("sdfat")))
			{
				String is_sd = mount.get("is_sd");
				String mount_dir = mount.get("mount_dir");
				String cid = mount.get("cid_value");
				if (cid == null || cid.equals(""))
					continue;
				if (mount_dir == null)
					continue;
				if (is_sd == null)
					continue;
				cid = cid.toUpperCase();
				cids.add(cid);
				DebugLogger.D5(logname, "found CID (is_sd=" + is_sd + ") on " + mount_dir + " CID=" + cid);
				// The list comes sorted with the most SD-like mount first, so the first hit is the
				// best candidate.
				if (!getalldevices)
					break;
			}
		}
		return cids;
	}

	
	private static String nvl(String orig, String sub)
	{
		return orig == null ? sub : orig;
	}

	public static Kartonok getSDList() throws IOException
	{

		Kartonok mounts = getMounts();
		for (Karton mount : mounts)
		{
			guessIsSD(mount);
		}
		mounts = mergeMountAndCid(mounts, SDCard.getCids());
		for (Karton mount : mounts)
		{
			int score = 0;
			// Example: a mount score of 2 plus a card CID score of 10 gives 12.
			score += Integer.parseInt(nvl(mount.get("mount_sdscore"), "0"));
			score += Integer.parseInt(nvl(mount.get("cid_sdscore"), "0"));
			// Zero-padding to 20 digits makes string order match numeric order for non-negative
			// scores, e.g. 12 becomes "00000000000000000012".
			mount.put("sdscore", String.format("%020d", score));
			// A positive card CID score marks the mount as SD whatever the mount score; a total of
			// exactly zero also counts as SD.
			if (Integer.parseInt(nvl(mount.get("cid_sdscore"), "0")) > 0)
				mount.put("is_sd", "yes");
			else if (score < 0)
				mount.put("is_sd", "not");
			else
				mount.put("is_sd", "yes");
		}
		mounts.sort("sdscore");
		// Reversing the ascending sort puts the highest score first.
		mounts.reverse();
		return mounts;
	}

	/**
	 * Accepts a candidate minor only if it is above the one already stored and not above the
	 * mount's own minor, e.g. stored 0, candidate 64, mount 65 gives true, while candidate 66
	 * gives false. An absent stored minor counts as below every candidate. Any other non-numeric
	 * or absent value gives false.
	 */
	private static boolean isBetterCIDMatch(String mount_minor, String cid_minor_prev, String cid_minor)
	{
		try
		{
			int mount_int = Integer.parseInt(mount_minor);
			int cid_int = Integer.parseInt(cid_minor);
			int cid_prev_int = cid_minor_prev == null ? -1 : Integer.parseInt(cid_minor_prev);

			// the new cid minor must be greater than the previous one
			if (cid_prev_int >= cid_int)
				return false;

			// and must not exceed the mount minor
			if (cid_int > mount_int)
				return false;

			return true;

		}
		catch (NumberFormatException e)
		{
			DebugLogger.D2(logname, "Invalid minor number among these: " + "mount_minor=" + mount_minor + " prev_cid_minor=" + cid_minor_prev + " cid_minor="
							+ cid_minor);
		}
		return false;
	}


	@SuppressWarnings("unchecked")
	private static Kartonok mergeMountAndCid(Kartonok mountlist, Kartonok cids)
	{
		// Matches are written into this list while the original list is only walked, so the two
		// indexes stay aligned.
		Kartonok finallist = (Kartonok) mountlist.clone();
		cids = (Kartonok) cids.clone();

		// pass 1: gather all info that can be found using "major", "minor"
		// basic device numbers
		// pass 2: use blockdir
		// pass 3: use the major number only
		for (int pass = 1; pass <= 3; pass++)
		{
			ListIterator<Karton> mountIterator = mountlist.listIterator(mountlist.size());
			while (mountIterator.hasPrevious())
			{
				Karton mountblock = mountIterator.previous();
				// After previous, nextIndex is the index of the element just returned.
				int idx = mountIterator.nextIndex();
				String mount_dev = mountblock.get("mount_dev");
				String devmajorminor = "/" + mountblock.get("mount_major") + ":" + mountblock.get("mount_minor");
				for (Karton device : cids)
				{
					String devstring = "/" + device.get("cid_major") + ":" + device.get("cid_minor");
					String devstring0 = "/public:" + device.get("cid_major") + "," + device.get("cid_minor");
					String devstring1 = "/public:" + device.get("cid_major") + ":" + device.get("cid_minor");
					String devstring2 = "/public:" + device.get("cid_major") + "-" + device.get("cid_minor");
					// Pass 2 matches the sysfs directory name; pass 3 matches on "/major:" alone,
					// e.g. "/179:" inside "/179:65".
					if (pass == 2)
						devstring = "/" + device.get("blockdir");
					else if (pass == 3)
						devstring = "/" + device.get("cid_major") + ":";

					if (mount_dev.endsWith(devstring) || mount_dev.endsWith(devstring0) || mount_dev.endsWith(devstring1)
									|| mount_dev.endsWith(devstring2) || devmajorminor.equals(devstring))
					{
						Karton block = finallist.get(idx);
						block.putAll(device);
						// The first full match in a pass wins for this mount.
						break;
					}
					else if (pass == 3 && devmajorminor.contains(devstring) && device.get("cid_value") != null)
					{
						Karton block = finallist.get(idx);
						if (isBetterCIDMatch(block.get("mount_minor"), block.get("cid_minor"), device.get("cid_minor")))
						{
							block.put("cid_name", device.get("cid_name"));
							block.put("cid_type", device.get("cid_type"));
							block.put("cid_value", device.get("cid_value"));
							block.put("cid_path", device.get("cid_path"));
							block.put("cid_minor", device.get("cid_minor"));
						}
					}
				}
			}
		}
		// The CID blocks are appended too; they carry no mount fields, so getCIDs skips them.
		finallist.addAll(cids);
		return finallist;
	}

	/**
	 * Returns a list of all mounted partitions as a list of Kartonok
	 * 
	 * @see Karton
	 */
	public static Kartonok getMounts() throws IOException
	{
		Kartonok list = new Kartonok();
		String contents = StreamUtility.readFile("/proc/mounts");
		String[] lines = contents.split("(?s)\\n");
		for (String line : lines)
		{
			String[] words = line.split("\\s+");
			Karton block = new Karton();
			// Blank or short lines are logged and skipped.
			if (words.length < 4)
			{
				DebugLogger.D2(logname, "getMounts: unrecognised mount entry: " + line);
				continue;
			}
			block.put("mount_dev", words[0]);
			block.put("mount_dir", words[1]);
			block.put("mount_fstype", words[2]);
			block.put("mount_opt", words[3]);
			String[] majorminor = getMajMin(words[0]);
			block.put("mount_major", majorminor[0]);
			block.put("mount_minor", majorminor[1]);
			list.add(block);
			DebugLogger.D5(logname, " " + majorminor[0] + ":" + majorminor[1] + " " + line);
		}
		return list;
	}

	/**
	 * Guess whether the specified block is a SD card
	 */
	public static boolean guessIsSD(Karton block)
	{
		// Example: "/storage/sdcard1" on a "/dev/..." device with fstype vfat scores +1 for the
		// directory and +1 for the device, giving 2.
		int sdscore = 0;
		boolean mountdirLooksLikeSD = false;
		// A missing mount_dir or mount_fstype counts against the mount, costing 10 each.
		boolean mountdirLooksLikeInternal = true;
		boolean mountdevLooksLikeSD = false;
		boolean mountfstypeLooksLikePseudo = true;

		String mountdir = block.get("mount_dir");
		if (mountdir != null)
		{
			mountdirLooksLikeSD = mountdir.matches(".*/(sd|xtern).*");
			mountdirLooksLikeInternal = mountdir.matches("(.*ntern.*)|/cache|/data|/system|.*usb.*");
		}

		String mountdev = block.get("mount_dev");
		if (mountdev != null)
			mountdevLooksLikeSD = mountdev.matches("/dev/.*");

		// true for pseudo file systems
		String mountfstype = block.get("mount_fstype");
		if (mountfstype != null)
			mountfstypeLooksLikePseudo = mountfstype.matches("(root|tmp|dev|proc|sys|cgroup).*");

		// mount_dir contains "/sd" or "/xtern"
		if (mountdirLooksLikeSD)
		{
			// Lock-to-external SDcard
			if (Config.getBool("android", "lock_to_external_sd", false))
				sdscore += 10;
			// The lock_to_external_sd bonus of 10 comes on top of this 1.
			sdscore += 1;
		}

		if (mountdirLooksLikeInternal)
			sdscore -= 10;
		if (mountdevLooksLikeSD)
			sdscore += 1;
		if (mountfstypeLooksLikePseudo)
			sdscore -= 10;

		block.put("mount_sdscore", Integer.toString(sdscore));

		return sdscore > 0;
	}

	/**
	 * Returns the major and minor device id to which this device file is
	 * mapped, returned as an array of length two
	 * 
	 * @param mountdev
	 *            the device file name under /dev
	 */
	protected static String[] getMajMin(String mountdev)
	{
		// "n/a" stays in both slots when the device numbers cannot be read; isBetterCIDMatch then
		// rejects them as non-numeric.
		String[] maj_min = new String[] { "n/a", "n/a" };
		NNG.MajMinNumbers mm = NNG.GetBlockDeviceMajMin(mountdev);
		if (mm.valid)
		{
			maj_min[0] = Integer.toString(mm.major);
			maj_min[1] = Integer.toString(mm.minor);
		}
		return maj_min;
	}
}
