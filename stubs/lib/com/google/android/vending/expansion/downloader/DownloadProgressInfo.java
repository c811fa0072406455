// Stand-in for the APK expansion downloader library (not served by any registry): called members only.
package com.google.android.vending.expansion.downloader;

/** Progress of the whole download. */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}
}
