/*
 * Stand-in for the Play expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which no registry serves: only the members
 * that the app calls. No file is fetched; the download service only keeps and reports its state.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** the requests the download screen sends to the download service */
public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	void onClientUpdated(Messenger clientMessenger);
}
