package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

/**
 * Handles an intent that IgoActivity received, once the engine runs.
 */
public interface IIntentProcesser {
	boolean matchesIntent(Intent intent);

	/** returns true when the intent was handled */
	boolean processIntent(Intent intent);
}
