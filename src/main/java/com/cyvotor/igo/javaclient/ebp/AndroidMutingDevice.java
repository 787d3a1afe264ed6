/*
 * Implements IMutingDevice by setting or clearing the platform mute flag on the music stream
 * through the AudioManager from Application. It then reports the new state with
 * Application.setMuted.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;

//  Simple muting device that mutes the music stream directly.
public class AndroidMutingDevice implements IMutingDevice
{
	public void Mute()
	{
		Application.D3("AndroidMutingDevice", "Mute(" + Config.navigation_audio_stream + ")");
		Application.getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, true);
		// setStreamMute returns nothing, so this class never reports MUTE_FAILED; each call
		// reports MUTED or UNMUTED.
		Application.setMuted(IMutingDevice.MUTED);
	}
	
	public void Unmute()
	{
		Application.D3("AndroidMutingDevice", "Unmute(" + Config.navigation_audio_stream + ")");
		Application.getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, false);
		Application.setMuted(IMutingDevice.UNMUTED);
	}

}
