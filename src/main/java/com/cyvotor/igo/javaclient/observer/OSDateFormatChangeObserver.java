/*
 * Keeps the model value regional.dateformat in step with the device's date format. Each change
 * notification recomputes a code from two sources: the locale's short date pattern picks the
 * separator, and the system date_format setting picks the field order.
 */
package com.cyvotor.igo.javaclient.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class OSDateFormatChangeObserver extends ObserverBase {

	public static final Uri CONTENT_URI = Uri.parse("content://settings/system/date_format");
	
	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		IgoModel.ROOT_MODEL.getIntModel("regional.dateformat").set(getCurrentDateFormatAsIGOCode());
	}
	
	/**
	 * The code is three times the order index plus a separator offset. The orders y-m-d, y-d-m,
	 * d-m-y and m-d-y give 0, 3, 6 and 9, and the separators '-', '.' and '/' add 0, 1 and 2.
	 * Example: locale pattern "dd.MM.yy" with setting "dd-MM-yyyy" gives 6 + 1 = 7.
	 */
	public int getCurrentDateFormatAsIGOCode() {
		try {
			Context context = Application.anApplication.getApplicationContext();
			
			String javaCompatibleSystemLocaleDateFormatString = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, context.getResources().getConfiguration().locale)).toPattern();
			String androidDateformatSetting = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
			
			// Lowercasing makes the letter tests case-insensitive. A null setting throws here, and
			// the catch turns that into the default 0.
			androidDateformatSetting=androidDateformatSetting.toLowerCase();
			
			// The separators are tested in the order '-', '/', '.', so a pattern holding more than
			// one takes the first found.
			if ( javaCompatibleSystemLocaleDateFormatString.indexOf("-") >=0  ) {
				// iso format
				if ( androidDateformatSetting.startsWith("y") && androidDateformatSetting.indexOf("m")<androidDateformatSetting.indexOf("d")) {
					// YYYY-MM-DD
					return 0; // YYYY-MM-DD
				}
				else if ( androidDateformatSetting.startsWith("y") && androidDateformatSetting.indexOf("m")>androidDateformatSetting.indexOf("d")) {
					// YYYY-DD-MM
					return 3; // YYYY-DD-MM
				}
				else if ( androidDateformatSetting.startsWith("d")) {
					// DD-MM-YYYY
					return 6; // DD-MM-YYYY
				}
				else if ( androidDateformatSetting.startsWith("m")) {
					// MM-DD-YYYY
					return 9; // MM-DD-YYYY
				}
			} else if ( javaCompatibleSystemLocaleDateFormatString.indexOf("/") >=0) {
				// usa format
				if ( androidDateformatSetting.startsWith("y") && androidDateformatSetting.indexOf("m")<androidDateformatSetting.indexOf("d")) {
					// YY/MM/DD
					return 2; // YY/MM/DD
				}
				else if ( androidDateformatSetting.startsWith("y") && androidDateformatSetting.indexOf("m")>androidDateformatSetting.indexOf("d")) {
					// YY/DD/MM 
					return 5; // YY/DD/MM
				}
				else if ( androidDateformatSetting.startsWith("d")) {
					// DD/MM/YY
					return 8; // DD/MM/YY
				}
				else if ( androidDateformatSetting.startsWith("m")) {
					// MM/DD/YY
					return 11; // MM/DD/YY
				}
			} else if ( javaCompatibleSystemLocaleDateFormatString.indexOf(".") >=0) {
				// mid europe format
				if ( androidDateformatSetting.startsWith("y") && androidDateformatSetting.indexOf("m")<androidDateformatSetting.indexOf("d")) {
					// YY.MM.DD 
					return 1;
				}
				else if ( androidDateformatSetting.startsWith("y") && androidDateformatSetting.indexOf("m")>androidDateformatSetting.indexOf("d")) {
					// YY.DD.MM
					return 4; // YY.DD.MM
				}
				else if ( androidDateformatSetting.startsWith("d")) {
					// DD.MM.YYYY
					return 7; // DD.MM.YYYY						
				}
				else if ( androidDateformatSetting.startsWith("m")) {
					// MM.DD.YYYY
					return 10; // MM.DD.YYYY
				}
			} 
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		
		// Also reached when the pattern has none of the three separators, or when the setting
		// starts with none of y, d or m.
		return 0; // default
	}
}
