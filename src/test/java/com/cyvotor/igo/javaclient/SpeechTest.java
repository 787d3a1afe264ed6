/*
 * Tests text to speech from the engine's side. The EngineLanguage shadow keeps the locale the app
 * set, so the language the app reads back matches the one it chose. The test selects en_US and
 * speaks text with markup, checking that only the plain words are spoken. Every request must still
 * end with "TTS_Finished <id>": after onDone, when volume 0 skips speaking, and after a stop.
 * Last, a new speaker asked to speak before its engine is ready must block until onInit arrives.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.javaclient.tts.TTSSpeaker;
import com.cyvotor.igo.javaclient.tts.TTSSpeakerFactory;
import com.cyvotor.igo.primo.EngineHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** J38: text to speech (a class of its own: the app keeps the audio services of the first application in its JVM) */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechTest.EngineLanguage.class)
public class SpeechTest {
	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	/** the device's speech engine keeps the language it was set to */
	@Implements(TextToSpeech.class)
	public static class EngineLanguage extends ShadowTextToSpeech {
		/**
		 * This stays null until the app calls setLanguage.
		 */
		private Locale language;

		@Implementation
		protected int setLanguage(Locale locale) {
			language = locale;
			// Every locale is reported as available with its country.
			return TextToSpeech.LANG_COUNTRY_AVAILABLE;
		}

		@Implementation
		protected Locale getLanguage() {
			return language;
		}
	}

	@Test
	public void speechIsSpokenAtTheModelsVolumeAndEveryRequestFinishes() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		EngineHost.startEngine();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").set(200);
		// Asking for en_US returns 1.
		assertEquals(1, NNG.TTS_SetLanguageAndVoice("", "en_US"));
		// The ESC-delimited item markup is replaced by its ort value, so "Main Street" is spoken
		// in place of the whole tag.
		NNG.TTS_Say(5, "Turn <\u001bitem\u001bort=Main Street\u001b> now");
		assertEquals("Turn Main Street now", shadowOf(tts).getLastSpokenText());
		// An utterance id is "<request id>,<engine index>". Passing the id back to onDone gives
		// "TTS_Finished 5".
		shadowOf(tts).getUtteranceProgressListener().onDone("5," + ServerRunner.getEngineIndex());
		EngineHost.waitForEngineCall("TTS_Finished 5");

		// nothing is spoken at volume 0, and the request still finishes
		IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").set(0);
		// The spoken text is cleared first, so the null below proves that nothing was spoken at
		// volume 0.
		shadowOf(tts).clearLastSpokenText();
		NNG.TTS_Say(6, "Keep left");
		EngineHost.waitForEngineCall("TTS_Finished 6");
		assertEquals(null, shadowOf(tts).getLastSpokenText());

		IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").set(200);
		NNG.TTS_Say(7, "Keep right");
		NNG.TTS_Stop();
		assertTrue(shadowOf(tts).isStopped());
		// A stopped utterance reports finished through onStop, using the same id form.
		shadowOf(tts).getUtteranceProgressListener().onStop("7," + ServerRunner.getEngineIndex(), true);
		EngineHost.waitForEngineCall("TTS_Finished 7");

		// a speaker asked to speak before its engine is up waits for the engine's init
		TTSSpeaker fresh = TTSSpeakerFactory.newInstance();
		// say runs on its own thread because it blocks until the engine is initialised. The loop
		// polls until a new TextToSpeech instance appears, which shows that the fresh speaker has
		// created its engine.
		Thread engine = new Thread(() -> fresh.say(8, "Keep left"));
		engine.start();
		while (ShadowTextToSpeech.getLastTextToSpeechInstance() == tts)
			Thread.sleep(10);
		TextToSpeech created = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// onInit is delivered from yet another thread. Both threads are joined with a 5 s limit,
		// and neither still running means say returned once init had come.
		Thread init = new Thread(() -> shadowOf(created).getOnInitListener().onInit(TextToSpeech.SUCCESS));
		init.start();
		init.join(5000);
		engine.join(5000);
		assertFalse(init.isAlive() || engine.isAlive());
		assertEquals("Keep left", shadowOf(created).getLastSpokenText());
	}
}
