/*
 * Stand-in for the Play expansion-file downloader library
 * (com.google.android.vending.expansion.downloader), which no registry serves: only the members
 * that the app calls. No file is fetched; the download service only keeps and reports its state.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/** starts the download service and delivers its messages to the client */
public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
		return new IStub() {
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
						client.onDownloadStateChanged(msg.arg1);
					else if (msg.what == MSG_ONDOWNLOADPROGRESS)
						client.onDownloadProgress((DownloadProgressInfo) msg.obj);
				}
			});
			private final ServiceConnection mConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder service) {
					// a bind that no service answered gives no binder
					if (service != null)
						client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name) {
				}
			};
			private boolean mBound;

			public Messenger getMessenger() {
				return mMessenger;
			}

			public void connect(Context c) {
				mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_DEBUG_UNBIND);
			}

			public void disconnect(Context c) {
				if (mBound)
					c.unbindService(mConnection);
				mBound = false;
			}
		};
	}

	/**
	 * Starts the download service unless the main expansion file of the installed version is on
	 * disk.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		String main = Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, versionCode));
		if (new File(main).isFile())
			return NO_DOWNLOAD_REQUIRED;
		context.startService(new Intent(context, serviceClass).putExtra("pendingIntent", notificationClient));
		return DOWNLOAD_REQUIRED;
	}
}
