/*
 * Writes 2 for a 24-hour clock or 6 for a 12-hour clock into the model value regional.timeformat,
 * whenever the system time_12_24 setting changes and once when the observer is constructed.
 */
package com.cyvotor.igo.javaclient.observer;

import android.net.Uri;
import android.text.format.DateFormat;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;

public class OSTimeFormatChangeObserver extends ObserverBase {

	public static final Integer TIME_FORMAT_ID_24H=2;
	public static final Integer TIME_FORMAT_ID_12H=6; 
	
	public static final Uri CONTENT_URI = Uri.parse("content://settings/system/time_12_24");
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		IgoModel.ROOT_MODEL.getIntModel("regional.timeformat").set(
				DateFormat.is24HourFormat(Application.anApplication) ? TIME_FORMAT_ID_24H : TIME_FORMAT_ID_12H);
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

}
