/*
 * Forwards system time-change broadcasts to ServerRunner.requestTimeChange. One static instance
 * and a static flag, changed only in the synchronized register and unregister, keep the receiver
 * registered at most once with the application context.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class TimeReceiver extends BroadcastReceiver implements IReceiver {

	private final static String logname = "TimeReceiver";
	
	/**
	 * Created when the class loads; register and unregister use this object, so pass it and not a
	 * new receiver.
	 */
	public final static TimeReceiver instance = new TimeReceiver();
	private static final IntentFilter intentfilter;
	private static boolean registered;
	
	static {
		intentfilter = new IntentFilter();
		intentfilter.addAction(Intent.ACTION_TIME_CHANGED);
		registered = false;
	}
	
	@Override
	public synchronized void register() {
		if (!registered) {
			Application.anApplication.registerReceiver(this, intentfilter);
			registered = true;
		}
	}

	@Override
	public synchronized void unregister() {
		if (registered) {
			Application.anApplication.unregisterReceiver(this);
			registered = false;
		}	
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Application.D4(logname, intent.toString());
		
		// Check whether intent was meant for us...
		if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED))
			ServerRunner.requestTimeChange();
	}
	
}
