package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.primo.EngineHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;


/** J40: muting (a class of its own: the app keeps the audio services of the first application in its JVM) */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechTest.EngineLanguage.class)
public class MutingTest {
	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	@Test
	public void muteAndUnmuteReachTheEngineForEachMutingDevice() {
		EngineHost.startEngine();
		AudioManager audio = (AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE);
		for (int device : new int[] { 0, 1, 2 }) {
			EngineHost.settings("[sound]\nandroid_muting_device = " + device + "\n");
			Application.anApplication.setMutingDevice(null);
			ShadowLog.clear();
			NNG.Mute();
			EngineHost.waitForEngineCall("SetIsMuted 0");
			NNG.Unmute();
			EngineHost.waitForEngineCall("SetIsMuted 1");
			if (device == 1)
				assertTrue(!audio.isStreamMute(AudioManager.STREAM_MUSIC));
		}
		// the navigation sound is muted while the engine reports itself unmuted
		Application.setMuted(1);
		IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").set(200);
		ShadowLog.clear();
		NNG.TTS_Say(8, "Muted");
		EngineHost.waitForEngineCall("TTS_Finished 8");
		Application.setMuted(0);

		// losing the audio focus tells the engine
		NNG.Mute();
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		EngineHost.waitForEngineCall("OnAudioFocusLoss");
	}
}
