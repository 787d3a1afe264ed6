/*
 * Tracks the telephony call state and hands it to ResumeHandler as a string. For each PHONE_STATE
 * broadcast the state is taken from the intent extras, and TelephonyManager is queried when the
 * intent has no extras. The shared instance is registered and unregistered through a static flag,
 * so repeated calls do nothing.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class PhoneIntentReceiver extends BroadcastReceiver implements IReceiver
{
    private static final String logname = "PhoneIntentReceiver";
    private static final IntentFilter intentfilter = new IntentFilter("android.intent.action.PHONE_STATE");
    private static boolean registered = false;

	public final static PhoneIntentReceiver instance = new PhoneIntentReceiver();
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Application.D5(logname,  "onReceive: "+intent);
    	String phonestate = getState(intent);
    	// The fallback runs only when the intent has no extras; extras without a state give the
    	// string "null", which is passed on unchanged.
    	if (phonestate==null)
    	{
    		phonestate = getState();
    	}
    			
    	processState(phonestate);
    }
    
    public static void processState(String state)
    {
		ResumeHandler.INSTANCE.setPhoneState(state);
    }
    
	private String 
		getState(Intent intent)
	{
        Bundle bundle = intent.getExtras();
        String rv = null;
        if (bundle == null)
        {
        	// no extras: the caller falls back to getState()
        }
        else
        {
            rv = bundle.getString(TelephonyManager.EXTRA_STATE);
            if (rv==null)
            {
            	// Keeps extras without a state apart from no extras at all, since returning null
            	// would trigger the fallback in onReceive.
            	rv = "null";
            }
        }
        return rv;
	}

	public static String 
		getState()
	{
        // Maps call-state codes to IDLE, RINGING and OFFHOOK; a missing TelephonyManager or an
        // unknown code reads as IDLE, so this method always returns a non-null state.
        TelephonyManager telephonyManager = (TelephonyManager)Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
        String rv;
        if (telephonyManager==null)
    	{
        	Application.D2(logname, "There is no TelephonyManager", null);
        	rv = "IDLE";
    	}
        else
        {
	        switch (telephonyManager.getCallState())
	        {
	        case TelephonyManager.CALL_STATE_IDLE:
	        	rv = "IDLE";
	        	break;
	        case TelephonyManager.CALL_STATE_RINGING:
	        	rv = "RINGING";
	        	break;
	        case TelephonyManager.CALL_STATE_OFFHOOK:
	        	rv = "OFFHOOK";
	        	break;
	        default:
	        	rv = "IDLE";
	        }
        }
        return rv;
	}
	
	public synchronized void register()
	{
		// The static flag keeps a second register from adding the same receiver twice, and
		// unregister from removing one that was never added.
		if (!registered)
		{
			Application.anApplication.registerReceiver(this, intentfilter);
			registered = true;
		}
	}
	
	public synchronized void unregister()
	{
		if (registered)
		{
			Application.anApplication.unregisterReceiver(this);
			registered = false;
		}
	}
}//PhoneIntentReceiver
