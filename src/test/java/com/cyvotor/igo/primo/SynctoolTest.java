/*
 * Tests the synctool integration in two ways. One is an ordered broadcast carrying a command
 * number, whose result code and data a final receiver reads. The other is the launch and shutdown
 * functors of the synctool build. Shutdown is checked twice: with the navigation process listed by
 * ActivityManager it is killed, and with an empty process list the engine receives
 * synctool.navi_stopped.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

/** J31: the synctool's exit command, and the synctool build's kill and launch functors */
@RunWith(RobolectricTestRunner.class)
public class SynctoolTest {
	@After
	public void tearDown() {
		// The flag is static, so it is reset here to keep later tests off the synctool build.
		Config.is_synctool = false;
		EngineHost.tearDown();
	}

	/**
	 * Final receiver of the ordered broadcast; it records the result code and data left by the
	 * app's receiver.
	 */
	private static final class Reply extends BroadcastReceiver {
		int code;
		String data;

		@Override
		public void onReceive(Context context, Intent intent) {
			code = getResultCode();
			data = getResultData();
		}
	}

	/**
	 * Sends the command with initial result RESULT_OK, so a receiver that ignores the command
	 * leaves the code unchanged; idle delivers it before returning.
	 */
	private static Reply command(int command) {
		Reply reply = new Reply();
		Intent intent = new Intent("com.cyvotor.igo.synctoolcommand").addCategory(Intent.CATEGORY_DEFAULT).putExtra("command", command);
		Application.anApplication.sendOrderedBroadcast(intent, null, reply, null, Activity.RESULT_OK, null, null);
		EngineHost.idle();
		return reply;
	}

	@Test
	public void exitCommandIsAnsweredAndExitsTheEngine() {
		EngineHost.startEngine();
		Reply other = command(5);
		assertEquals(Activity.RESULT_OK, other.code);
		// Command 5 is not exit, so the engine must not have been asked to exit.
		assertFalse(EngineHost.engineLog().toString().contains("sc_DoExit"));
		Reply exit = command(0);
		// The exit reply carries result code 2 and this app's package name as its data.
		assertEquals(2, exit.code);
		assertEquals("com.cyvotor.igo.javaclient", exit.data);
		EngineHost.waitForEngineCall("callIgo sc_DoExit ");
	}

	@Test
	public void synctoolBuildLaunchesAndShutsDownTheNavigation() {
		Config.is_synctool = true;
		MainActivity activity = EngineHost.startEngine().get();
		// The settings are in place before the functors below read them.
		EngineHost.settings("[generic_synctool]\nwaiting_time = 3000\nkill_igo_trycount = 1\n");

		EngineHost.call("android.generic_synctool_launch_igo");
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		// the navigation still runs after the command: it is killed
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// ActivityManager reports one running process with the navigation's package name and pid
		// 4242.
		ActivityManager.RunningAppProcessInfo navigation = new ActivityManager.RunningAppProcessInfo("com.cyvotor.igo.javaclient", 4242, null);
		shadowOf(am).setProcesses(Collections.singletonList(navigation));
		EngineHost.call("android.generic_synctool_shutdown_igo");
		// Times how long the main looper is held; staying under 2000 ms shows the waits do not
		// block the main thread.
		long before = System.currentTimeMillis();
		EngineHost.idle();
		// the waits for the navigation to end keep the main thread free
		assertTrue(System.currentTimeMillis() - before < 2000);
		// The kill comes later, off the main thread, so the test polls until pid 4242 was killed.
		EngineHost.waitFor("navigation killed", () -> ShadowProcess.wasKilled(4242));

		// once it no longer runs, the synctool is told
		shadowOf(am).setProcesses(Collections.emptyList());
		// Clearing the log makes the wait below match only the second shutdown.
		ShadowLog.clear();
		EngineHost.call("android.generic_synctool_shutdown_igo");
		EngineHost.waitForEngineCall("callIgo synctool.navi_stopped ");
	}
}
