/*
 * Shows a warning screen built from intent extras: a message, up to three labelled buttons and an
 * optional timeout. When a button is pressed or the timeout fires, it broadcasts the action named
 * in the "Intent" extra with ClientId and the button number (0 means timeout), then finishes. The
 * screen is built only for the DEFAULT action at creation; a later DEFAULT intent is ignored, and
 * CLEAR or any other action closes it. informClient is synchronized and clears the client data
 * after sending, so a click racing the timer yields at most one broadcast.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of an Activity that serves as warnings
 */
public final class WarnerBrothers extends Activity {

	private final static String	logname = "WarnerBrothers"; 

	public final static String ACTION_DEFAULT = "com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT";
	public final static String ACTION_CLEAR = "com.cyvotor.igo.javaclient.WarnerBrothers.CLEAR";
	
	/**
	 * An id of 0 or an empty action string means nobody is told about the result.
	 */
	private int mClientId = 0;
	private String mIntentStr = "";
	/**
	 * Non-null only while a timeout is pending; the click listener cancels and clears it.
	 */
	private Timer mTimeoutTimer = null;
	private Button[] mButtons = { null, null, null };
	
	private synchronized void informClient(int button)
	{
		if (mClientId != 0 && !mIntentStr.equals("")) {
			Application.D4(logname, "onClick clientId=" + mClientId + " intentStr=" + mIntentStr + " id=" + button);
			
			Intent intent = new Intent(mIntentStr);
			intent.putExtra("ClientId", mClientId);
			intent.putExtra("Button", button);
			sendBroadcast(intent);
			
			// Clear data after calling client
			mClientId = 0;
			mIntentStr = "";
		}
	}
	
	/**
	 * Maps the clicked view to 1–3 by matching it against mButtons; an unmatched view counts as
	 * button 1.
	 */
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View w) {
			// Map view to button number
			int button = 1;
			for (int k = 0; k < 3; ++k) {
				if (w.equals(mButtons[k])) {
					button = k + 1;
					break;
				} 
			}

			// Cancel timer
			if (mTimeoutTimer != null) { 
				mTimeoutTimer.cancel(); 
				mTimeoutTimer = null;
			}
			informClient(button);
			finish();
		}
	};
	
	/**
	 * Looks the buttons up in the current layout, so it must run after setContentView. It returns
	 * false unless all three exist.
	 */
	private boolean setOnClickListener() {
		int total = 0;
		mButtons[0] = (Button) findViewById(R.id.warner_button1);  
		mButtons[1] = (Button) findViewById(R.id.warner_button2);
		mButtons[2] = (Button) findViewById(R.id.warner_button3);
		
		for (int k = 0; k < 3; ++k) {
			if (mButtons[k] != null) {
				mButtons[k].setOnClickListener(myClickListener);
				++total;
			} 
		}
		
		return total == 3;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Application.D4(logname, "onCreate");
        
        // Process Intent
        processIntent(getIntent(), true);

    }
    
	@Override
    protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		processIntent(intent, false);
	}
	
	private String getButtonLabelFromIntent(Intent intent, int id) {
		String buttonStr = "Button" + id;
		return intent.hasExtra(buttonStr) ?
				intent.getExtras().getString(buttonStr) : null;
	}
	
	/**
	 * Buttons without a "ButtonN" extra are hidden. If only Button2 is given, button 2 is shown
	 * and reports 2 when clicked. If none is given, the first button is shown as "Dismiss" so the
	 * screen can still be closed.
	 */
	private void setButtons(Intent intent) {
		String buttonLabel;
		int activeButtons = 0;
		// Show only the buttons that have a label
		for (int k = 0; k < 3; ++k) {
			buttonLabel = getButtonLabelFromIntent(intent ,k+1);
			if (buttonLabel != null) {
				mButtons[k].setText(buttonLabel);
				mButtons[k].setVisibility(View.VISIBLE);
				++activeButtons;
			} else {
				mButtons[k].setVisibility(View.GONE);
			}
		}

		if (activeButtons == 0) {
			mButtons[0].setText("Dismiss");
			mButtons[0].setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns false when a timer already exists or schedule rejects the task; in that case no
	 * timeout applies.
	 */
	private boolean startTimeout(int timeout) {
		if (mTimeoutTimer != null) {
			Application.D4(logname, "Timer is busy, no timeout is possible");
			return false;
		}
		// Values up to 1000 are taken as seconds, 
		// larger ones as milliseconds
		long delay = timeout > 1000 ? timeout : timeout * 1000;
		// Create timer and set timeout handler
		mTimeoutTimer = new Timer();
		// the task's own timer: a button click clears the field
		final Timer timer = mTimeoutTimer;
		// Worked delays: Timeout 5 gives 5000 ms, 1500 gives 1500 ms, and exactly 1000 gives
		// 1000000 ms.
		try {
			mTimeoutTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Destroy the timer and close the window after
					// informing the client (button 0 ==> timeout)
					
					timer.cancel();
					informClient(0);
					finish();
				}
				
			}, delay);
		} catch(IllegalArgumentException e) {
			Application.D4(logname, "Invalid delay:" + delay);
			return false;
		} catch(IllegalStateException e) {
			Application.D4(logname, "Invalid timer state:" + e);
			return false;
		}
		
		return true;
	}	
	
	/**
	 * create is true only from onCreate. From onNewIntent, a DEFAULT action leaves the open screen
	 * unchanged.
	 */
	private void processIntent(Intent intent, boolean create) {
		boolean showWarner = true;
		String action = intent.getAction();
		if (action.equals(ACTION_DEFAULT))
		{
			if (create) {
				CharSequence s;
				Bundle b = intent.getExtras();

				// These extras are optional. The client is only informed
				// if ClientId is not 0 and Intent is not empty
				if (intent.hasExtra("ClientId")) {
					mClientId = b.getInt("ClientId", 0);
					Application.D4(logname, "ClientId = " + mClientId);
				}
				
				if (intent.hasExtra("Intent")) {
					mIntentStr = b.getString("Intent");
					Application.D4(logname, "IntentStr = " + mIntentStr);
				}
				
				// Initialize timeout timer
				if (intent.hasExtra("Timeout")) {
					// Only positive values start a timer, and it starts before the layout is
					// built, so the countdown runs from creation.
					int timeout = b.getInt("Timeout");
					if (timeout > 0) {
						Application.D4(logname, "Timeout = " + timeout);
						startTimeout(timeout);
					}
				}
				
				// Window features must be requested before setContentView, which is why this comes
				// first. The icon drawable is set only after the content exists.
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
				
				setContentView(R.layout.warner_brothers);
				
				Application.D4(logname, "Saying ...");
				
				if (intent.hasExtra(Intent.EXTRA_TEXT)) {
					TextView text = (TextView) findViewById(R.id.warner_message);  
					if (text != null) {
						s = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
						Application.D4(logname, "... " + s);
	
						text.setText(s);
					} 
				}
				
				// If any button is missing, the activity closes without informing the client.
				if (!setOnClickListener()) {
					Application.D2(logname, "Resource error (missing buttons in warner_brothers)");
					finish();
					return;
				}
				setButtons(intent);
	
				getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
						R.drawable.appicon);
			}
		}
		else if (action.equals(ACTION_CLEAR))
		{
			showWarner = false;
		}
		else
		{
			showWarner = false;
		}
		
		if (!showWarner) finish();
	}
}
