package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** File and stream helpers. */
public final class StreamUtility {

	private StreamUtility() {
	}

	/** The files of folder whose names end with one of the extensions; empty when there are none. */
	public static File[] getFileList(File folder, String[] extensions) {
		List<File> result = new ArrayList<File>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				for (String extension : extensions) {
					if (file.getName().toLowerCase().endsWith(extension.toLowerCase())) {
						result.add(file);
						break;
					}
				}
			}
		}
		return result.toArray(new File[0]);
	}

	/** The names of the entries of dir that match pattern; empty when there are none. */
	public static String[] getFileList(String dir, Pattern pattern) {
		List<String> result = new ArrayList<String>();
		String[] names = new File(dir).list();
		if (names != null) {
			for (String name : names) {
				if (pattern.matcher(name).matches()) {
					result.add(name);
				}
			}
		}
		return result.toArray(new String[0]);
	}

	/** Deletes a file or a whole tree, without following links; a missing one is no error. */
	public static void deleteRecursive(File file) {
		if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		file.delete();
	}

	public static void copyRawResource(Resources resources, int rawId, String destPath) throws IOException {
		try (InputStream in = resources.openRawResource(rawId)) {
			writeFile(in, new File(destPath));
		}
	}

	/**
	 * Joins the parts of the asset folder, in the order of their names, into destPath. Throws
	 * FileNotFoundException, and writes nothing, when the folder has no parts.
	 */
	public static void unsplitAsset(Resources resources, String assetFolder, String destPath) throws IOException {
		String[] parts = resources.getAssets().list(assetFolder);
		if (parts == null || parts.length == 0) {
			throw new FileNotFoundException("no asset parts in " + assetFolder);
		}
		Arrays.sort(parts);
		File dest = new File(destPath);
		dest.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(dest)) {
			for (String part : parts) {
				try (InputStream in = resources.getAssets().open(assetFolder + "/" + part)) {
					copy(in, out);
				}
			}
		}
	}

	/** The whole text of a file, read to its end (files in /proc and /sys tell no length). */
	public static String readFile(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return new String(readInputStream(in, 4096), StandardCharsets.UTF_8);
		}
	}

	/** The raw resource as text. */
	public static String readFile(Context context, int rawId) throws IOException {
		try (InputStream in = context.getResources().openRawResource(rawId)) {
			return new String(readInputStream(in, 4096), StandardCharsets.UTF_8);
		}
	}

	/** Reads the stream to its end, chunkSize bytes at a time; does not close it. */
	public static byte[] readInputStream(InputStream in, int chunkSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.max(chunkSize, 1)];
		int n;
		while ((n = in.read(chunk)) != -1) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

	public static boolean isDirectory(String path) {
		return path != null && new File(path).isDirectory();
	}

	static void writeFile(InputStream in, File dest) throws IOException {
		File parent = dest.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(dest)) {
			copy(in, out);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
