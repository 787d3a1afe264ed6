/*
 * Starts the engine and SLAPIService, and registers a recognition activity so the device seems to
 * have one. It then sends a listen request over SLAPI and feeds the recognizer first a result and
 * then an error. Each time it checks the first argument the engine receives through
 * kmop_asr.sc_sendMessage.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.primo.EngineHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/** J41: voice commands (a class of its own: the app keeps the audio services of the first application in its JVM) */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	@Test
	public void voiceCommandsReachTheEngine() {
		EngineHost.startEngine();
		Robolectric.buildService(SLAPIService.class).create();
		// the device's speech recognition app
		ComponentName recognition = new ComponentName("com.example.speech", "com.example.speech.Recognize");
		shadowOf(Application.anApplication.getPackageManager()).addActivityIfNotPresent(recognition);
		IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The DEFAULT category is needed for the activity to match implicit intents resolved with
		// the default-only flag.
		shadowOf(Application.anApplication.getPackageManager()).addIntentFilterForActivity(recognition, filter);
		byte[] listen = { 1, 1, 1, 1, 1, 0, 6, 0, 0, 0, 0 };
		// the recognizer is made on the UI thread at the first request
		SLAPIService.sendBytesMessage2SLAPIClient(777, 323, listen, listen.length);
		// Running the looper lets the first request create the recognizer on the UI thread, so the
		// second send can reach it and return true.
		EngineHost.idle();
		assertTrue(SLAPIService.sendBytesMessage2SLAPIClient(777, 323, listen, listen.length));
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertTrue(shadowOf(recognizer).getLastRecognizerIntent() != null);

		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("Go HOME")));
		// A recognised phrase reaches the engine with 0 as its first argument.
		shadowOf(recognizer).triggerOnResults(results);
		// The buffer is decoded without an offset table.
		assertEquals(0, EngineHost.waitForCallIgo("kmop_asr.sc_sendMessage", false)[0]);
		// The log is cleared so the wait below cannot match the earlier sc_sendMessage line.
		ShadowLog.clear();
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		// ERROR_NO_MATCH reaches the engine as 9.
		assertEquals(9, EngineHost.waitForCallIgo("kmop_asr.sc_sendMessage", false)[0]);
	}
}
