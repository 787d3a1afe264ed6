/*
 * Holds contacts in two static lists that onCreate clears, so each new provider starts empty and
 * tests can inspect rows directly. A uri with one path segment inserts a raw contact, while a
 * longer uri inserts a data row whose raw and contact ids both come from its second segment. query
 * filters data rows by id, raw contact, a mimetype literal in the selection and a contact_id
 * argument. It returns the requested columns or, without a projection, the first match's keys.
 * delete removes a raw contact together with its data rows.
 */
package com.cyvotor.igo.primo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's contacts provider (com.android.contacts), kept in memory: raw contacts, their data
 * rows and the contacts they stand for (one contact a raw contact).
 */
public class TestContactsProvider extends ContentProvider {
	/**
	 * Data rows, each given raw_contact_id and contact_id at insert; the uri insert returns ends
	 * in the list size after adding.
	 */
	public static final List<ContentValues> data = new ArrayList<ContentValues>();
	/**
	 * Raw contact ids, each assigned as the list size plus one at insert.
	 */
	public static final List<Long> rawContacts = new ArrayList<Long>();

	@Override
	public boolean onCreate() {
		data.clear();
		rawContacts.clear();
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 1) {
			// With two raw contacts present the next insert gets id 3; the query part is dropped
			// from the returned uri.
			long id = rawContacts.size() + 1;
			rawContacts.add(id);
			return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
		}
		ContentValues row = new ContentValues(values);
		// For raw_contacts/5/data the second segment is 5, used as both raw and contact id since
		// each raw contact is its own contact.
		row.put("raw_contact_id", Long.parseLong(path.get(1)));
		row.put("contact_id", Long.parseLong(path.get(1)));
		data.add(row);
		return ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/data"), data.size());
	}

	/**
	 * A contact by its uri; data rows by id (a uri ending in a number), by raw contact (its data
	 * directory), by mimetype and, for "contact_id=?", by contact.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if ("contacts".equals(path.get(0))) {
			MatrixCursor contact = new MatrixCursor(new String[] { "_id" });
			contact.addRow(new Object[] { ContentUris.parseId(uri) });
			return contact;
		}
		String last = path.get(path.size() - 1);
		// Only a quoted mimetype='...' in the selection is recognized; any other selection leaves
		// wanted null, and then every mimetype matches.
		Matcher mimetype = Pattern.compile("mimetype\\s*=\\s*'([^']*)'").matcher(selection == null ? "" : selection);
		String wanted = mimetype.find() ? mimetype.group(1) : null;
		List<ContentValues> found = new ArrayList<ContentValues>();
		for (ContentValues row : data) {
			// A numeric last segment is compared with the row's _id, so only rows that carry an
			// _id value can match it.
			if (last.matches("\\d+") && !last.equals(row.getAsString("_id")))
				continue;
			// A three-segment uri such as raw_contacts/5/data keeps only that raw contact's rows.
			if (path.size() == 3 && !path.get(1).equals(row.getAsString("raw_contact_id")))
				continue;
			if (wanted != null && !wanted.equals(row.getAsString("mimetype")))
				continue;
			// For contact_id=? the first argument selects the contact, so args must then be
			// non-null.
			if (selection != null && selection.contains("contact_id=?") && !args[0].equals(row.getAsString("contact_id")))
				continue;
			found.add(row);
		}
		if (projection == null)
			projection = found.isEmpty() ? new String[] { "_id" } : found.get(0).keySet().toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : found) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Nothing is changed; the result is 1 when the uri's id is a known raw contact and 0
		// otherwise.
		return rawContacts.contains(ContentUris.parseId(uri)) ? 1 : 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		long id = ContentUris.parseId(uri);
		// The raw contact's data rows go first, then the raw contact itself; Long.valueOf makes
		// remove take the id as a value, not as a list index.
		data.removeIf(row -> row.getAsLong("raw_contact_id") == id);
		return rawContacts.remove(Long.valueOf(id)) ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
