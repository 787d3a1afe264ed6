package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Handles the address view as the HTC contacts app sends it: a VIEW of a postal row of the
 * current contacts provider, typed with the old postal-address mime type. The row is resolved
 * like ViewContactAddressProcesser does.
 */
public class HTCContactAddressProcesser extends ViewContactAddressProcesser {

	public HTCContactAddressProcesser(Context c) {
		super(c);
	}

	@Override
	public boolean matchesIntent(Intent i) {
		Uri data = i.getData();
		return Intent.ACTION_VIEW.equals(i.getAction()) && "content".equals(i.getScheme()) && data != null
				&& "com.android.contacts".equals(data.getHost())
				&& "vnd.android.cursor.item/postal-address".equals(i.getType());
	}
}
