/*
 * Starts the engine, plays one PCM buffer through Sound and waits until the engine is told that
 * the buffer finished. It then checks that the volume maps both ways between the engine's scale
 * and the music stream: through the engine's android.setVolume and android.getVolume functors, and
 * through the system's volume-changed broadcast.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cyvotor.igo.primo.EngineHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;


/** J39: PCM playback and the volume (a class of its own: the app keeps the audio services of the first application in its JVM) */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	@Test
	public void pcmIsPlayedAndTheVolumeFollowsTheEngine() {
		EngineHost.startEngine();
		Sound sound = Sound.getInstance();
		sound.start(22050, 1, 16, 4096, 2);
		// The buffer id 77 comes back in the engine log as "Sound_Finished 77".
		sound.playBuffer(new byte[4096], 77);
		EngineHost.waitForEngineCall("Sound_Finished 77");

		AudioManager audio = (AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// On the engine's scale, 255 sets the music stream to its maximum, and reading the volume
		// back gives 255 again. The call helper encodes the arguments as the engine does and
		// decodes the result with its offset table.
		EngineHost.call("android.setVolume", 255);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(255, EngineHost.call("android.getVolume")[0]);

		// a change made outside the app reaches the engine
		ShadowLog.clear();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		Application.anApplication.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
				.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0));
		EngineHost.idle();
		Application.anApplication.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
				.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0));
		EngineHost.idle();
		// The first argument of the engine callback is the new volume, 0.
		assertEquals(0, EngineHost.waitForCallIgo("android.external_volume_changed", true)[0]);
	}
}
