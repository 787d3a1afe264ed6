/*
 * Checks that system broadcasts and settings reach the engine. Battery, connectivity, phone state
 * and time change broadcasts are sent to the application, and each is expected as an engine call
 * or callIgo with given arguments. Network status is also read on demand through getCurrentStatus
 * and requestCurrentStatus. A phone call is played twice: with default settings the app is started
 * again after the call, and with disable_restart_after_phone_call set no activity is started. The
 * second test writes the system date and 12/24-hour settings, before start and again after a
 * content change notification, and compares the regional model values the engine receives.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.ResumeHandler;
import com.cyvotor.igo.javaclient.observer.OSTimeFormatChangeObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J36 system state and J37 date and time format to the engine */
@RunWith(RobolectricTestRunner.class)
public class SystemStateTest {
	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	/**
	 * Waits for a callIgo with this name, returns its arguments and clears the log, so the next
	 * wait with the same name needs a new call.
	 */
	private static Object[] callIgo(String name) {
		Object[] args = EngineHost.waitForCallIgo(name, true);
		ShadowLog.clear();
		return args;
	}

	/**
	 * Broadcasts a PHONE_STATE change and runs the main looper so the receiver handles it before
	 * returning.
	 */
	private static void phone(String state) {
		Application.anApplication.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
		EngineHost.idle();
	}

	@Test
	public void batteryNetworkPhoneAndTimeReachTheEngine() {
		ConnectivityManager connectivity = (ConnectivityManager) Application.anApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network before start, the status sent at registration is 0.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		EngineHost.startEngine();
		// once at registration
		assertArrayEquals(new Object[] { 0 }, callIgo("android.network.set_status"));

		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 60).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// Level 30 of scale 60 arrives as 50 percent; the two true flags follow from the charging
		// status and the USB plug.
		assertArrayEquals(new Object[] { 50, true, true }, callIgo("android.battery_status_changed"));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Application.anApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Wi-Fi is reported as 2 here and mobile as 1 below.
		assertArrayEquals(new Object[] { 2 }, callIgo("android.network.set_status"));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// getCurrentStatus answers at once from the active network with no broadcast, while
		// requestCurrentStatus sends the status through set_status.
		assertEquals(1, EngineHost.call("android.network.getCurrentStatus")[0]);
		EngineHost.call("android.network.requestCurrentStatus");
		assertArrayEquals(new Object[] { 1 }, callIgo("android.network.set_status"));

		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		EngineHost.waitForEngineCall("SendTimeChangedEvent");

		// a call in the foreground: the engine loses audio focus, and after the call the app comes back
		EngineHost.waitFor("foreground", () -> ResumeHandler.INSTANCE.getState() == ResumeHandler.State.FOREGROUND);
		shadowOf(Application.anApplication).clearNextStartedActivities();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		EngineHost.waitForEngineCall("OnAudioFocusLoss");
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		EngineHost.waitFor("brought back", () -> {
			Intent started = shadowOf(Application.anApplication).peekNextStartedActivity();
			return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName());
		});

		// With this setting no restart is expected; the 2.5 s sleep gives any delayed restart time
		// to show before the check.
		EngineHost.settings("[android]\ndisable_restart_after_phone_call = 1\n");
		shadowOf(Application.anApplication).clearNextStartedActivities();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		try {
			Thread.sleep(2500);
		} catch (InterruptedException e) {
		}
		EngineHost.idle();
		assertNull(shadowOf(Application.anApplication).peekNextStartedActivity());
	}

	@Test
	public void dateAndTimeFormatsReachTheEngineModel() {
		// Both settings are written before startEngine, so the values sent at start reflect them.
		Settings.System.putString(Application.anApplication.getContentResolver(), Settings.System.DATE_FORMAT, "dd.MM.yyyy");
		Settings.System.putString(Application.anApplication.getContentResolver(), Settings.System.TIME_12_24, "12");
		EngineHost.startEngine();
		EngineHost.waitForEngineCall("setModelValue regional.dateformat 00");
		// Under the 12-hour setting the engine receives 0000000006; after switching to 24 it
		// receives 0000000002.
		assertEquals("setModelValue regional.timeformat 0000000006", EngineHost.waitForEngineCall("setModelValue regional.timeformat"));

		ShadowLog.clear();
		Settings.System.putString(Application.anApplication.getContentResolver(), Settings.System.TIME_12_24, "24");
		// notifyChange on the observer's uri is what makes the observer send the new format.
		Application.anApplication.getContentResolver().notifyChange(OSTimeFormatChangeObserver.CONTENT_URI, null);
		EngineHost.idle();
		assertEquals("setModelValue regional.timeformat 0000000002", EngineHost.waitForEngineCall("setModelValue regional.timeformat"));
	}
}
