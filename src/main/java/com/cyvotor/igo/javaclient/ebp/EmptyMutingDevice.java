package com.cyvotor.igo.javaclient.ebp;

import com.cyvotor.igo.javaclient.Application;

//  This is the "quiet" version of the audio mute device, that does not touch the audio at all.
public class EmptyMutingDevice implements IMutingDevice
{
	//  only reports the muted state
	public void Mute()
	{
		// Reports the state without touching AudioManager, so muting here never fails.
		Application.setMuted(IMutingDevice.MUTED);
	}
	
	//  only reports the unmuted state
	public void Unmute()
	{
		Application.setMuted(IMutingDevice.UNMUTED);
	}

}
