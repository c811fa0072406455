// Stand-in for the APK expansion downloader library (not served by any registry): called members only.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** The requests that the activity sends to the download service. */
public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	void onClientUpdated(Messenger clientMessenger);
}
