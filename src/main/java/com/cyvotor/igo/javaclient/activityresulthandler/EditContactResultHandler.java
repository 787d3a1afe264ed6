package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;

/**
 * Receives the result of the contact edit screen that MailSmsContacts opens after inserting a
 * contact: saving keeps the new contact, anything else deletes it.
 */
public class EditContactResultHandler implements IActivityResultHandler {
	public static final int REQUEST_CODE = 1249;

	protected static final String logname = "EditContactResultHandler";

	private final MailSmsContacts mContacts;

	public EditContactResultHandler(Activity activity, MailSmsContacts contacts) {
		mContacts = contacts;
	}

	@Override
	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}

	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		Application.D3(logname, "handleActivityResult: " + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			mContacts.resetRecentlyInserted();
		} else {
			mContacts.deleteRecentlyInserted();
		}
	}
}
