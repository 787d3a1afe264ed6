package com.cyvotor.igo.primo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.MainService;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.program.ProgramPhases;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests behind the licence: a device's ANDROID_ID and mounted storage, the
 * services the app starts created as the system would, the main looper run. The run itself starts
 * where an allowed licence leads, at startPrimo().
 */
public final class EngineHost {
	public static MainService mainService;
	private static ActivityController<MainActivity> current;

	private EngineHost() {}

	/** launches MainActivity as the launcher does */
	public static ActivityController<MainActivity> launch() {
		if (System.getenv("SHOWLOG") != null) ShadowLog.stream = System.out;
		Settings.Secure.putString(Application.anApplication.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0c0ffee12345");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(Application.anApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
		LocationManager location = (LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// a device has been up for a while when the app starts
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		installTextToSpeechEngine();
		mainService = Robolectric.buildService(MainService.class).create().get();
		Intent bind = new Intent("com.cyvotor.igo.javaclient.MAINSERVICE").setPackage(Application.anApplication.getPackageName());
		shadowOf(Application.anApplication).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(Application.anApplication, MainService.class), mainService.onBind(bind));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		current = Robolectric.buildActivity(MainActivity.class, launch).setup();
		return current;
	}

	/** the device ends the activity of a test, so the next test launches on a clean screen */
	public static void tearDown() {
		if (current != null && !current.get().isDestroyed())
			current.pause().stop().destroy();
		current = null;
	}

	/** a text-to-speech engine installed and chosen as the default, as on a device */
	public static void installTextToSpeechEngine() {
		ComponentName engine = new ComponentName("com.google.android.tts", "com.google.android.tts.TtsService");
		ShadowPackageManager pm = shadowOf(Application.anApplication.getPackageManager());
		pm.addServiceIfNotPresent(engine);
		IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForService(engine, filter);
		Settings.Secure.putString(Application.anApplication.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, engine.getPackageName());
	}

	/** launches and starts the engine behind the licence; returns once the map view is shown */
	public static ActivityController<MainActivity> startEngine() {
		// each test starts the engine anew, so what it registers belongs to this test's app
		stopEngine();
		ActivityController<MainActivity> controller = launch();
		controller.get().startPrimo();
		waitFor("engine running", () -> ServerRunner.isEngineRunning()
				&& ProgramPhases.getInstance().getPhase().getCode() >= ProgramPhases.Phase.STARTUP.getCode());
		idle();
		return controller;
	}

	private static TextToSpeech ttsInitialized;

	/** runs the main looper; a text-to-speech engine the app created gets its onInit, as on a device */
	/** stops an engine an earlier test of the class left running */
	public static void stopEngine() {
		// the device destroys the finished activity before anything new starts; the status thread
		// that its last calls left is stopped too
		tearDown();
		final long[] askedAt = { 0 };
		waitFor("engine stopped", () -> {
			if (ServerRunner.tryGetStatusThread() == null)
				return true;
			// asked again while a start that was under way when first asked comes to an end
			if (System.currentTimeMillis() - askedAt[0] > 3000) {
				askedAt[0] = System.currentTimeMillis();
				ServerRunner.stopServer();
			}
			return false;
		});
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null && tts != ttsInitialized) {
			ttsInitialized = tts;
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
	}

	/** runs the main looper until the condition holds, for at most 20 s */
	public static void waitFor(String what, BooleanSupplier condition) {
		long until = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > until)
				throw new AssertionError("timed out waiting for: " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** what reached the engine stand-in, one call a line */
	public static List<String> engineLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			int at = item.msg.indexOf("iGO:");
			if (at >= 0)
				lines.add(item.msg.substring(at + 4));
		}
		return lines;
	}

	/** waits until a line starting with prefix reached the engine, and returns it */
	public static String waitForEngineCall(String prefix) {
		final String[] found = new String[1];
		waitFor(prefix, () -> {
			for (String line : engineLog())
				if (line.startsWith(prefix)) {
					found[0] = line;
					return true;
				}
			return false;
		});
		return found[0];
	}

	/** calls a Java functor as the engine does, and decodes its result */
	public static Object[] call(String functor, Object... args) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			AndroidGoOutputStream out = new AndroidGoOutputStream(bytes);
			out.writeShort(args.length);
			for (Object arg : args)
				out.writeSupportedObject(arg);
			out.flush();
			ByteArrayOutputStreamDirect.ByteArrayRegion result = NNG.onRemoteCall(functor, bytes.toByteArray());
			return decode(Arrays.copyOf(result.buffer, result.size), true);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** the values of an argument buffer: a count, then (with offsets) one offset a value, then the values */
	public static Object[] decode(byte[] data, boolean withOffsets) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			Object[] values = new Object[in.readShort()];
			if (withOffsets)
				in.skipBytes(2 * values.length);
			for (int i = 0; i < values.length; i++) {
				int tag = in.readByte();
				switch (tag) {
				case 0: values[i] = in.readInt(); break;
				case 1: values[i] = in.readBoolean(); break;
				case 2: values[i] = in.readDouble(); break;
				case 3: case 4: {
					byte[] text = new byte[in.readShort()];
					in.readFully(text);
					values[i] = new String(text, "UTF-8");
					break;
				}
				case 5: values[i] = in.readLong(); break;
				case 6: values[i] = in.readInt() / 8388608.0 + "," + in.readInt() / 8388608.0; break;
				case 11: {
					byte[] buffer = new byte[in.readInt()];
					in.readFully(buffer);
					values[i] = buffer;
					break;
				}
				default: throw new AssertionError("tag " + tag);
				}
			}
			return values;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** waits for the engine call callIgo(name, ...) and returns its decoded arguments */
	public static Object[] waitForCallIgo(String name, boolean withOffsets) {
		String hex = waitForEngineCall("callIgo " + name + " ").substring(("callIgo " + name + " ").length());
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return decode(data, withOffsets);
	}

	/** writes sys.txt as the installed settings and reads them */
	public static void settings(String ini) {
		try {
			Files.write(new File(Config.serverFolder + "sys.txt").toPath(), ini.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		Config.reload(0);
	}
}
