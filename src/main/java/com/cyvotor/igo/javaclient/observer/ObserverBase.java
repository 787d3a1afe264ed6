/*
 * Base for observers of one settings URI, where a subclass names the URI and reacts in onChange.
 */
package com.cyvotor.igo.javaclient.observer;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

public abstract class ObserverBase extends ContentObserver implements IObserver{
	
	public ObserverBase() {
		super(null);
		// Runs the handler once at construction, so the model holds the current value before any
		// registration.
		onChange(true);
	}
	
	public void registerContentObserver(ContentResolver cr) { 
		cr.registerContentObserver(getContentUri(), false, this);
	}
	
	public void unregisterContentObserver(ContentResolver cr) {
		cr.unregisterContentObserver(this);
	}
	
	public void onChange(boolean selfChange) {
		onChange(selfChange,null);
	}
	
	public abstract Uri getContentUri();
	
	public abstract void onChange(boolean selfChange, Uri uri);
}
