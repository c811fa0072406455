package com.cyvotor.igo.javaclient;

import android.os.Environment;

/**
 * Sets the data root on the external storage (Config.sdcardRoot, and Config.sdcardDir below it)
 * where the [folders] settings have not set them.
 */
public class RootPathDetector {

	public static void detect() {
		if (Config.sdcardRoot == null) {
			Config.sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		}
		if (Config.sdcardDir == null) {
			Config.sdcardDir = Config.sdcardRoot + Config.appname + "/";
		}
	}
}
