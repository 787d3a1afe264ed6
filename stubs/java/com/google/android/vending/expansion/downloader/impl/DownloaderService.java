/*
 * Stand-in for the Play expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which no registry serves: only the members
 * that the app calls. No file is fetched; the download service only keeps and reports its state.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * The download service. It takes the client's pause, continue and flag requests and reports the
 * resulting state to the client.
 */
public abstract class DownloaderService extends Service {
	private int mState = IDownloaderClient.STATE_DOWNLOADING;
	private Messenger mClient;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
				setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				setState(IDownloaderClient.STATE_DOWNLOADING);
				break;
			case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
				// nothing is fetched here, so the network the download may use changes nothing
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				mClient = msg.replyTo;
				setState(mState);
				break;
			}
		}
	});

	private void setState(int state) {
		mState = state;
		if (mClient != null) {
			try {
				mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				mClient = null;
			}
		}
	}

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
}
