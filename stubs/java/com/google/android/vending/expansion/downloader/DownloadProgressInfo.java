/*
 * Stand-in for the Play expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which no registry serves: only the members
 * that the app calls. No file is fetched; the download service only keeps and reports its state.
 */
package com.google.android.vending.expansion.downloader;

/** a download's progress: bytes, milliseconds left and bytes per millisecond */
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
