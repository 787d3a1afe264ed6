/*
 * Mutes by taking audio focus instead of changing volume. Mute() requests focus for the stream in
 * Config.navigation_audio_stream, using the stored gain method, and Unmute() abandons that focus.
 * The same object serves as the focus listener, so when the system later takes focus away it
 * passes the loss on to NNG.OnAudioFocusLoss(). Each call reports MUTED, MUTE_FAILED or UNMUTED
 * through Application.setMuted.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.NNG;

//  with EBP and Audio ducking, we use this to mute/unmute
public class AudioFocusMutingDevice implements IMutingDevice, AudioManager.OnAudioFocusChangeListener
{
	private static String logname = "AudioFocusMutingDevice";
	/**
	 * Starts as AUDIOFOCUS_GAIN_TRANSIENT and changes only through setFocusGainMethod.
	 */
	int mFocusGainMethod = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

	public AudioFocusMutingDevice()
	{
	}

	public AudioFocusMutingDevice(int focusGainMethod)
	{
		setFocusGainMethod(focusGainMethod);
	}

	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
			Application.D4(logname, "audio focus gained");
			break;

		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			Application.D4(logname, "transient audio focus gained");
			break;

		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
			Application.D4(logname, "transient exclusive audio focus gained");
			break;

		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			Application.D4(logname, "transient audio focus gained, may duck");
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			Application.D4(logname, "audio focus loss");
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Application.D4(logname, "transient audio focus loss");
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			Application.D4(logname, "transient audio focus loss, can duck");
			break;

		default:
			Application.D4(logname, "unknown audio focus notify; type='" + String.valueOf(focusChange) + "'");
			break;
		}
		// The AudioManager loss constants are negative and the gain constants positive, so this
		// sign test catches every kind of loss, including negative codes the switch logs as
		// unknown.
		if (focusChange < 0)
			onAudioFocusLoss();
	}

	public void Mute()
	{
		int stream = Config.navigation_audio_stream;
		Application.D3("AudioFocusMutingDevice", "Mute(" + stream + ")");
		int result = Application.getAudioManager().requestAudioFocus(this, stream, mFocusGainMethod);
		Application.D4(logname, "Requested focus; stream='" + String.valueOf(stream) + "', success='" + ((result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "yes" : "no") + "'");
		// The request result is reused to hold the IMutingDevice state: a granted request gives
		// MUTED, and any other result gives MUTE_FAILED.
		result = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? IMutingDevice.MUTED : IMutingDevice.MUTE_FAILED);
		Application.setMuted(result);
	}

	public void Unmute()
	{
		Application.D3("AudioFocusMutingDevice", "Unmute(" + Config.navigation_audio_stream + ")");
		// we're supposed to keep track of the focus we got and check that we abandon that
		// but this isn't tracked, so just do it anyway (and log a message).
		Application.D4(logname, "abandoning focus");
		Application.getAudioManager().abandonAudioFocus(this);
		Application.setMuted(IMutingDevice.UNMUTED);
	}

	public int getFocusGainMethod()
	{
		return mFocusGainMethod;
	}

	public void setFocusGainMethod(int focusGainMethod)
	{
		// A zero or negative value is ignored and the previous method stays; this keeps loss codes
		// and zero out of requestAudioFocus.
		if (focusGainMethod > 0)
			mFocusGainMethod = focusGainMethod;
	}
	
	private void onAudioFocusLoss()
	{
		NNG.OnAudioFocusLoss();
	}
	

}
