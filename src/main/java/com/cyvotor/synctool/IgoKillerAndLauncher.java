/*
 * Shuts down and relaunches the iGO navigation app for the synctool. A shutdown sends an ordered
 * command broadcast, and the reply receiver hands the result to a new thread. If iGO handled it,
 * that thread adopts the reported package name and waits. It then kills iGO's process by PID and
 * tells the synctool once the process is gone. Launching starts the app named by the same shared
 * igoPackageName field, and both entry points are exposed through AndroidGo functors.
 */
package com.cyvotor.synctool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.SynctoolCommandReceiver;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

import java.util.List;

public class IgoKillerAndLauncher
{
	private static final String logname = "IgoKillerAndLauncher";
	private static final int INVALID_PID = -1;
	public static final IgoKillerAndLauncher instance = new IgoKillerAndLauncher();
	
	/**
	 * Read from Config once, when the shared instance is built. A handled shutdown reply can
	 * replace it, and later launches then use the new name.
	 */
	private String igoPackageName = Config.getString("generic_synctool", "igo_package_name",Config.def_generic_synctool_igo_package_name); 	
	
	//To get igo's PID
	protected int getIgoPid()
	{
		ActivityManager am = (ActivityManager) Application.getIgoActivity().getSystemService (Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		// A null process list counts as not running, so killIgo notifies the synctool straight
		// away.
		if (procInfos == null)
			return IgoKillerAndLauncher.INVALID_PID;
		for(RunningAppProcessInfo procInfo : procInfos)
		{
			// Only an exact process-name match counts, and the first match wins. Processes named
			// with a suffix after the package name are not matched.
			if( procInfo.processName.equals(igoPackageName) )
			{
				Application.D3(logname, "getIgoPid() igoPackageName="+igoPackageName+" pid=" + procInfo.pid);
				return procInfo.pid;
			}
		}
		Application.D3(logname, "getIgoPid() igoPackageName="+igoPackageName+" pid=" + IgoKillerAndLauncher.INVALID_PID);
		return IgoKillerAndLauncher.INVALID_PID;
	}

	// when the command broadcast is sent to iGO navigation engine, the reply arrives in onReceive(...)
	private class SynctoolCommandReplyReceiver extends BroadcastReceiver implements IReceiver
	{
		
		synchronized public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(SynctoolCommandReceiver.BROADCAST_INTENT_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			Application.anApplication.registerReceiver(this, filter);
		}

		synchronized public void unregister() {
			Application.anApplication.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// These are the final code and data left by the ordered broadcast chain. The data is
			// only read when the code is RESULT_HANDLED.
			final boolean handled = SynctoolCommandReceiver.RESULT_HANDLED == getResultCode();
			String intentData = "";
			if(handled)
			{
				intentData = getResultData();
			}
			// With a null scheduler, the result arrives on the main thread, so the waits in
			// replyReceived run on a thread of their own.
			final String data = intentData;
			new Thread(new Runnable() {
				public void run() {
					replyReceived(handled, data);
				}
			}).start();
		}
	}

	protected void replyReceived(boolean handled, String intentData)
	{
		if(handled)
		{
			Application.D3(logname, "Command was handled by iGO. PackageName=" + intentData);
			// Null or empty data keeps the current package name.
			if(intentData != null && !intentData.isEmpty())
				igoPackageName = intentData;
			wait_for_igo();
		}
		else
			Application.D3(logname, "Command was not handled by iGO.");
		// Runs whether or not iGO handled the command. When it was not handled, the kill starts
		// without the initial wait.
		killIgo();
	}

	protected void wait_for_igo()
	{
		try {
			//Wait for some time after sending "shutdown"
			long waitingTime = Config.getInt("generic_synctool", "waiting_time",Config.def_generic_synctool_waiting_time);
			Thread.sleep(waitingTime);
		} catch (InterruptedException e) {
			// An interrupt only cuts the wait short; the caller still goes on to poll or kill.
			e.printStackTrace();
		}
	}
	
	protected void notify_synctool()
	{
		AndroidGo.getInstance().callIgo("synctool.navi_stopped", null);
	}

	/**
	 * Try to kill iGO up to "kill_igo_trycount" times. Wait reading the config option "waiting_time"
	 * milliseconds before polling iGO PID.
	 */
	protected void killIgo()
	{
		int pid = getIgoPid();
		if (pid != IgoKillerAndLauncher.INVALID_PID)
		{
			// With a count of 3 there are at most three rounds of kill, wait and re-poll. With 0
			// or less the loop is skipped, "not killed" is logged and the synctool is not
			// notified.
			int shutdownTriesCount = Config.getInt("generic_synctool", "kill_igo_trycount",Config.def_generic_synctool_kill_igo_trycount);
			while(shutdownTriesCount > 0)
			{
				Application.D3(logname, "iGO is running. Initiating iGO kill.");
				android.os.Process.killProcess(pid);
				shutdownTriesCount--;
				wait_for_igo();
				pid = getIgoPid();
				if (pid == IgoKillerAndLauncher.INVALID_PID)
				{
					Application.D3(logname, "iGO killed.");
					// The synctool is told only once the PID lookup finds no process. If iGO
					// survives every try, no notification is sent.
					notify_synctool();
					break;
				}
			}
			// iGO was still not killed
			if(pid != IgoKillerAndLauncher.INVALID_PID)
			{
				Application.D3(logname, "iGO not killed.");
			}
		}
		else
		{
			Application.D3(logname, "iGO is not running.");
			notify_synctool();
		}
	}

	public void genericSynctoolShutdownIgo()
	{
		Application.D3(logname, "Sending shutdown command to iGO.");
		Intent commandIntent = new Intent();
		commandIntent.setAction(SynctoolCommandReceiver.BROADCAST_INTENT_ACTION);
		commandIntent.addCategory(SynctoolCommandReceiver.BROADCAST_INTENT_CATEGORY);
		commandIntent.putExtra(SynctoolCommandReceiver.BROADCAST_INTENT_COMMAND, SynctoolCommandReceiver.BROADCAST_INTENT_COMMAND_EXIT_IGO);
		// A new receiver is made for each command and passed as the ordered broadcast's result
		// receiver. It is not registered here, and it gets the result after all other receivers
		// have run.
		SynctoolCommandReplyReceiver receiver = new SynctoolCommandReplyReceiver();
		// The chain starts at RESULT_OK. Any code other than RESULT_HANDLED at the end is treated
		// as unhandled.
		Application.getIgoActivity().sendOrderedBroadcast(commandIntent, null, receiver, null, Activity.RESULT_OK, null, null);
	}

	public void genericSynctoolLaunchIgo()
	{
		Application.D3(logname, "Launching iGO.");
		try
		{
			PackageManager packageManager = Application.getIgoActivity().getPackageManager();
			// Any exception while getting or starting the launch intent is logged rather than
			// thrown, so a missing package only produces a log line.
			Intent intent = packageManager.getLaunchIntentForPackage(igoPackageName);
			Application.getIgoActivity().startActivity(intent);
		}
		catch (Exception e)
		{
			Application.D3(logname, "Could not launch iGO. Package " + igoPackageName + " not found. "+e.toString());
		}
	}
	public void registerFunctors()
	{
		AndroidGo ago = AndroidGo.getInstance();
		// The third argument names the method on this object that backs each functor name.
		ago.registerFunctor("android.generic_synctool_shutdown_igo", this, "genericSynctoolShutdownIgo");
		ago.registerFunctor("android.generic_synctool_launch_igo", this, "genericSynctoolLaunchIgo");
	}
}
