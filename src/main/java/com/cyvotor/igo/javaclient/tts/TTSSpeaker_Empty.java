/*
 * A speaker that produces no sound. Its lifecycle, mute, speed, rate and stop calls do nothing,
 * and language and voice checks return false. say still reports each request ID as finished.
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;

import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;

final class TTSSpeaker_Empty implements TTSSpeaker
{

  TTSSpeaker_Empty()
  {
    
  }

  public void say(final int requestID, String text)
  {
    // The completion is posted through ServerRunner.callNNG on the current engine index rather
    // than called directly. requestID is final so the anonymous Runnable can capture it.
    ServerRunner.callNNG(new Runnable(){
      public void run()
      {
        NNG.TTS_Finished(requestID);
      } 
    }, ServerRunner.getEngineIndex());
  }

  public boolean testLanguageAndVoice(String language, String voice)
  {
    return false;
  }

  public boolean setLanguageAndVoice(String language, String voice)
  {
    return false;
  }

  public void setSampleRate(int rate)
  {
  }

  public void create()
  {
  }

  public void destroy()
  {
  }

  public void setSpeed(int value)
  {
  }

  public void stop()
  {
  }

  public void setMuted(boolean mute)
  {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  }
}
