package com.cyvotor.igo.javaclient.utils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks zip files. */
public final class ZipUtility {

	private ZipUtility() {
	}

	/**
	 * Extracts the entries of zipPath whose names start with prefix ("" for all) into destDir,
	 * keeping their paths below it. Entries that would land outside destDir are refused.
	 */
	public static void unzip(String zipPath, String prefix, String destDir) throws IOException {
		File root = new File(destDir).getCanonicalFile();
		try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.getName().startsWith(prefix)) {
					continue;
				}
				File dest = new File(root, entry.getName().substring(prefix.length())).getCanonicalFile();
				if (!dest.toPath().startsWith(root.toPath())) {
					throw new IOException("zip entry outside the destination: " + entry.getName());
				}
				if (entry.isDirectory()) {
					dest.mkdirs();
				} else {
					StreamUtility.writeFile(zip, dest);
				}
			}
		}
	}
}
