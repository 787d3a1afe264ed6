/*
 * Contract for a text-to-speech backend: create and destroy it, pick a language and voice, control
 * playback, speak numbered requests, and receive forwarded activity results.
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;

public interface TTSSpeaker
{
  void create();
  void destroy();
  boolean testLanguageAndVoice(String language, String voice);
  boolean setLanguageAndVoice(String language, String voice);

  void setMuted(boolean mute);  
  void stop();
  void setSampleRate(int rate);
  void setSpeed(int value);
  void say(int requestID, String text);

  void onActivityResult(int requestCode, int resultCode, Intent data);

}
