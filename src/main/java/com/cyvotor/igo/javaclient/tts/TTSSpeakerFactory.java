/*
 * Builds a speaker by loading TTSSpeakerImpl reflectively. If any Throwable occurs while loading
 * or instantiating it, the failure is logged and a speaker that does nothing is returned instead.
 */
package com.cyvotor.igo.javaclient.tts;

import com.cyvotor.igo.javaclient.Application;

public final class TTSSpeakerFactory
{
  private static final String logname = "TTSSpeakerFactory";

  public static TTSSpeaker newInstance()
  {
    try
    {
      return (TTSSpeaker)Class.forName("com.cyvotor.igo.javaclient.tts.TTSSpeakerImpl").newInstance();
    }
    catch (Throwable e)
    {
      Application.D1(logname, "TTS not available: " + e.getMessage(), e);
      return  new TTSSpeaker_Empty();
    }
  }

}
