/*
 * Listens for the system shutdown broadcast, asks the application to exit, and then holds the
 * broadcast thread until the engine reports that it has stopped. A flag makes repeated register or
 * unregister calls do nothing, so the receiver is registered with the application context at most
 * once.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class ShutdownReceiver extends BroadcastReceiver implements IReceiver {

	private final static String logname = "ShutdownReceiver"; 
	
	private final String mAction = Intent.ACTION_SHUTDOWN;
	
	private boolean mRegistered = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(mAction)){
			Application.D3(logname, "Exiting iGO...");
			
			Application.exit(true);

			// The wait runs inside onReceive, so the shutdown broadcast is not finished until the
			// engine stops. An interruption is logged, and the method returns without waiting
			// further.
			try {
				Application.D3(logname,	"Blocking system shutdown until iGO has successfully exited.");
				ServerRunner.waitForEngineStatus(NNG.NNG_ENGINE_STOPPED, 0L);
				Application.D3(logname,	"iGO closed successfully.");
			} catch (InterruptedException e) {
				Application.D3(logname,	"Block interrupted.");
				e.printStackTrace();
			}
		}
	}

	@Override
	public void register() {
		if(!mRegistered){
			Application.anApplication.registerReceiver(this, new IntentFilter(mAction));
			mRegistered = true;
		}
	}

	@Override
	public void unregister() {
		if(mRegistered){
			Application.anApplication.unregisterReceiver(this);
			mRegistered = false;
		}
	}
	
}
