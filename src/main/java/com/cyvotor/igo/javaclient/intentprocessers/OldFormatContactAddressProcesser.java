/*
 * Matches a VIEW of a postal row from the old contacts provider (host "contacts") and moves the
 * map there: processIntent queries the row, reads its "data" column and passes it to
 * AddressResolver, as a GPS position when it holds "GPS[", otherwise as address text to search.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

/**
 * Handles VIEW of a postal row of the old contacts API (content://contacts/...), whose text
 * MailSmsContacts' old insert path writes as " address GPS[lat,lon]". The coordinates are used
 * when present, otherwise the text is searched as an address.
 */
public class OldFormatContactAddressProcesser implements IIntentProcesser {

	private static final String logname = "OldFormatContactAddressProcesser";

	private Context mContext;

	public OldFormatContactAddressProcesser(Context c) {
		mContext = c;
	}

	@Override
	public boolean matchesIntent(Intent i) {
		Uri data = i.getData();
		String type = null;
		try {
			// The intent's own type wins; otherwise the resolver is asked, and any failure, such
			// as null data, leaves type null and the intent unmatched.
			type = i.getType() != null ? i.getType() : mContext.getContentResolver().getType(data);
		} catch (Exception e) { }
		return Intent.ACTION_VIEW.equals(i.getAction()) && "content".equals(i.getScheme()) && data != null
				&& "contacts".equals(data.getHost()) && "vnd.android.cursor.item/postal-address".equals(type);
	}

	@Override
	public boolean processIntent(Intent i) {
		boolean processed = false;
		// processIntent checks the match itself, so a non-matching intent returns false without a
		// query.
		if (matchesIntent(i)) {
			Cursor c = mContext.getContentResolver().query(i.getData(), null, null, null, null);
			if (c != null) {
				// An empty result returns false; the cursor is closed either way.
				processed = c.moveToFirst();
				if (processed) {
					int dataIndex = c.getColumnIndex("data");
					String text = c.isNull(dataIndex) ? "" : c.getString(dataIndex);
					Application.D3(logname, "postal text: '" + text + "'");
					if (text.contains("GPS[")) {
						AddressResolver.getResolver().jumpToPosition(GPSUtils.decodeGPSCoord(text));
					} else {
						// Line breaks are joined into one search line, e.g. "Main St 5\nTown"
						// becomes "Main St 5 Town".
						AddressResolver.getResolver().jumpToAddressSelective(null, text.replaceAll("\n", " ").trim());
					}
				}
				c.close();
			}
		}
		return processed;
	}
}
