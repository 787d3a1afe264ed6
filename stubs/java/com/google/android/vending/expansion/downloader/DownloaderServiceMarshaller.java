/*
 * Stand-in for the Play expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which no registry serves: only the members
 * that the app calls. No file is fetched; the download service only keeps and reports its state.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** sends the client's requests to the download service as messages */
public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
	public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg, Messenger replyTo) {
				Message m = Message.obtain(null, what, arg, 0);
				m.replyTo = replyTo;
				try {
					service.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			public void requestPauseDownload() {
				send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
			}

			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
			}

			public void setDownloadFlags(int flags) {
				send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
			}

			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
			}
		};
	}
}
