package com.cyvotor.igo.javaclient.googleplay;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the APK expansion files with the key and salt that the activity sets before it checks
 * the licence.
 */
public class ExpansionFileDownloaderService extends DownloaderService {

	public static byte[] SALT;
	public static String BASE64_PUBLIC_KEY;

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	/** No alarm receiver restarts the download. */
	@Override
	public String getAlarmReceiverClassName() {
		return null;
	}
}
