package com.cyvotor.igo.javaclient.googleplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The downloader's alarm: restarts the download service when it fires.
 */
public class ExpansionFileAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, ExpansionFileDownloaderService.class));
	}
}
