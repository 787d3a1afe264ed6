/*
 * Shows a prompt asking the user to insert an SD card and lets other code dismiss it. show()
 * starts the activity with ACTION_DEFAULT. A later ACTION_CLEAR delivered to the running instance
 * marks the SD notification as cleared and closes the prompt, and any other action closes it at
 * once.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

/**
 * Displays an activity to say to the user to insert a sd card.
 */
public final class InsertSDCard extends Activity 
{
	public static final String ACTION_DEFAULT = "com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT";
	public static final String ACTION_CLEAR = "com.cyvotor.igo.javaclient.InsertSDCard.CLEAR";
	private static final String logname = "InsertSDCard";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Application.D5(logname,"onCreate");
		
		// Registers this instance with Application before handling the intent.
		Application.setInsertSDCard(this);
		
		processIntent(getIntent(), true);
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		
		processIntent(intent, false);
	}

	private void processIntent(Intent intent, boolean isOnCreate)
	{
		String action = intent.getAction();
		if (action.equals(ACTION_DEFAULT))
		{
			Application.D5(logname,"Saying: insert SD card");
			// The layout is built only on creation; a repeated DEFAULT intent arriving through
			// onNewIntent leaves the existing screen as it is.
			if (isOnCreate)
			{
				// requestWindowFeature must come before setContentView, or Android throws.
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
				setContentView(R.layout.insert_sd_card);
	
				Button insertSDCardButton = (Button) findViewById(R.id.insert_sd_card_button);
				
				if (insertSDCardButton != null)
					insertSDCardButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							finish();
						}
					});
				getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.appicon);
			}
		}
		else if (action.equals(ACTION_CLEAR))
		{
			Application.D5(logname,"SD card warning cleared");
			Application.setSDNotificationCleared(true);
			finish();
		}
		else 
		{
			finish();
		}
	}

	public static void show()
	{
		if (null != Application.getIgoActivity())
			Application.getIgoActivity().mNoSystemExit = true;
		Intent intent = new Intent(ACTION_DEFAULT);
		intent.setPackage(Application.anApplication.getPackageName());
		// NEW_TASK is required to start an activity from the application context. SINGLE_TOP
		// routes a repeated call to onNewIntent of a running prompt instead of stacking a second
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Application.anApplication.startActivity(intent);
	}
}
