/*
 * Prepares the on-device data folders from packaged raw resources and assets. RebuildDataDir is
 * the entry point. It may first repair soft links, and on an update it refreshes the server
 * folder. It then unpacks bundled assets and zip archives under Config.sdcardDir and, if
 * configured, checks that the license, language and voice folders hold files with the expected
 * extensions. Asset directory sizes are cached in private shared preferences, so later runs skip
 * listing assets unless an update forces a re-read. Separate helpers handle a factory-reset marker
 * file and unpacking a debugger binary.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.utils.ZipUtility;

import java.io.File;
import java.io.IOException;

public class DataInstaller {
	private static final String logname = "DataInstaller";

	/**
	 * Throws NNG.ImproperContent when the folder has no file matching any of the extensions, or
	 * when the listing is null; the comma-joined extension list is built only for the debug trace.
	 */
	private static void checkFolderContent(File folder, String[] extensions) throws NNG.ImproperContent {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (String extension : extensions) {
			if (first) {
				first = false;
			} else {
				builder.append(",");
			}
			builder.append(extension);
		}

		DebugLogger.D5(DataInstaller.logname, String.format("checkFolderContent(%s, [%s])", folder, builder));
		File[] filelist = StreamUtility.getFileList(folder, extensions);
		if (filelist == null || filelist.length == 0) {
			// The reported path is trimmed to start at the first "iGO", so "/sdcard/iGO/license"
			// becomes "iGO/license"; if that substring is absent the full absolute path is
			// reported.
			int idx = folder.getAbsolutePath().indexOf("iGO");
			String path = idx >= 0 ? folder.getAbsolutePath().substring(idx) : folder.getAbsolutePath();
			throw new NNG.ImproperContent(path);
		}
	}

	/**
	 * Only when updating does this remove a libigo_jni.so from the server folder; otherwise it
	 * does nothing.
	 */
	public static void RebuildLibDir(Resources resources, boolean check_for_updates) {
		String libigodestpath;
		if (check_for_updates) {
			libigodestpath = Config.serverFolder + "libigo_jni.so";
			if ((new File(libigodestpath)).delete()) {
				DebugLogger.D3(logname, "Deleted old version of " + "libigo_jni.so");
			}
		}
	}

	/**
	 * Returns the IOException raised while unpacking, or null if unpacking succeeded, so an unpack
	 * failure is reported rather than thrown. If the folder check afterwards throws, the saved
	 * unpack exception is thrown instead of the check's own, so the caller sees the earlier
	 * failure first.
	 */
	public static Exception RebuildDataDir(Resources resources, boolean check_for_updates) throws Exception {
		DebugLogger.D5(logname, "entering RebuildDataDir()");
		IOException dataFolderException = null;

		// This repair is not forced, so only links whose target exists and whose link is missing
		// are recreated; a failure here throws IOException straight out of this method.
		if (Config.check_for_dead_links) {
			recreateSoftLinks(resources, false);
		}

		if (check_for_updates) {
			NNG.intParams[0] = 1;
			RebuildDataDir_serverFolder(resources);
		}

		File licenseDir = new File(Config.serverFolder+"license");
		File contentDir = new File(Config.serverFolder+"content/lang");
		File voiceDir = new File(Config.serverFolder+"content/voice");
		File pluginsDir = new File(Config.serverFolder+Config.ux_plugin_folder);

		try {
			RebuildDataDir_SDCard(resources, check_for_updates, licenseDir, contentDir, voiceDir, pluginsDir);
		} catch (IOException e) {
			dataFolderException = e;
		}

		try {
			if (Config.check_folders_after_rebuild) {
				checkFolderContent(licenseDir, Config.extlist_license);
				checkFolderContent(contentDir, Config.extlist_lang);
				checkFolderContent(voiceDir, Config.extlist_voice);
			}
		} catch (Exception e) {
			if (dataFolderException != null) {
				throw dataFolderException;
			} else {
				throw e;
			}
		}

		DebugLogger.D4(logname, "exiting RebuildDataDir()");
		return dataFolderException;
	}

	public static boolean checkLink(String path) {
		return (new File(path)).exists();
	}

	/**
	 * Operator precedence makes this (force || (target exists && link missing)) ? recreate : true.
	 * Unforced calls therefore leave existing links alone and skip absent targets, reporting
	 * success; false comes only from NNG.RecreateSoftlink.
	 */
	public static boolean recreateSoftlink(String path, String link, boolean force) {
		return force || (new File(path)).exists() && !checkLink(link) ? NNG.RecreateSoftlink(path, link) : true;
	}

	/**
	 * Links are made in a fixed order: the root link; then content, license and debug; then the UI
	 * plugin folder; then each installed asset. The first failure throws an IOException named
	 * after that link and leaves the remaining links untouched. Targets come from the "folders"
	 * config section and default to paths under Config.sdcardDir.
	 */
	private static void recreateSoftLinks(Resources resources, boolean force) throws IOException {
		DebugLogger.D3(logname, "recreateSoftlink("+Config.sdcardDir+", android_linked_root, "+force+")");
		if (!recreateSoftlink(Config.sdcardDir, "android_linked_root", force)) {
			throw new IOException("android_linked_root");
		}

		String[] softlinks = { "content", "license", "debug" };
		for (String link : softlinks) {
			String def_path = Config.sdcardDir + link;
			String path = Config.getString("folders", link, def_path);
			if (!recreateSoftlink(path, link, force)) {
				throw new IOException(link);
			}
		}

		String path = Config.getString("folders", "ui_plugins", Config.sdcardDir+Config.ux_plugin_folder);
		// Unlike the other links, the plugin link is recreated on every call, whatever force is
		// and whether it already exists.
		if (!NNG.RecreateSoftlink(path, Config.ux_plugin_folder)) {
			throw new IOException(Config.ux_plugin_folder);
		}

		for (String asset : Config.assets_to_install) {
			// The config key is the asset name with dots turned into underscores, e.g. "x.dat"
			// reads key "x_dat". The value is a parent folder, and the asset name is appended to
			// it.
			path = Config.getString("folders", asset.replace('.', '_'), Config.sdcardDir);
			path = (new File(path, asset)).toString();
			if (!recreateSoftlink(path, asset, force)) {
				throw new IOException(asset);
			}
		}
	}

	/**
	 * Refreshes generated files in Config.serverFolder after an update. It forces every soft link,
	 * wipes the audio folder, rewrites text files from raw resources, deletes old font files, and
	 * unpacks virtual fonts and any configured extra assets. Any IOException aborts the rest of
	 * the sequence.
	 */
	private static void RebuildDataDir_serverFolder(Resources resources) throws IOException {
		// replaces symlinks
		recreateSoftLinks(resources, true);

		String audiodirpath = Config.serverFolder + "audio";
		DebugLogger.D5(logname, "audiodirpath: "+audiodirpath);
		File audiodir = new File(audiodirpath);
		StreamUtility.deleteRecursive(audiodir);

		// creates the sys.txt file
		StreamUtility.copyRawResource(resources, R.raw.sys, Config.serverFolder+"sys.txt" );

		String fontpath = Config.serverFolder+"tahoma.ttf";
		String vfontpath = Config.serverFolder+"tahoma.ttf";
		DebugLogger.D3(logname, "deleting tahoma");
		File fontfile = new File(fontpath);
		if(fontfile.delete()) {
			DebugLogger.D5(logname, "deleted "+fontpath);
		}

		fontfile = new File(vfontpath);
		if(fontfile.delete()) {
			DebugLogger.D5(logname, "deleted "+vfontpath);
		}

		fontpath = Config.serverFolder+"FrutigerOTS.ttf";
		vfontpath = Config.serverFolder+"FrutigerNextCom-Regular.ttf";
		DebugLogger.D3(logname, "deleting frutti");
		fontfile = new File(fontpath);
		if(fontfile.delete()) {
			DebugLogger.D5(logname, "deleted "+fontpath);
		}

		fontfile = new File(vfontpath);
		if(fontfile.delete()) {
			DebugLogger.D5(logname, "deleted "+vfontpath);
		}

		DebugLogger.D3(logname, "creating kuka_logger, monkey");
		StreamUtility.copyRawResource(resources, R.raw.kuka_logger, Config.serverFolder+"kuka_logger.txt" );
		StreamUtility.copyRawResource(resources, R.raw.monkey, Config.serverFolder+"monkey.txt" );

		// if virtual fonts are enabled
		if (Config.getBool("interface", "vfont_enabled", Config.def_interface_vfont_enabled)) {
			DebugLogger.D3(logname, "creating vfonts");
			StreamUtility.unsplitAsset(resources, "tahoma_vfont", Config.serverFolder+"tahoma.vfont");
			StreamUtility.unsplitAsset(resources, "tahomabd_vfont", Config.serverFolder+"tahomabd.vfont");
		}

		// release.txt
		try {
			// The release resource is looked up by reflection, so it need not exist at compile
			// time; a failed lookup or copy is only logged.
			int resourceId = R.raw.class.getField("release").getInt(null);
			StreamUtility.copyRawResource(resources, resourceId, Config.serverFolder+"release.txt" );
			DebugLogger.D3(logname, "Extracted release.txt from package");
		} catch (Exception e) {
			DebugLogger.D3(logname, "No release.txt found in package");
		}

		// additional assets
		String addAssets = Config.getString("android", "additional_assets", Config.def_additional_assets);
		// An empty setting installs nothing. Otherwise each comma-separated name is unpacked from
		// the asset folder named with its dots replaced by underscores.
		if (addAssets.length() > 0) {
			for (String asset: addAssets.split(",")) {
				String path = Config.serverFolder+asset;
				String assets_id = asset.replace('.', '_');
				DebugLogger.D3(logname, "creating"+path);
				StreamUtility.unsplitAsset(resources, assets_id, path);
			}
		}

	}

	/**
	 * Returns how many entries an asset subdirectory holds and caches the count per subDir in
	 * private preferences. -1 marks an uncached entry, so a stored 0 is still a valid hit. With
	 * force set, the assets are listed again and the cached value is overwritten.
	 */
	private static int getCachedAssetListLength(Resources resources, String subDir, boolean force) throws IOException {
		SharedPreferences prefs = Application.anApplication.getSharedPreferences("ASSET_LIST_LENGTH_CACHE", Context.MODE_PRIVATE);

		if (!force) {
			int cachedValue = prefs.getInt(subDir, -1);
			if (cachedValue > -1) {
				return cachedValue;
			}
		}

		SharedPreferences.Editor prefsEditor = prefs.edit();

		int value = resources.getAssets().list(subDir).length;
		prefsEditor.putInt(subDir, value);
		// commit writes synchronously, so the count is stored before the method returns.
		prefsEditor.commit();

		return value;
	}

	/**
	 * Each step installs only when an update is requested or its target looks missing or empty,
	 * and only when the packaged asset folder has entries. Each zip is unsplit to a temporary file
	 * and extracted; the temporary file is then deleted in a finally block, even when extraction
	 * throws.
	 */
	private static void RebuildDataDir_SDCard(Resources resources, boolean check_for_updates, File licenseDir, File langDir, File voiceDir, File uxPluginsDir) throws IOException {
		for (String asset : Config.assets_to_install) {
			String path = Config.sdcardDir + asset;
			String assets_id = asset.replace('.', '_');
			// For example, with no update and the file already present, the short-circuit means
			// the asset listing is never consulted and nothing is written.
			if ((check_for_updates || !(new File(path)).exists()) && getCachedAssetListLength(resources, assets_id, check_for_updates) != 0) {
				DebugLogger.D3(logname, "creating " + path);
				StreamUtility.unsplitAsset(resources, assets_id, path);
			}
		}

		if (getCachedAssetListLength(resources, "license_zip", check_for_updates) != 0 &&
				(check_for_updates || StreamUtility.getFileList(licenseDir, Config.extlist_license).length == 0)) {
			// license
			DebugLogger.D3(logname, "creating license/");
			String zipfile = Config.sdcardDir + "license.zip";
			StreamUtility.unsplitAsset(resources, "license_zip", zipfile);
			try {
				ZipUtility.unzip(zipfile, "", Config.sdcardDir + "license/");
			} finally {
				new File(zipfile).delete();
			}
		}

		// Content is reinstalled when either the language folder or the voice folder lacks
		// matching files, since both come from the same archive.
		if (getCachedAssetListLength(resources, "content_zip", check_for_updates) != 0 &&
				(
				check_for_updates ||
				StreamUtility.getFileList(langDir, Config.extlist_lang).length == 0 ||
				StreamUtility.getFileList(voiceDir, Config.extlist_voice).length == 0
				)) {
			// content
			DebugLogger.D3(logname, "creating content/");
			String zipfile = Config.sdcardDir + "content.zip";
			StreamUtility.unsplitAsset(resources, "content_zip", zipfile);
			try {
				ZipUtility.unzip(zipfile, "", Config.sdcardDir + "content/");
			} finally {
				new File(zipfile).delete();
			}
		}

		String uxPluginsDirString = Config.sdcardDir + Config.ux_plugin_folder + "/";
		if (getCachedAssetListLength(resources, "ui_plugins_zip", check_for_updates) != 0 &&
				(check_for_updates || StreamUtility.getFileList(uxPluginsDir, Config.extlist_plugins ).length == 0)) {
			// ui plugins
			DebugLogger.D3(logname, "creating ui plugins");

			// The temporary zip goes to the server folder or to the SD card folder, depending on
			// temp_files_in_server_folder, which defaults to false.
			String uxPluginZipFileName = Config.getBool("android", "temp_files_in_server_folder", false) ? Config.serverFolder : Config.sdcardDir;
			uxPluginZipFileName += "ui_plugins.zip";

			boolean clearUXFolderBeforeInstall = Config.getBool("android", "clear_ux_folder_before_install", true);
			StreamUtility.unsplitAsset(resources, "ui_plugins_zip", uxPluginZipFileName);

			// Extraction is skipped when unsplitting produced no file.
			if (new File(uxPluginZipFileName).exists()) {
				try {
					File f = new File(uxPluginsDirString);
					// A missing plugin folder is created. A plain file in its place, or a failed
					// mkdirs, is only logged, and extraction is still attempted.
					if (!f.isDirectory()) {
						if (f.exists()) {
							DebugLogger.D2(logname, "Non-directory: " + uxPluginsDirString);
						} else if (f.mkdirs()) {
							DebugLogger.D3(logname, "Directory created: " + uxPluginsDirString);
						} else {
							DebugLogger.D2(logname, "Directory creation failed: " + uxPluginsDirString);
						}
					}

					// Clearing is on by default, so top-level files from an earlier plugin set are
					// removed before the new ones arrive.
					if (clearUXFolderBeforeInstall) {
						deleteFolderContent(uxPluginsDirString);
					}
					ZipUtility.unzip(uxPluginZipFileName, "", uxPluginsDirString);
				} finally {
					new File(uxPluginZipFileName).delete();
				}
			}
		}
	}

	/**
	 * Any exception from mkdirs is logged rather than propagated.
	 */
	private static void createFolder(String path) {
		try {
			(new File(path)).mkdirs();
		} catch (Exception e) {
			DebugLogger.D2(logname, "Unable to create folder: " + path, e);
		}
	}

	/**
	 * Deletes only the folder's direct entries; File.delete does not remove non-empty
	 * subdirectories, so nested folders with content remain. A missing or unreadable folder is a
	 * no-op.
	 */
	private static void deleteFolderContent(String fullPath) {
		File dir = new File(fullPath);
		if (!dir.exists()) {
			return;
		}

		File[] files = dir.listFiles();
		// not a directory or not readable
		if (files == null) {
			return;
		}
		for (File file : files) {
			file.delete();
		}
	}

	//Checks the factory_reset marker file configured in the android section and factory resets the iGO
	public static void checkFactoryReset(final IgoActivity activity) {
		// A null setting disables the check; the configured path is translated before the marker
		// file is tested.
		String path = Config.getString("android", "factory_reset", Config.def_factory_reset);

		if (path == null)
			return;

		File fres = new File(Config.translatePath(path));

		if (!fres.exists())
			return;

		// The toast is posted with runOnUiThread so it shows on the UI thread whatever thread
		// calls this; with no activity the reset still proceeds without a toast.
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, R.string.factory_reset, Toast.LENGTH_LONG).show();
				}
			});
		DebugLogger.D3(logname, "iGO factory reset by " + path);
		// The marker is deleted before the save folder is wiped, so each marker file triggers one
		// reset.
		fres.delete();

		//Remove the save folder
		StreamUtility.deleteRecursive(new File(Config.serverFolder + "save"));
	}

	/**
	 * Installs the packaged gdbserver into the server folder and marks it executable, or deletes
	 * an installed copy when the package no longer holds that asset. force is true, so the cached
	 * asset count is always re-read. All failures, including an interrupted wait, are logged and
	 * swallowed.
	 */
	public static void unpackDebugger(Resources resources) {
		String gdbserver_name = "gdbserver";
		String gdbserver_path = Config.serverFolder+ gdbserver_name;

		File gdbserver = new File(gdbserver_path);

		try {
			if (getCachedAssetListLength(resources, gdbserver_name, true) != 0) {
				DebugLogger.D3(logname, "creating "+gdbserver_name);
				StreamUtility.unsplitAsset(resources, gdbserver_name, gdbserver_path);
				// waitFor blocks until chmod exits before the method returns.
				java.lang.Runtime.getRuntime().exec(new String[] {"chmod", "755", gdbserver_path}).waitFor();
			} else if (gdbserver.exists()) {
				DebugLogger.D3(logname, "deleting "+gdbserver_name);
				gdbserver.delete();
			}
		} catch(Exception e) {
			DebugLogger.D2(logname, "unpackDebugger", e);
		}
	}
}
