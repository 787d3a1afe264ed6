package com.cyvotor.igo.contactshelper;

import android.net.Uri;

/**
 * Uris of the contacts provider that the app writes and reads.
 */
public final class ContactsHelper {
	private ContactsHelper() {}

	public static final class RawContacts {
		private RawContacts() {}

		public static final Uri CONTENT_URI = Uri.parse("content://com.android.contacts/raw_contacts");
	}
}
