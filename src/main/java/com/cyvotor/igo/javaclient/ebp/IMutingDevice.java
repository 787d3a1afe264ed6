package com.cyvotor.igo.javaclient.ebp;

/**
 * Simple muting interface.
 */
public interface IMutingDevice {
	/**
	 * Mutes the audio.
	 */
	public void Mute();

	/**
	 * Unmutes the audio.
	 */
	public void Unmute();

	/**
	 * Values passed to Application.setMuted() to report what Mute() or Unmute() did.
	 */
	public static final int MUTED = 0;
	public static final int UNMUTED = 1;
	public static final int MUTE_FAILED = 2;
}
