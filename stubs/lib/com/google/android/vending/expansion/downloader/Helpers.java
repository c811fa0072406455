// Stand-in for the APK expansion downloader library (not served by any registry): called members only.
package com.google.android.vending.expansion.downloader;

import com.android.vending.expansion.downloader.R;

import java.util.Locale;

/** Texts of the download screen. */
public class Helpers {

	/**
	 * STATE_PAUSED_NETWORK_UNAVAILABLE, STATE_PAUSED_NETWORK_SETUP_FAILURE and
	 * STATE_FAILED_SDCARD_FULL fall to state_unknown in this stub, unlike the library, which gives
	 * each of them its own text.
	 */
	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
		case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
		case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
		case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
		case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
		case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_wifi_disabled_need_cellular_permission;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
		case IDownloaderClient.STATE_PAUSED_NEED_WIFI: return R.string.state_paused_wifi_unavailable;
		case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
		case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
		case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
		case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_cancelled;
		case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
		default: return R.string.state_unknown;
		}
	}

	/** Kilobytes a second, from bytes a millisecond. */
	public static String getSpeedString(float bytesPerMillisecond) {
		return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	public static String getTimeRemaining(long durationInMilliseconds) {
		long seconds = durationInMilliseconds / 1000;
		return seconds >= 3600 ? String.format(Locale.US, "%d:%02d", seconds / 3600, seconds / 60 % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576.0, overallTotal / 1048576.0);
	}
}
