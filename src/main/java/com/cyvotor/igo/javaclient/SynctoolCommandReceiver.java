/*
 * Handles a broadcast with a fixed action and the default category by reading its integer
 * "command" extra. Only command 0 is acted on: it sets result code 2 and the package name as
 * result data, then asks the UI to run its exit routine. One shared instance is created
 * statically. A static flag, changed only in the synchronized register and unregister, keeps it
 * registered at most once.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class SynctoolCommandReceiver extends BroadcastReceiver implements IReceiver {

	private final static String logname = "SynctoolCommandReceiver";
	
	public final static SynctoolCommandReceiver instance = new SynctoolCommandReceiver();
	private static final IntentFilter intentfilter;
	private static boolean registered;
	
	public static final String BROADCAST_INTENT_CATEGORY = "android.intent.category.DEFAULT";
	public static final String BROADCAST_INTENT_ACTION = "com.cyvotor.igo.synctoolcommand";
	public static final String BROADCAST_INTENT_COMMAND = "command";
	
	public static final int BROADCAST_INTENT_COMMAND_INVALID = -1;
	public static final int BROADCAST_INTENT_COMMAND_EXIT_IGO = 0;
	
	public static final int RESULT_HANDLED = 2;
	
	static {
		intentfilter = new IntentFilter();
		intentfilter.addAction(BROADCAST_INTENT_ACTION);
		intentfilter.addCategory(BROADCAST_INTENT_CATEGORY);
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
		Application.D5(logname, intent.toString());
		
		// A missing extra yields -1, which lands in the unknown-command branch.
		int command = intent.getIntExtra(BROADCAST_INTENT_COMMAND, BROADCAST_INTENT_COMMAND_INVALID);
		if (command == BROADCAST_INTENT_COMMAND_EXIT_IGO) {
			// The sender of an ordered broadcast can read this result code and data to learn which
			// package handled the exit.
			setResultCode(RESULT_HANDLED);
			setResultData(Config.packageName);
			exitfromIgo();
		} else {
			Application.D3(logname, "Unknown command from synctool. Command discarded.");
		}
	}
	
	private void exitfromIgo() {
		Application.D3(logname, "Shutdown command from synctool. Exiting..." );
		
		AndroidGo go = AndroidGo.getInstance();

		go.callUI("sc_DoExit", null);
	}

}
