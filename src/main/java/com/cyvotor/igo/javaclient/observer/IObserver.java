package com.cyvotor.igo.javaclient.observer;

import android.content.ContentResolver;

/**
 * A content observer that registers and unregisters itself with a resolver.
 */
public interface IObserver {
	void registerContentObserver(ContentResolver cr);

	void unregisterContentObserver(ContentResolver cr);
}
