/*
 * Builds one record per block device found under /sys/block and /sys/dev/block, with its
 * major:minor and, where a cid file can be found, the card's name, type, CID and a score of 10. A
 * second pass gives CID-less blocks the CID of the same-major block with the highest lower minor,
 * which lets partitions inherit their card's identity. Mount.getSDList merges these records into
 * the mount list by device number.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SDCard
{
	private static final String logname = "SDCard";

	/**
	 * Try to get the CIDs from the cards
	 * 
	 * @return the list of block devices with the discovered CIDs
	 */
	public static Kartonok getCids()
	{
		Kartonok cids = new Kartonok();
		// Matches every name, so all entries of both directories are taken.
		Pattern pattern = Pattern.compile(".*");
		String[] device_list1 = StreamUtility.getFileList("/sys/block/", pattern);
		String[] device_list2 = StreamUtility.getFileList("/sys/dev/block/", pattern);
		List<String> device_list = new ArrayList<String>();

		// No dedup is done, so one device can appear twice: once by name and once by its
		// major:minor entry.
		device_list.addAll(Arrays.asList(device_list1));
		device_list.addAll(Arrays.asList(device_list2));

		for (String blockdir : device_list)
		{
			// These "0" defaults stay if the dev file can't be read, and the block is still
			// recorded.
			String major = "0", minor = "0";
			String devpath = "/sys/block/" + blockdir + "/dev";
			// Entries taken from /sys/dev/block have no dev file under /sys/block, so their path
			// is rebuilt here.
			if (!(new File(devpath)).exists())
			{
				devpath = "/sys/dev/block/" + blockdir + "/dev";
			}
			// read major:minor from the dev file
			try
			{
				String majorminor = StreamUtility.readFile(devpath).trim();
				// "179:9" gives major "179" and minor "9". A string with no colon leaves the whole
				// text in both.
				major = majorminor.replaceAll(":.*", "");
				minor = majorminor.replaceAll(".*:", "");
			}
			catch (IOException e)
			{
				DebugLogger.D2(logname, "device/major:minor", e);
			}

			// "/sys/block/" is to handle sd ("/sys/block/sdb/device"),
			// mmc ("/sys/block/mmcblk0p1/device") and other devices;
			String probebase = "/sys/block/" + blockdir + "/device";
			String cid_path = probebase + "/cid";
			{
				// "/sys/dev/block/" is to handle sd partitions
				// ("/sys/dev/block/8:17/../device")
				String probebase_1 = "/sys/dev/block/" + major + ":" + minor + "/device";
				// exists?
				String cid_path_1 = probebase_1 + "/cid";
				// A cid found through the major:minor path replaces the /sys/block guess.
				if ((new File(cid_path_1)).exists())
				{
					probebase = probebase_1;
					cid_path = cid_path_1;
				}
			}

			// "/sys/dev/block/" is also helpful for sd ("/sys/dev/block/8:96")
			// and mmc ("/sys/dev/block/179:9/../device");
			if (!(new File(cid_path)).exists())
			{
				// Only tried when neither earlier path has a cid file. It looks one level up,
				// where a partition's parent card keeps its device directory.
				String probebase_0 = "/sys/dev/block/" + major + ":" + minor + "/../device";
				// exists?
				String cid_path_0 = probebase_0 + "/cid";
				if ((new File(cid_path_0)).exists())
				{
					probebase = probebase_0;
					cid_path = cid_path_0;
				}
			}

			Karton block = new Karton();
			block.put("blockdir", blockdir);
			block.put("cid_major", major);
			block.put("cid_minor", minor);

			// Blocks without a cid file are still added, with only blockdir and major:minor, so
			// the pass below and the merge in Mount can still place them.
			File testcid = new File(cid_path);
			if (testcid.exists())
			{
				String cid_name_path = probebase + "/name";
				String cid_type_path = probebase + "/type";

				block.put("cid_path", cid_path);

				try
				{
					String contents2 = StreamUtility.readFile(cid_name_path);
					block.put("cid_name", contents2.trim());
				}
				catch (IOException e)
				{
					DebugLogger.D2(logname, "device/name", e);
				}

				try
				{
					String contents2 = StreamUtility.readFile(cid_type_path);
					block.put("cid_type", contents2.trim());
				}
				catch (IOException e)
				{
					DebugLogger.D2(logname, "device/type", e);
				}

				try
				{
					String contents2 = StreamUtility.readFile(cid_path);
					block.put("cid_value", contents2.trim());
				}
				catch (IOException e)
				{
					DebugLogger.D2(logname, "device/cid", e);

				}
				// Set only for a block with its own cid file. Copied CIDs below don't get this
				// score.
				block.put("cid_sdscore", "10");
			}
			cids.add(block);
		}

		// blocks without a CID take it from the same-major block with the
		// highest lower minor number
		for (Karton block : cids)
		{
			if (block.get("cid_value") == null)
			{
				Karton orig_block = null;
				int min = -1;
				int cid_minor = Integer.parseInt(block.get("cid_minor"));
				int cid_major = Integer.parseInt(block.get("cid_major"));
				for (Karton candidate : cids)
				{
					int minor = Integer.parseInt(candidate.get("cid_minor"));
					int major = Integer.parseInt(candidate.get("cid_major"));
					// Only blocks that have their own CID can be sources. Blocks marked cid_copied
					// are skipped, so one copy never feeds another.
					if (cid_major == major && cid_minor > minor && candidate.get("cid_value") != null && candidate.get("cid_copied") == null)
					{
						// Keeps the highest qualifying minor. For a block at 179:9 with sources at
						// 179:0 and 179:8, 179:8 wins.
						if (orig_block == null || min < minor)
						{
							orig_block = candidate;
							min = minor;
						}
					}
				}
				if (orig_block != null)
				{
					block.put("cid_value", orig_block.get("cid_value"));
					// Name, type and path are copied only when absent, so the block's own values
					// are kept.
					if (block.get("cid_name") == null)
						block.put("cid_name", orig_block.get("cid_name"));
					if (block.get("cid_type") == null)
						block.put("cid_type", orig_block.get("cid_type"));
					if (block.get("cid_path") == null)
						block.put("cid_path", orig_block.get("cid_path"));
					// Marks the block so later blocks in this loop don't take it as a source.
					block.put("cid_copied", "true");
				}
			}
		}
		return cids;
	}
}
