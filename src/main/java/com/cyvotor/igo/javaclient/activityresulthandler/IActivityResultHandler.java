package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;

/**
 * Handles the result of one request code in IgoActivity.onActivityResult.
 */
public interface IActivityResultHandler {
	int getHandledRequestCode();

	void handleActivityResult(int resultCode, Intent data);
}
