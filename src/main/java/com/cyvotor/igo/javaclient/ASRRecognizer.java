/*
 * Turns Android speech recognition results into numeric voice commands for iGO. The constructor
 * checks whether any activity handles speech recognition, creates a SpeechRecognizer and registers
 * itself as its listener. listen() then toggles the recognizer on and off from the UI thread.
 * Recognized phrases arrive in onResults, are matched by keyword and passed to sendMessage, which
 * forwards the command code to iGO's UI through AndroidGo. Errors and an unavailable recognizer
 * are reported the same way, as ASR_ERROR. mListening is shared between listen() and the
 * callbacks, which clear it when a session ends.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements simple recognition and commands analysis for Igo  
 *
 */
public class ASRRecognizer implements RecognitionListener
{
	/**
	 * Command codes passed as the only argument to iGO's UI message function; the receiving side
	 * sees just these numbers, so renumbering one changes which command iGO runs.
	 */
	private final static int ASR_HOME = 0;
	private final static int ASR_FIND_GAS_STATION = 1;
	private final static int ASR_FIND_PARKING = 2;
	private final static int ASR_DELETE_ROUTE = 3;
	private final static int ASR_AVOID = 4;
	private final static int ASR_GO_TO_MAP = 5;
	private final static int ASR_OVERVIEW = 6;
	private final static int ASR_MUTE_UNMUTE = 7;
	private final static int ASR_EXIT = 8;
	private final static int ASR_ERROR = 9;
	
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private static final String logname = "ASRRecognizer";
	/**
	 * Built with new String so the monitor is a distinct object, not the interned literal that
	 * other code with the same text could also lock on.
	 */
	private final String asrLock = new String("ASRRecognizer.asrLock");

	private Activity miGoActivity;
	/**
	 * True from a start request until the session ends; listen() sets it before the UI thread has
	 * actually started or stopped the recognizer.
	 */
	private boolean mListening = false;
	/**
	 * Flag indicating whether speech recognition is available on the device.
	 */
	private boolean mSpeechRecognitionAvailable = false;
	protected SpeechRecognizer mRecognizer;

	ASRRecognizer(Activity miGoActivity)
	{
		this.miGoActivity = miGoActivity;
		// Check to see if a recognition activity is present
		PackageManager pm = this.miGoActivity.getPackageManager();
		// Any activity answering ACTION_RECOGNIZE_SPEECH counts as a recognition service; an empty
		// list leaves the flag false, so listen() reports ASR_ERROR instead of starting.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		mSpeechRecognitionAvailable = activities.size() != 0;
		Application.D2(logname,"mSpeechRecognitionAvailable=" + mSpeechRecognitionAvailable);
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(miGoActivity);
		mRecognizer.setRecognitionListener(this);
	}

	@Override
	public void onBeginningOfSpeech()
	{
		Application.D2(logname,"onBeginningOfSpeech()");
	}

	@Override
	public void onBufferReceived(byte[] bytes)
	{
		Application.D2(logname,"onBufferReceived()");
	}

	@Override
	public void onEndOfSpeech()
	{
		Application.D2(logname,"onEndOfSpeech()");
	}

	@Override
	public void onError(int errorCode)
	{	
		Application.D2(logname,"onError(" + errorCode + ")");
		mListening = false;
		// Listening is cleared in both cases, but code 0 only re-marks recognition as available,
		// while every non-zero code is forwarded to iGO as ASR_ERROR.
		if (errorCode == 0)
		{
			this.mSpeechRecognitionAvailable = true;
		}
		else
		{
			sendMessage(ASR_ERROR);
		}
	}

	@Override
	public void onEvent(int eventType, Bundle params)
	{
		Application.D2(logname,"onEvent()");
		
	}

	@Override
	public void onPartialResults(Bundle partialResults)
	{
		Application.D2(logname,"onPartialResults()");
	}

	@Override
	public void onReadyForSpeech(Bundle params)
	{
		Application.D2(logname,"onReadyForSpeech()");
	}

	private boolean startsWithIgnoreCase(String  hayStack,String needle)
	{
		boolean toReturn = false;

		if ((hayStack == null) || (needle == null))
			toReturn = (hayStack == null) && (needle == null);
		else if(needle.length() <= hayStack.length())
		{						
			toReturn = hayStack.regionMatches(true,0,needle,0,needle.length());
		}
		
		return toReturn;
	}

	@Override
	public void onResults(Bundle results)
	{
		// Holds asrLock while results are processed and wakes one waiting thread with notify()
		// once all candidates are handled.
		synchronized(asrLock)
		{
			mListening = false;
			Application.D4(logname,"entering onResults");
			// Check each of the strings the recognizer thought it could have heard
			ArrayList<String> strList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if(null == strList)
			{
				Application.D4(logname,"onResults: no results ");
				return;
			}
			
			// Each candidate string is checked on its own, so one utterance can send several
			// commands when more than one alternative matches. Tests run in order and the first
			// keyword found wins: "go home" sends ASR_HOME, not ASR_GO_TO_MAP, and "overview"
			// reaches the "over" test. "go" is tested last, so any earlier keyword takes
			// precedence over it.
			for (String result : strList)
			{				
				// All keywords are lowercase, so lowering the result makes the matching
				// case-insensitive.
				result = result.toLowerCase();
				if (result.contains("home"))
				{
					Application.D4(logname,"HOME command recognized");
					sendMessage(ASR_HOME);
				}								
				else if (result.contains("avoid"))
				{
					Application.D4(logname,"AVOID command recognized");
					sendMessage(ASR_AVOID);
				}								
				else if(result.contains("over"))
				{
					Application.D4(logname,"OVERVIEW command recognized");
					sendMessage(ASR_OVERVIEW);
				}				
				else if (result.contains("mute"))
				{
					Application.D4(logname,"MUTE/UNMUTE command recognized");
					sendMessage(ASR_MUTE_UNMUTE);
				}								
				else if (result.contains("exit"))
				{
					Application.D4(logname,"EXIT command recognized");
					sendMessage(ASR_EXIT);
				}								
				else if (result.contains("findgas"))
				{
					Application.D4(logname,"GAS_STATION command recognized");
					sendMessage(ASR_FIND_GAS_STATION);
				}								
				else if (result.contains("findpark"))
				{
					Application.D4(logname,"PARKING command recognized");
					sendMessage(ASR_FIND_PARKING);
				}								
				else if (result.contains("delete"))
				{
					Application.D4(logname,"DELETE command recognized");
					sendMessage(ASR_DELETE_ROUTE);
				}								
				else if (result.contains("go"))
				{
					Application.D4(logname,"MAP command recognized");
					sendMessage(ASR_GO_TO_MAP);
				}							
				else //can't recognize
				{
					Application.D4(logname,"onResults: Unidentified sentence: '" + result + "'");
				}					
			}
			asrLock.notify();
		}
		
	}

	@Override
	public void onRmsChanged(float rmsdB)
	{
		Application.D2(logname,"onRmsChanged()");
	}
	
	/**
	 * Every command, including ASR_ERROR, goes through this one call, with null as the second
	 * argument and the code as the only value.
	 */
	private void sendMessage(int message)
	{
		AndroidGo androidGo = AndroidGo.getInstance();
		Application.D4(logname,"sendMessage(" + message + ")");
		// calls iGO's UI function "kmop_asr.sc_sendMessage(message)"
		androidGo.callUI("kmop_asr.sc_sendMessage", null, message);
	}

	/**
	 * Starts listening for speech commands, or stops if already listening. 
	 */	
	public void listen()
	{
		Application.D4(logname,"listen " + mListening);
		
		if (mSpeechRecognitionAvailable)
		{
			if(!mListening)
			{						
				// SpeechRecognizer must be driven from the main thread, so start and stop are
				// posted there; the Intent is built when the Runnable is created, on the calling
				// thread.
				miGoActivity.runOnUiThread(new Runnable() 
				{					
					Intent recogIntent =new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					public void run()
					{						
						mRecognizer.startListening(recogIntent);
					}
				});
				
				// The flag flips at once, before the posted start runs, so a second listen() call
				// queues a stop.
				mListening = true;
			}
			else
			{				
				miGoActivity.runOnUiThread(new Runnable() 
				{				
					public void run()
					{
						mRecognizer.stopListening();
					}
				});
				
				mListening = false;
			}
		}
		else // There is no recognition activity on this device
		{
			Application.D4(logname,"SpeechRecognition unavailable");
			sendMessage(ASR_ERROR);
		}

	}

	/**
	 * iGo calls this method to notify us about processing of a message.
	 * @param msgTypeId id of the message type
	 * @param msgResult result of message processing by iGO
	 */
	public void messageProcessed(int msgTypeId, int msgResult)
	{
		// Only logs the notification; the result is not acted on.
		Application.D4(logname,"messageProcessed(" + msgTypeId + "," + msgResult + ")");
	}

}
