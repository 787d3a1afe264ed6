/*
 * Listens for battery-change broadcasts and passes a percentage and two charging flags to iGO
 * through AndroidGo. register and unregister wrap registration on the application context and are
 * guarded by a static flag used with INSTANCE.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/***
 * Forwards battery changes to iGo as the "android.battery_status_changed" event
 * with the battery percentage, the charging state and whether a charger is plugged in.
 */
public class BatteryStatusReceiver extends BroadcastReceiver implements IReceiver
{

	private final static String logname = "BatteryStatusReceiver";
	/**
	 * Single shared receiver; register and unregister must use this same object, because
	 * unregisterReceiver needs the instance that was registered.
	 */
	public static final BatteryStatusReceiver INSTANCE = new BatteryStatusReceiver();
	private static boolean registered = false;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Application.D4(logname,intent.getAction());
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		
		// A full battery counts as charging, so a device at 100% on the charger still reports
		// true.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||	status == BatteryManager.BATTERY_STATUS_FULL;
				
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);     
		
		// Only USB and AC count as plugged in; any other EXTRA_PLUGGED value, and the -1 default,
		// gives false.
		boolean usbCharging = plugged == BatteryManager.BATTERY_PLUGGED_USB;
		boolean acCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC;
		
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Integer percentage of the reported scale: level 45 on scale 50 gives 45*100/50 = 90. The
		// division truncates, so 2 of 3 gives 66.
		int batteryPct = level * 100 / scale;
		
		AndroidGo.getInstance().callIgo("android.battery_status_changed", null, batteryPct, isCharging, usbCharging || acCharging);		
	}
	@Override
	public void register()
	{
		// The static flag stops a second register from adding a duplicate registration, and it
		// makes unregister a no-op when nothing is registered.
		if(!registered)
		{
			Application.anApplication.registerReceiver(this,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			registered = true;
		}
	}
	@Override
	public void unregister()
	{
		if(registered)
		{
			Application.anApplication.unregisterReceiver(this);
			registered = false;
		}
	}

}
