/*
 * Robolectric tests that drive the engine bridge through EngineHost and check what the Java side
 * answers, sends or logs. Each test starts the engine, or only launches the activity, then calls
 * engine functors with EngineHost.call and waits for engine-bound calls with waitForEngineCall or
 * waitForCallIgo. It also scans ShadowLog lines under the "iGO" tag. Settings written with
 * EngineHost.settings set the logging levels and the device-id choice before the step that reads
 * them. Lines are scanned from ShadowLog's shared buffer, so tests clear it before the step whose
 * lines they inspect.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.NNGThread;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J6 device and display functors, J7 logging, J8 language keys, J9 device ids, J10 engine threads */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
	@After
	public void tearDown() {
		// Cleanup after every test is left to EngineHost.tearDown.
		EngineHost.tearDown();
	}

	/**
	 * Scans every line logged under the "iGO" tag and matches on a substring, so an earlier line
	 * with the same text also counts.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("iGO"))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	@Test
	public void deviceAndDisplayFunctorsAnswerTheEngine() throws Exception {
		MainActivity activity = EngineHost.startEngine().get();
		assertEquals(activity.getResources().getDisplayMetrics().densityDpi,
				EngineHost.call("android.getdisplaydensity")[0]);
		// Without the distinct-multitouch system feature the functor answers 0; once the feature
		// is set, the same call answers 2.
		assertEquals(0, EngineHost.call("android.display.get_multitouch_support")[0]);
		shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.touchscreen.multitouch.distinct", true);
		assertEquals(2, EngineHost.call("android.display.get_multitouch_support")[0]);
		// Only the answer's type is checked, not whether GLES2 is reported as supported.
		assertEquals(Boolean.class, EngineHost.call("android.is_gles2_supported")[0].getClass());
		assertEquals("com.cyvotor.igo.javaclient", EngineHost.call("android.getPackageName")[0]);
		assertEquals(1, EngineHost.call("android.getCurrentOrientation")[0]);

		// a surface size change reaches the engine only once the GUI surface exists
		Application.anApplication.surfaceSizeChanged(480, 800);
		// The size is already stored and readable before the GUI surface exists, even though
		// nothing has been sent to the engine yet.
		Object[] size = EngineHost.call("android.getSurfaceSize");
		assertEquals(480, size[0]);
		assertEquals(800, size[1]);
		assertEquals(true, size[2]);
		assertFalse(String.join("\n", EngineHost.engineLog()).contains("callIgo android.surface_size_changed"));
		EngineHost.call("android.onGuiSurfaceCreated");
		Application.anApplication.surfaceSizeChanged(800, 480);
		// After onGuiSurfaceCreated, the next size change is forwarded as a callIgo whose first
		// two arguments are the new width and height.
		Object[] changed = EngineHost.waitForCallIgo("android.surface_size_changed", true);
		assertEquals(800, changed[0]);
		assertEquals(480, changed[1]);

		Object[] dimensions = EngineHost.call("android.getmapviewdimensions");
		assertEquals(Application.getMapView().get_Width(), dimensions[0]);

		// logcat_level 3 is set so that the time-zone message below is logged at all.
		EngineHost.settings("[debug]\nlogcat_level = 3\n");
		// An offset of -330 minutes is 5 hours 30 minutes behind GMT, which gives the expected
		// "GMT-05:30".
		EngineHost.call("android.sendCurrentTimeZone", -330);
		assertTrue(logged("Setting timeZone to \"GMT-05:30\""));

		EngineHost.call("android.startInForeground");
		Intent started = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

		// the free memory handed over on low memory is the device's, at most the largest int
		activity.onLowMemory();
		// The engine call text starts with "SetJavaFreeMemory ", which is 18 characters, so
		// substring(18) below leaves only the number.
		String memory = EngineHost.waitForEngineCall("SetJavaFreeMemory ");
		String meminfo = new String(Files.readAllBytes(new File("/proc/meminfo").toPath()));
		// MemFree is read in kB and shifted left by 10 to get bytes; for example, 2048 kB becomes
		// 2097152 bytes.
		long free = Long.parseLong(meminfo.replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1")) << 10;
		// The comparison allows 256 << 20 bytes (256 MiB) of drift, because free memory changes
		// between the device's reading and this one.
		assertEquals(Math.min(free, Integer.MAX_VALUE), Long.parseLong(memory.substring(18)), 256 << 20);

		// a call that a finished call's callback makes reaches the engine too
		AndroidGo go = AndroidGo.getInstance();
		// The second call is issued from inside the first call's completion callback, and the test
		// passes only once it reaches the engine.
		go.callIgo("test.first", (action, ok) -> go.callIgo("test.second", null));
		EngineHost.waitForEngineCall("callIgo test.second ");
		// a batch ends once its calls, the synchronous ones too, have completed
		final String[] batch = { null };
		// The one-element array lets the lambda record the batch result, which is the action and
		// the ok flag joined by a space.
		go.startBatch((action, ok) -> batch[0] = action + " " + ok);
		assertTrue(go.callIgoSync("test.sync"));
		go.endBatch();
		assertEquals("BATCH true", batch[0]);

		EngineHost.call("android.move_task_to_back");
		// Either outcome is accepted: the task moved to the back or the activity finishing.
		assertTrue(shadowOf(activity).isTaskMovedToBack() || activity.isFinishing());
	}

	@Test
	public void logLinesGoToLogcatByLevelAndToTheLogFile() throws Exception {
		EngineHost.launch();
		EngineHost.settings("[debug]\nlogcat_level = 3\nlogcat_oslevel = 2\nlogcat_file = \"app.log\"\n");
		ShadowLog.clear();
		Application.D1("Test", "one", null);
		Application.D3("Test", "three");
		Application.D4("Test", "four");
		NNG.javalogger_puts("engine line");
		// level 3 passes D3 but not D4; OS level 2 logs D3 at error priority
		int errors = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("iGO")) {
			assertFalse(item.msg.contains("four"));
			if (item.type == Log.ERROR)
				errors++;
		}
		assertEquals(3, errors);
		// The log is closed before the file is read, so the file is checked only after the logger
		// is done with it.
		Application.closeLog();
		String file = new String(Files.readAllBytes(new File(Config.serverFolder + "app.log").toPath()), "UTF-8");
		assertTrue(file.contains("Test:one"));
		assertTrue(file.contains("Test:three"));
		assertTrue(file.contains("iGO:engine line"));
		// The file follows the same level filter as logcat, so the D4 line is absent there as
		// well.
		assertFalse(file.contains("Test:four"));
	}

	@Test
	public void languageKeysFollowTheLocaleAndTheContentFile() throws Exception {
		EngineHost.launch();
		RuntimeEnvironment.setQualifiers("en-rUS");
		Application.reInit();
		// With no content file, the keys are the locale's own language and country entry followed
		// by a fallback for the same language.
		assertEquals("english US,english UK", NNG.getOSLanguageKeys());
		RuntimeEnvironment.setQualifiers("de-rAT");
		Application.reInit();
		assertEquals("german AT,german", NNG.getOSLanguageKeys());
		File content = new File(Config.sdcardDir + "content/config/oslangcodes.ini");
		content.getParentFile().mkdirs();
		// An entry in oslangcodes.ini for de_AT replaces only the first key; the generic "german"
		// key stays second.
		Files.write(content.toPath(), "de_AT = \"austrian\"\n".getBytes("UTF-8"));
		Application.reInit();
		assertEquals("austrian,german", NNG.getOSLanguageKeys());
		// Quotes around the value are optional ("italiano" is unquoted), and the pt_BR entry has
		// no effect under an it-IT locale.
		Files.write(content.toPath(), "it_IT = italiano\npt_BR = \"portuguese\"\n".getBytes("UTF-8"));
		RuntimeEnvironment.setQualifiers("it-rIT");
		Application.reInit();
		assertEquals("italiano,italian", NNG.getOSLanguageKeys());
		// Sets the locale back to en-rUS.
		RuntimeEnvironment.setQualifiers("en-rUS");
	}

	/**
	 * Runs one full start and stop cycle with the given locked_to value and returns the id that
	 * the engine received in SetDeviceId.
	 */
	private static String startedDeviceId(String lockedTo) {
		EngineHost.settings("[android]\nlocked_to = \"" + lockedTo + "\"\n");
		ShadowLog.clear();
		ServerRunner.startServer();
		// Only the part after the "SetDeviceId " prefix is kept.
		String id = EngineHost.waitForEngineCall("SetDeviceId ").substring("SetDeviceId ".length());
		EngineHost.waitFor("engine running", ServerRunner::isEngineRunning);
		ServerRunner.stopServer();
		// Waiting for EngineStatus 800 and for the status thread to go away lets the next call
		// start a new engine cycle.
		EngineHost.waitForEngineCall("EngineStatus 800");
		EngineHost.waitFor("engine stopped", () -> ServerRunner.tryGetStatusThread() == null);
		return id;
	}

	@Test
	public void lockedToPicksTheDeviceId() throws Exception {
		EngineHost.startEngine();
		// The engine is stopped first so that startedDeviceId can start it again with its own
		// settings.
		ServerRunner.stopServer();
		EngineHost.waitFor("engine stopped", () -> ServerRunner.tryGetStatusThread() == null);
		// READ_PHONE_STATE is granted so that the IMEI set on the TelephonyManager shadow can be
		// read.
		shadowOf(Application.anApplication).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");

		assertEquals("356938035643809", startedDeviceId("imei"));
		assertEquals("5a1d0c0ffee12345", startedDeviceId("android_id"));
		// An empty locked_to gives the same result as "imei" while a real IMEI is present.
		assertEquals("356938035643809", startedDeviceId(""));
		// an IMEI of zeros counts as none, and the Android ID is the fallback
		shadowOf(phone).setDeviceId("000000000000000");
		assertEquals("5a1d0c0ffee12345", startedDeviceId("imei"));

		// With the all-zero IMEI treated as no IMEI, getDeviceIDs answers only the Android ID.
		assertEquals("5a1d0c0ffee12345", NNG.getDeviceIDs());
	}

	@Test
	public void engineThreadRunsTheCallbackWithItsPriority() throws Exception {
		EngineHost.launch();
		EngineHost.settings("[debug]\nlogcat_level = 5\nlogcat_oslevel = 5\n");
		// The caller's priority is recorded so the test can check it is unchanged after the new
		// thread sets its own priority.
		int callerPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
		NNGThread thread = new NNGThread(0);
		thread.setThreadPriority(-4);
		// 77 is the functor id, which comes back in the "callFunctor 77" engine call.
		NNG.startNNGThread(thread, 77);
		thread.join(5000);
		EngineHost.waitForEngineCall("callFunctor 77");
		Matcher applied = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("iGO")) {
			// logcat_level 5 makes the thread log its setThreadPriority line, and the loop keeps
			// the last matching line.
			Matcher m = Pattern.compile("setThreadPriority: th=(\\d+) pri=-4$").matcher(item.msg);
			if (m.find())
				applied = m;
		}
		// If no line matched, applied is still null here and the test fails.
		int tid = Integer.parseInt(applied.group(1));
		// The priority must be applied on the engine thread itself, so the logged thread id must
		// differ from the test thread's id.
		assertNotEquals(android.os.Process.myTid(), tid);
		assertEquals(-4, android.os.Process.getThreadPriority(tid));
		assertEquals(callerPriority, android.os.Process.getThreadPriority(android.os.Process.myTid()));
	}
}
