/*
 * Exposes contact, mail, SMS and dial operations as named functors registered with AndroidGo, so
 * callers invoke them by string name instead of calling the methods directly. Reads go through
 * ContactsContract Data rows. They come back either as byte buffers holding a record count
 * followed by the records, or as OutArgs. Writes go one of three ways: raw-contact inserts, the
 * legacy People provider, or an ACTION_INSERT intent. Two pieces of state link calls:
 * mRecentlyInsertedContact, set when the editor is launched and cleared by deleteRecentlyInserted
 * or resetRecentlyInserted, and mLastContactAdresses, filled by getContactDetailsCached and
 * drained one entry per getCachedContactAddress call, so the former must run first.
 * oldInsertContactMethod starts true and is replaced from SysConfig once the STARTUP phase is
 * reached.
 */
package com.cyvotor.igo.javaclient.functors;

import static com.cyvotor.igo.javaclient.Application.D2;
import static com.cyvotor.igo.javaclient.Application.D3;
import static com.cyvotor.igo.javaclient.Application.D4;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.cyvotor.igo.contactshelper.ContactsHelper;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.androidgo.SysConfig;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.GPSUtils;
import com.cyvotor.program.ProgramPhases;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Single-element enum, so INSTANCE is the only object and the fields below are shared by every
 * functor call.
 */
public enum MailSmsContacts implements IFunctorCollection {
	INSTANCE;

	private final static String logname = "MailSmsContacts";
	/**
	 * If contact is recently inserted from iGo, store its URI here.
	 */
	private Uri mRecentlyInsertedContact = null;
	/**
	 * Written by the STARTUP callback and read in uiInsertContact, which may run on another
	 * thread, hence volatile; until that callback runs it stays true, so an early uiInsertContact
	 * takes the People branch.
	 */
	private volatile boolean oldInsertContactMethod = true;
	/**
	 * Addresses of the contact last loaded by getContactDetailsCached, in cursor order; null until
	 * that method first runs, and each getCachedContactAddress call removes the head.
	 */
	private ArrayList<StructuredAddress> mLastContactAdresses = null;

	/**
	 * Context taken from Application.anApplication; every Intent started through it, rather than
	 * through the host activity, adds FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context mContext;

	/**
	 * Runs once when INSTANCE is first touched; the SysConfig read is deferred through
	 * waitForPhase, passing the current value as the fallback argument.
	 */
	private MailSmsContacts() {
		mContext = Application.anApplication;
		// Read the setting once the startup phase is reached
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP, true, new Runnable() {

			public void run() {
				oldInsertContactMethod = SysConfig.getInstance().getBool("android",
						"old_insert_contact_method", oldInsertContactMethod);
			}

		});
	}

	/**
	 * Binds each public name to a method of this object given by its name string, so renaming a
	 * method means changing the string here too. The five data functors are always registered,
	 * while the six UI ones depend on android/register_functors, default true.
	 */
	public void registerFunctors() {
		AndroidGo ago = AndroidGo.getInstance();
		ago.registerFunctor("android.contact.getAllNames", this, "getContactAllNames");
		ago.registerFunctor("android.contact.getAllAddr", this, "getContactAllAddr");
		ago.registerFunctor("android.contact.insert", this, "insertContact");
		ago.registerFunctor("android.contact.getDetailsCached", this, "getContactDetailsCached");
		ago.registerFunctor("android.contact.getNextCachedAddress", this,
				"getCachedContactAddress");

		// These functors entangle UI activities.
		if (Config.getBool("android", "register_functors", true)) {
			ago.registerFunctor("android.sendMail", this, "uiSendMail");
			ago.registerFunctor("android.sendSms", this, "uiSendSms");
			ago.registerFunctor("android.insertContact", this, "uiInsertContact");
			ago.registerFunctor("android.call", this, "uiCall");
			ago.registerFunctor("android.contact.show", this, "uiShowContact");
			ago.registerFunctor("android.contact.showAll", this, "uiShowContacts");
		}
	}

	/**
	 * Creates a contact from separate address parts and opens it for editing. The raw-contact
	 * branch uses the parts plus phone, notes and coordinate; the legacy branch uses the free-form
	 * contactAddress instead. length() is called on the strings, so they must be non-null.
	 */
	public void uiInsertContact(String contactName, String contactAddress, String contactCountry,
							  String regionName, String cityName, String streetName, String streetNumber, String streetZip, String contactCoor,
							  String telNumber, String notes) {
		D3(logname, "Insert Contact: " + contactName + "," + cityName+streetName+streetNumber + "," + contactCoor
				+ "," + telNumber + "," + notes + "(" + contactAddress + ")");
		ContentResolver cr = mContext.getContentResolver();
		ContentValues cv = new ContentValues();

        // The raw-contact branch runs only after SysConfig has set the flag to false; otherwise
        // the legacy People provider branch below runs.
        if (oldInsertContactMethod == false) {

            Uri rawContactInsertUri = wrapWithSyncAdapter( ContactsHelper.RawContacts.CONTENT_URI );
            D3(logname, "RawContact base Uri: " + rawContactInsertUri);
		
	              // cv is still empty, so this creates a bare raw contact; every later data row is
	              // inserted under its "data" subpath, so each step depends on this returned Uri.
	              Uri inserted = cr.insert(rawContactInsertUri, cv);
	
	              D3(logname, "Inserted Uri (rawcontact): " + inserted);
	              Uri nameinserturi = Uri.withAppendedPath(inserted, "data");
	              cv.clear();
	              cv.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
	              // contactName goes into both DISPLAY_NAME and GIVEN_NAME; no family name is
	              // written.
	              cv.put(CommonDataKinds.StructuredName.DISPLAY_NAME, contactName);
	              cv.put(CommonDataKinds.StructuredName.GIVEN_NAME, contactName);
	              Uri inserted2 = cr.insert(nameinserturi, cv);
	              D3(logname, "Inserted Uri (name): " + inserted2);
	              Uri inserturi2 = Uri.withAppendedPath(inserted, "data");
	              cv.clear();
	              cv.put(Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
	              cv.put(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_HOME);
	              cv.put(CommonDataKinds.StructuredPostal.COUNTRY, contactCountry);
	              cv.put(CommonDataKinds.StructuredPostal.CITY, cityName);
	              cv.put(CommonDataKinds.StructuredPostal.REGION, regionName);
	              // Street and number are joined by one space, e.g. "Main St" and "12" give "Main
	              // St 12"; an empty number leaves a trailing space.
	              cv.put(CommonDataKinds.StructuredPostal.STREET, 	streetName + " " + streetNumber);
	              cv.put(CommonDataKinds.StructuredPostal.POSTCODE, streetZip);
				
				Uri inserted3 = cr.insert(inserturi2, cv);
				D3(logname, "Inserted Uri (address): " + inserted3);
				// Phone and note rows are written only when their strings are non-empty; an empty
				// string skips the row entirely.
				if (telNumber.length() > 0) {
					Uri inserturi3 = Uri.withAppendedPath(inserted, "data");
					cv.clear();
					cv.put(CommonDataKinds.Phone.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					cv.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_HOME);
					cv.put(CommonDataKinds.Phone.NUMBER, telNumber);
					Uri inserted4 = cr.insert(inserturi3, cv);
					D3(logname, "Inserted Uri (phone): " + inserted4);
				}
				if (notes.length() > 0) {
					Uri inserturi4 = Uri.withAppendedPath(inserted, "data");
					cv.clear();
					cv.put(CommonDataKinds.Note.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE);
					cv.put(CommonDataKinds.Note.NOTE, notes);
					Uri inserted5 = cr.insert(inserturi4, cv);
					D3(logname, "Inserted Uri (notes): " + inserted5);
				}
				// TODO: Write new constant for gcoor
				if (contactCoor.length() > 0) {
					Uri inserturi5 = Uri.withAppendedPath(inserted, "data");
					cv.clear();
					// TODO: Write mime type for custom application
					cv.put(CommonDataKinds.Note.MIMETYPE, "vnd.android.cursor.item/motonav_gcoor");
					GCoor gcoor = GPSUtils.parseGCoorFromString(contactCoor);
					D3(logname, "Coor parsed: " + gcoor.latitude + " "
							+ gcoor.longitude);
					cv.put(CommonDataKinds.Note.DATA1, Double.toString(gcoor.latitude));
					cv.put(CommonDataKinds.Note.DATA2, Double.toString(gcoor.longitude));
					Uri inserted6 = cr.insert(inserturi5, cv);
					D3(logname, "Inserted Uri (Coor): " + inserted6);
				}
				
				// Runs after all data rows exist. cv is cleared so no coordinate values carry into
				// this update of the raw contact, which sets immediate aggregation and a null
				// SOURCE_ID.
				cv.clear();
				cv.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_IMMEDIATE);
				cv.putNull(RawContacts.SOURCE_ID);
				int updated = cr.update(inserted, cv, null, null);
				D3(logname, "Updated Rawcontact " + inserted + "; updated rows: " + updated);
				startEditContactIntentForResult(inserted);
			} else { // oldInsertContactMethod == true
				// Legacy branch: the contact is a People row, with notes set only when non-empty.
				cv.clear();
				cv.put(People.NAME, contactName);
				if (notes.length() > 0) {
					cv.put(People.NOTES, notes);
				}
				Uri inserted = cr.insert(People.CONTENT_URI, cv);
				D3(this.getClass().toString(), "Base Contact Uri: " + inserted);
				// A single postal row carries the address and coordinate text. It starts with a
				// space: address "Main St 1" gives " Main St 1", followed by a space and the
				// normalizeGPSFormatted(contactCoor, 0) text when a coordinate is present. With no
				// address, the result is two spaces and then the coordinate text.
				if (contactAddress.length() > 0 || contactCoor.length() > 0) {
					StringBuilder postalAddress = new StringBuilder();
					postalAddress.append(" ");
					postalAddress.append(contactAddress);
					if (contactCoor.length() > 0) {
						postalAddress.append(" ");
						postalAddress.append(GPSUtils.normalizeGPSFormatted(contactCoor, 0));
					}
					cv.clear();
					cv.put(People.ContactMethods.KIND, Contacts.KIND_POSTAL);
					cv.put(People.ContactMethods.DATA, postalAddress.toString());
					cv.put(People.ContactMethods.TYPE, People.ContactMethods.TYPE_HOME);
					Uri postalUri = Uri.withAppendedPath(inserted,
							People.ContactMethods.CONTENT_DIRECTORY);
					D3(this.getClass().toString(), "Postal Uri: " + postalUri);
					Uri inserted2 = cr.insert(postalUri, cv);
					D3(this.getClass().toString(), "Inserted Uri (postal): " + inserted2);
				}
				if (telNumber.length() > 0) {
					cv.clear();
					cv.put(People.Phones.NUMBER, telNumber);
					cv.put(People.Phones.TYPE, People.Phones.TYPE_HOME);
					cr.insert(Uri.withAppendedPath(inserted,
							People.Phones.CONTENT_DIRECTORY), cv);
				}
				// Here the recorded Uri is the People row, so deleteRecentlyInserted later deletes
				// through the legacy provider.
				startEditContactIntentForResult(inserted);
			}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in rather than placing the call. null is
	 * ignored; any other object becomes text through string concatenation after "tel:".
	 */
	public void uiCall(Object telNumber) {
		if (telNumber != null) {
			Intent i = new Intent(Intent.ACTION_DIAL);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("tel:" + telNumber));
			mContext.startActivity(i);

		}
	}

	/**
	 * Does nothing when android/register_functors is false. The URI is recorded before launching,
	 * so deleteRecentlyInserted can remove that contact later. It stays recorded even when no
	 * activity is available. The result returns to the iGO activity, to EditContactResultHandler.
	 */
	private void startEditContactIntentForResult(Uri uri) {
		if (Config.getBool("android", "register_functors", true)) {
			Intent myIntent = new Intent(Intent.ACTION_EDIT);
			myIntent.setData(uri);
			mRecentlyInsertedContact = uri;
			final Activity activity = Application.getIgoActivity();
			if (activity != null) {
				activity.startActivityForResult(myIntent, EditContactResultHandler.REQUEST_CODE);
			} else {
				D2(logname, "startEditContactIntentForResult must not be called "
							+ "when iGO is in background ");
			}
		}
	}

	/**
	 * Shares a plain-text summary through an app chooser. It needs a non-empty name or a valid
	 * coordinate. Otherwise, or when the composed text is empty, a warning box is shown on the
	 * host activity, which must then exist.
	 */
	public void uiSendMail(String title, String contactName, String contactAddress,
			GCoor contactCoor, String telNumber, String notes) {
		D3(logname, String.format("SendMail: subject: %s. name = '%s' address = '%s' coord = '%s' " +
				"phone = '%s' notes = '%s'", title, contactName, contactAddress, contactCoor, telNumber, notes));
		if (contactName.length() > 0 || contactCoor.isValid() == true) {
			Intent myIntent = new Intent(Intent.ACTION_SEND);
			myIntent.setType("text/plain");
			myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			// A single empty-string recipient is passed, leaving the address to be entered in the
			// chosen app.
			myIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			StringBuilder mailContent = composeMessageText(contactName, contactAddress, contactCoor, telNumber, notes);
			if (mailContent.length() > 0) {
				myIntent.putExtra(Intent.EXTRA_TEXT, mailContent.toString());
				D3(logname, "Sending Email with data '" + mailContent + "'");
				// The flag is added to the chooser Intent because that, not myIntent, is what
				// mContext starts.
				mContext.startActivity(Intent.createChooser(myIntent, "SendMail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else {
				Application.getIgoActivity().MessageBox(
						"Current position is unknown", "Warning",
						0);
			}
		} else {
				Application.getIgoActivity().MessageBox(
						"Current position is unknown", "Warning",
						0);
		}
	}

	/**
	 * Opens the messaging app through the mms-sms directory type, with the text in the "sms_body"
	 * extra and no recipient. Unlike uiSendMail there is no name or coordinate precheck; only
	 * empty composed text leads to the warning.
	 */
	public void uiSendSms(String contactName, String contactAddress, GCoor contactCoor,
			String telNumber, String notes) {
		D4(logname, "SendSMS: " + contactName + "," + contactAddress + "," + contactCoor + ","
				+ telNumber + "," + notes);
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setType("vnd.android-dir/mms-sms");
		StringBuilder smsContent = composeMessageText(contactName, contactAddress, contactCoor, telNumber, notes);
		if (smsContent.length() > 0) {
			myIntent.putExtra("sms_body", smsContent.toString()); 
			D3(logname, "Sending SMS with data '" + smsContent + "'");
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(myIntent);
		}		
		else {
			Application.getIgoActivity().MessageBox(
					"Current position is unknown", "Warning",
					0);
		}		
	}
	
	/**
	 * Returns a new Uri carrying CALLER_IS_SYNCADAPTER=true; baseUri itself is not modified,
	 * because buildUpon works on a builder.
	 */
	private Uri wrapWithSyncAdapter(Uri baseUri) {
		return baseUri.buildUpon().appendQueryParameter(
				android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	/**
	 * @return Formatted string composed of the given data.
	 */
	private StringBuilder composeMessageText(String contactName, String contactAddress,
			GCoor contactCoor, String telNumber, String notes) {
		// Each present part is appended followed by one space, and the last space is removed at
		// the end. Example: name "Home", address "Main St 1", invalid coordinate, phone "123",
		// empty notes give "Home Main St 1 123". A valid coordinate makes the text start with a
		// space and a map query link "lat,lon", and adds the encodeGPSCoord text after the
		// address.
		StringBuilder messageContent = new StringBuilder();

		if (contactCoor.isValid() == true) {
			messageContent.append(" ");
			// TODO: Check correct coord for lat/lon
			messageContent.append("http://maps.google.com/maps?q=");
			messageContent.append(contactCoor.latitude);
			messageContent.append(",");
			messageContent.append(contactCoor.longitude);
			messageContent.append(" ");
		}
		// The name is skipped when the address already begins with it, e.g. name "Home" with
		// address "Home, Main St 1" yields only the address, so the name is not repeated.
		if (contactName.length() > 0 &&
				(contactAddress.length() <= 0 ||
						contactAddress.startsWith(contactName) == false)) {
			messageContent.append(contactName);
			messageContent.append(" ");
		}
		if (contactAddress.length() > 0) {
			messageContent.append(contactAddress);
			messageContent.append(" ");
		}
		if (contactCoor.isValid() == true) {
			messageContent.append(GPSUtils.encodeGPSCoord(contactCoor));
			messageContent.append(" ");
		}
		if (telNumber.length() > 0) {
			messageContent.append(telNumber);
			messageContent.append(" ");
		}
		if (notes.length() > 0) {
			messageContent.append(notes);
			messageContent.append(" ");
		}
		// Delete last 1 char entered (space)
		if (messageContent.length() > 0) {
			messageContent.delete(messageContent.length() - " ".length(), messageContent.length());
		}
		return messageContent;
	}

	/**
	 * Serializes every StructuredName data row as an int count, then for each row the contact id
	 * and three UTF-8 strings: family, given and display name, with null columns written as "". A
	 * contact with several name rows appears several times. A null cursor gives just a zero count.
	 */
	public ByteArrayOutputStreamDirect.ByteArrayRegion getContactAllNames() throws IOException {
		ContentResolver cr = mContext.getContentResolver();
		String whereNames = ContactsContract.Data.MIMETYPE + "='"
				+ CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
		Cursor cur = cr.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID,
				CommonDataKinds.StructuredName.FAMILY_NAME,
				CommonDataKinds.StructuredName.GIVEN_NAME,
				CommonDataKinds.StructuredName.DISPLAY_NAME }, whereNames, null, null);

		int cnt = 0;
		if (cur != null) {
			cnt = cur.getCount();
		}
		// Initial buffer size is 1000 with no rows, otherwise 200 plus 16 per row, e.g. 50 rows
		// give 200 + 50*16 = 1000.
		int prealloc = 1000;
		if (cnt > 0) {
			prealloc = 200 + cnt * 4 * 4;
		}
		ByteArrayOutputStreamDirect outputBytes = new ByteArrayOutputStreamDirect(prealloc);
		AndroidGoOutputStream output = new AndroidGoOutputStream(outputBytes);
		output.writeInt(cnt); // record count first
		// cnt stays 0 whenever cur is null, so the loop never touches a null cursor; column
		// indexes 0 to 3 follow the projection order above.
		for (int i = 0; i < cnt; ++i) {
			cur.moveToPosition(i);
			output.writeInt(cur.getInt(0)); // id
			output.writeUtf8(Objects.toString(cur.getString(1), ""));
			output.writeUtf8(Objects.toString(cur.getString(2), ""));
			output.writeUtf8(Objects.toString(cur.getString(3), ""));
		}
		if (cur != null) {
			cur.close();
		}
		return outputBytes.getBuffer();
	}

	/**
	 * Same framing as getContactAllNames, but per StructuredPostal row: count, then the contact
	 * id, the TYPE int, and UTF-8 country, city, postcode and street. Columns are read by
	 * projection index, so reordering the projection changes what is written.
	 */
	public ByteArrayOutputStreamDirect.ByteArrayRegion getContactAllAddr() throws IOException {
		ContentResolver cr = mContext.getContentResolver();

		String whereAddr = Data.MIMETYPE + "='"
				+ CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
		Cursor cur = cr.query(Data.CONTENT_URI, new String [] {Data.CONTACT_ID, 
				CommonDataKinds.StructuredPostal.COUNTRY, 
				CommonDataKinds.StructuredPostal.CITY, 
				CommonDataKinds.StructuredPostal.POSTCODE, 
				CommonDataKinds.StructuredPostal.STREET, 
				CommonDataKinds.StructuredPostal.REGION, CommonDataKinds.StructuredPostal.TYPE},
				whereAddr, null, null);
		int cnt = 0;
		if (cur != null) {
			cnt = cur.getCount();
		}
		// Fixed 10,000-byte starting capacity, whatever the row count.
		ByteArrayOutputStreamDirect outputBytes = new ByteArrayOutputStreamDirect(10 * 1000);
		AndroidGoOutputStream output = new AndroidGoOutputStream(outputBytes);
		output.writeInt(cnt); // record count first
		for (int i = 0; i < cnt; ++i) {
			cur.moveToPosition(i);
			output.writeInt(cur.getInt(0)); // id
			output.writeInt(cur.getInt(6)); // type
			output.writeUtf8(Objects.toString(cur.getString(1), ""));
			output.writeUtf8(Objects.toString(cur.getString(2), ""));
			output.writeUtf8(Objects.toString(cur.getString(3), ""));
			output.writeUtf8(Objects.toString(cur.getString(4), ""));
		}
		if (cur != null) {
			cur.close();
		}
		return outputBytes.getBuffer();
	}

	/**
	 * Return all contact ids as a byte array of big endian integers.
	 * @return byte[] containing all contact ids as integers.
	 * Return empty array if the contacts could not be queried
	 */
	public byte[] getAllContactIDs() {
		// Output is the row count times 4 bytes, each id written most significant byte first, e.g.
		// id 258 becomes 00 00 01 02.
		ContentResolver cr = mContext.getContentResolver();
		Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
				ContactsContract.Contacts._ID }, null, null, null);
		byte[] contactIdsBytes = null;
		

		if (contactsCursor != null) {
			contactIdsBytes = new byte[contactsCursor.getCount() * 4];
			for (int i = 0; i < contactsCursor.getCount(); ++i) {
				contactsCursor.moveToPosition(i);
				int contactId = contactsCursor.getInt(contactsCursor
						.getColumnIndex(ContactsContract.Contacts._ID));
				// Convert Java's big endian int to bytes
				contactIdsBytes[i * 4] = (byte) (contactId >>> 24);
				contactIdsBytes[i * 4 + 1] = (byte) (contactId >>> 16);
				contactIdsBytes[i * 4 + 2] = (byte) (contactId >>> 8);
				contactIdsBytes[i * 4 + 3] = (byte) (contactId);
			}
			contactsCursor.close();
		} else {
			contactIdsBytes = new byte[0];
		}
		return contactIdsBytes;
	}
	
	/**
	 * @return Has all contact details: Family name, Given name, Home/Work/Other/Custom
	 *         address (street, city, zip, region, country)
	 */

	public OutArgs getContactDetails(final int contactId) {
		// Makes two Data queries for the contact id: the first name row, then all postal rows.
		// Each postal row is sorted by TYPE into the home, work, other or custom fields; a later
		// row of the same type overwrites an earlier one. Missing columns and nulls become "".
		final ContentResolver cr = mContext.getContentResolver();
		// Query the name of current contact

		Cursor cur = cr.query(Data.CONTENT_URI, new String [] {CommonDataKinds.StructuredName.FAMILY_NAME,
				CommonDataKinds.StructuredName.GIVEN_NAME,CommonDataKinds.StructuredName.DISPLAY_NAME}, 
					ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
							+ CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
							new String [] {Integer.valueOf(contactId).toString()}, null);

		String familyName = "";
		String givenName = "";
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst(); // Should be called = just one elem expected
			familyName = GetContactColumn(cur, CommonDataKinds.StructuredName.FAMILY_NAME);
			givenName = GetContactColumn(cur, CommonDataKinds.StructuredName.GIVEN_NAME);
			// When the family name is empty, the display name fills that slot so contacts with
			// only a display name still return a name; the given name is never substituted.
			if (familyName.length() == 0) {
				familyName = GetContactColumn(cur, CommonDataKinds.StructuredName.DISPLAY_NAME);
			}
		}
		if (cur != null) {
			cur.close();
		}

		Cursor postalCur = cr.query(Data.CONTENT_URI,
                new String[] { CommonDataKinds.StructuredPostal.STREET,
                		CommonDataKinds.StructuredPostal.CITY,
                		CommonDataKinds.StructuredPostal.POSTCODE,
				        CommonDataKinds.StructuredPostal.REGION,
						CommonDataKinds.StructuredPostal.COUNTRY, CommonDataKinds.StructuredPostal.TYPE},
						ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
								+ CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
						new String[] { Integer.valueOf(contactId).toString() }, null);

		String home_street = "";
		String home_region = "";
		String home_zip = "";
		String home_city = "";
		String home_country = "";
		String work_street = "";
		String work_region = "";
		String work_zip = "";
		String work_city = "";
		String work_country = "";
		String other_street = "";
		String other_region = "";
		String other_zip = "";
		String other_city = "";
		String other_country = "";
		String custom_street = "";
		String custom_region = "";
		String custom_zip = "";
		String custom_city = "";
		String custom_country = "";

		int postalType;
		for (int i = 0; postalCur != null && i < postalCur.getCount(); ++i) {
			postalCur.moveToPosition(i);
			int typeIndex = postalCur.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE);
			// typeIndex is the position of the TYPE column, not the type value; rows are skipped
			// when that column is absent.
			if (typeIndex >= 0) {
			postalType = postalCur.getInt(typeIndex);
			String street = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.STREET);
			String region = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.REGION);
			String zip = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.POSTCODE);
			String city = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.CITY);
			String country = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.COUNTRY);

			if (postalType == CommonDataKinds.StructuredPostal.TYPE_HOME) {
				home_street = street;
				home_region = region;
				home_zip = zip;
				home_city = city;
				home_country = country;
			} else if (postalType == CommonDataKinds.StructuredPostal.TYPE_WORK) {
				work_street = street;
				work_region = region;
				work_zip = zip;
				work_city = city;
				work_country = country;
			} else if (postalType == CommonDataKinds.StructuredPostal.TYPE_OTHER) {
				other_street = street;
				other_region = region;
				other_zip = zip;
				other_city = city;
				other_country = country;
			} else if (postalType == CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
				custom_street = street;
				custom_region = region;
				custom_zip = zip;
				custom_city = city;
				custom_country = country;
			} else {
				D3(logname, "Unknown typeIndex: " +  typeIndex + " for contactID: " +contactId);
			}
		}
		}
		if (postalCur != null) {
			postalCur.close();
		}
		// The order is family, given, then street, city, zip, region, country for each of home,
		// work, other and custom in turn; callers read positionally, so this sequence must stay
		// fixed.
		return new OutArgs(familyName, givenName, home_street, home_city, home_zip, home_region,
				home_country, work_street, work_city, work_zip, work_region, work_country,
				other_street, other_city, other_zip, other_region, other_country, custom_street,
				custom_city, custom_zip, custom_region, custom_country);
	}

	/**
	 * @return Family name and given name. The addresses of the contact are cached
	 *         and can be fetched one by one with getCachedContactAddress.
	 */
	public OutArgs getContactDetailsCached(final int contactId) {
		// Does the same name lookup as getContactDetails. Instead of sorting by type, it fills
		// mLastContactAdresses with every postal row that has a TYPE column, including unknown
		// types, in cursor order. Callers then drain the list with getCachedContactAddress.
		final ContentResolver cr = mContext.getContentResolver();
		// Query the name of current contact

		Cursor cur = cr.query(Data.CONTENT_URI, new String [] {CommonDataKinds.StructuredName.FAMILY_NAME,
				CommonDataKinds.StructuredName.GIVEN_NAME,CommonDataKinds.StructuredName.DISPLAY_NAME}, 
					ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
							+ CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
							new String [] {Integer.valueOf(contactId).toString()}, null);

		String familyName = "";
		String givenName = "";
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst(); // Should be called = just one elem expected
			familyName = GetContactColumn(cur, CommonDataKinds.StructuredName.FAMILY_NAME);
			givenName = GetContactColumn(cur, CommonDataKinds.StructuredName.GIVEN_NAME);
			if (familyName.length() == 0) {
				familyName = GetContactColumn(cur, CommonDataKinds.StructuredName.DISPLAY_NAME);
			}
		}
		if (cur != null) {
			cur.close();
		}
		// The list is replaced before the postal query, so leftover addresses of a previous
		// contact are dropped even when this query yields nothing.
		mLastContactAdresses = new ArrayList<StructuredAddress>();

		Cursor postalCur = cr.query(Data.CONTENT_URI,
                new String[] { CommonDataKinds.StructuredPostal.STREET,
                		CommonDataKinds.StructuredPostal.CITY,
                		CommonDataKinds.StructuredPostal.POSTCODE,
				        CommonDataKinds.StructuredPostal.REGION,
						CommonDataKinds.StructuredPostal.COUNTRY, CommonDataKinds.StructuredPostal.TYPE},
						ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
								+ CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
						new String[] { Integer.valueOf(contactId).toString() }, null);

		String street = "";
		String region = "";
		String zip = "";
		String city = "";
		String country = "";

		int postalType;
		for (int i = 0; postalCur != null && i < postalCur.getCount(); ++i) {
			D3("ContactPickerResultHandler" , "handleActivityResult 6");
			postalCur.moveToPosition(i);
			int typeIndex = postalCur.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE);
			if (typeIndex >= 0) {
				D3("ContactPickerResultHandler" , "handleActivityResult 7");
			postalType = postalCur.getInt(typeIndex);
			street = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.STREET);
			region = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.REGION);
			zip = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.POSTCODE);
			city = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.CITY);
			country = GetContactColumn(postalCur,
					CommonDataKinds.StructuredPostal.COUNTRY);

			// The switch only reports unexpected types; the add below runs for every row either
			// way.
			switch (postalType) {
			case CommonDataKinds.StructuredPostal.TYPE_HOME :
			case CommonDataKinds.StructuredPostal.TYPE_WORK :
			case CommonDataKinds.StructuredPostal.TYPE_OTHER :
			case CommonDataKinds.StructuredPostal.TYPE_CUSTOM :
			break;
			default : D3(logname, "Unknown typeIndex: " +  typeIndex + ", type: " + postalType + " for contactID: " +contactId);
			}
			// Arguments go in the order country, region, city, street, zip.
			mLastContactAdresses.add(new StructuredAddress(country, region, city, street, zip));
			}
			
		}
		if (postalCur != null) {
			postalCur.close();
		}
		return new OutArgs(familyName, givenName);
	}

	/**
	 * Removes the first cached address and returns street, city, zip, state, country. If nothing
	 * is cached, or the list is already drained, it returns five empty strings.
	 */
	public OutArgs getCachedContactAddress() {
	String outStreet = "";
	String outCity = "";
	String outZip = "";
	String outState = "";
	String outCountry = "";
	
	if (mLastContactAdresses != null) {
		if (mLastContactAdresses.size() > 0) {
		final StructuredAddress addr = mLastContactAdresses.remove(0);
		outStreet= addr.street;
		outCity  = addr.city;
		outZip   = addr.zip;
		outState = addr.state;
		outCountry=addr.country;
		}
	}
	return new OutArgs(outStreet, outCity, outZip, outState, outCountry);
	}

	/**
	 * Takes one of two paths. If enableInsertContactWithNewApi is set and the SDK is above
	 * GINGERBREAD_MR1, it builds data rows and hands them to the system insert screen via
	 * ACTION_INSERT and the "data" extra, writing nothing itself and returning 0. Otherwise it
	 * writes the raw contact directly, opens the editor, and returns the new row id.
	 */
	public OutArgs insertContact(String lastName, String firstName, String homeStreet,
			String homeCity, String homeZipCode, String homeStateRegion, String homeCountry,
			String workStreet, String workCity, String workZipCode, String workStateRegion,
			String workCountry, String otherStreet, String otherCity, String otherZipCode,
			String otherStateRegion, String otherCountry) {

		if (Config.enableInsertContactWithNewApi == true && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ArrayList<ContentValues> contactContent = new ArrayList<ContentValues>();
			ContentValues cv = new ContentValues();
			cv.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
			cv.put(CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
			contactContent.add(cv);
			addContactAddressOverAPI10(contactContent,
					CommonDataKinds.StructuredPostal.TYPE_HOME, homeStreet, homeCity,
					homeZipCode, homeStateRegion, homeCountry);
			addContactAddressOverAPI10(contactContent,
					CommonDataKinds.StructuredPostal.TYPE_WORK, workStreet, workCity,
					workZipCode, workStateRegion, workCountry);
			addContactAddressOverAPI10(contactContent,
					CommonDataKinds.StructuredPostal.TYPE_OTHER, otherStreet, otherCity,
					otherZipCode, otherStateRegion, otherCountry);
			// With UI functors disabled, the rows are built but no screen is started, and 0 is
			// still returned.
			if ( Config.getBool("android", "register_functors", true)) {
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.putParcelableArrayListExtra("data", contactContent);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
			return new OutArgs(0L);
		} else {
			ContentResolver cr = mContext.getContentResolver();
			ContentValues cv = new ContentValues();

			// 1/3 - Insert raw contact
			Uri rawContactInsertUri = RawContacts.CONTENT_URI;
			// Same result as wrapWithSyncAdapter.
			rawContactInsertUri = rawContactInsertUri.buildUpon().appendQueryParameter(
					ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			Uri inserted = cr.insert(rawContactInsertUri, cv);

			// 2/3 - Insert name
			Uri nameInsertUri = Uri.withAppendedPath(inserted, RawContacts.Data.CONTENT_DIRECTORY);
			cv.clear();
			cv.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
			cv.put(CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
			cr.insert(nameInsertUri, cv);

			// 3/3 - insert address per contact method type & content
			Uri postalInsertUri = Uri.withAppendedPath(inserted, RawContacts.Data.CONTENT_DIRECTORY);
			addContactAddressUntilAPI10(postalInsertUri, CommonDataKinds.StructuredPostal.TYPE_HOME,
					homeStreet, homeCity, homeZipCode, homeStateRegion, homeCountry);
			addContactAddressUntilAPI10(postalInsertUri, CommonDataKinds.StructuredPostal.TYPE_WORK,
					workStreet, workCity, workZipCode, workStateRegion, workCountry);
			addContactAddressUntilAPI10(postalInsertUri,
					CommonDataKinds.StructuredPostal.TYPE_OTHER, otherStreet, otherCity,
					otherZipCode, otherStateRegion, otherCountry);

			cv.clear();
			cv.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_IMMEDIATE);
			cv.putNull(RawContacts.SOURCE_ID);
			cr.update(inserted, cv, null, null);
			startEditContactIntentForResult(inserted);

			// parseId reads the last path segment, which is the raw contact id, not the aggregate
			// Contacts id that uiShowContact expects.
			long newContactId = ContentUris.parseId(inserted);
			return new OutArgs(newContactId);
		}
	}

	/**
	 * Opens the system contact view for an aggregate ContactsContract.Contacts id.
	 */
	public void uiShowContact(long contactId) {
	        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	        Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mContext.startActivity(intent);	
	}
	
	/**
	 * The picked contact returns to the iGO activity, to ContactPickerResultHandler.
	 */
	public void uiShowContacts() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		final Activity activity = Application.getIgoActivity();
		// When there is no host activity, nothing is started.
		if (activity != null) {
			activity.startActivityForResult(intent, ContactPickerResultHandler.REQUEST_CODE);
		} else {
			D2(logname, "startEditContactIntentForResult must not be called "
						+ "when iGO is in background ");
		}
	}

	/**
	 * Looks the column up by name, so it works with any projection. It returns "" when the column
	 * is missing or holds SQL NULL, e.g. a contact without a family name yields "".
	 */
	private String GetContactColumn(Cursor cur, String columnName) {
		String row;
		String ret = "";
		int columnIndex = cur.getColumnIndex(columnName);
		if (columnIndex >= 0) {
			row = cur.getString(columnIndex);
			if (row != null) {
				ret = row;
			}
		}
		return ret;
	}

	/**
	 * Appends one StructuredPostal row only when at least one of the five fields is non-empty; all
	 * must be non-null. Empty fields inside a kept row are stored as "".
	 */
	public void addContactAddressOverAPI10(ArrayList<ContentValues> contactContent,
			final int postalType, String street, String city, String postalCode, String stateRegion,
			String country) {
		if (street.length() > 0 || city.length() > 0 || postalCode.length() > 0
				|| stateRegion.length() > 0 || country.length() > 0) {
			ContentValues cv = new ContentValues();
			cv.put(Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.StructuredPostal.TYPE, postalType);
			cv.put(CommonDataKinds.StructuredPostal.STREET, street);
			cv.put(CommonDataKinds.StructuredPostal.REGION, stateRegion);
			cv.put(CommonDataKinds.StructuredPostal.POSTCODE, postalCode);
			cv.put(CommonDataKinds.StructuredPostal.CITY, city);
			cv.put(CommonDataKinds.StructuredPostal.COUNTRY, country);
			contactContent.add(cv);
		}
	}

	/**
	 * Applies the same non-empty filter as addContactAddressOverAPI10 but inserts at once through
	 * the resolver; insertUri must be a raw contact's data directory.
	 */
	public void addContactAddressUntilAPI10(Uri insertUri, final int postalType, String street,
			String city, String postalCode, String stateRegion, String country) {
		if (street.length() > 0 || city.length() > 0 || postalCode.length() > 0
				|| stateRegion.length() > 0 || country.length() > 0) {

			ContentValues cv = new ContentValues();
			cv.put(Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.StructuredPostal.TYPE, postalType);
			cv.put(CommonDataKinds.StructuredPostal.STREET, street);
			cv.put(CommonDataKinds.StructuredPostal.REGION, stateRegion);
			cv.put(CommonDataKinds.StructuredPostal.POSTCODE, postalCode);
			cv.put(CommonDataKinds.StructuredPostal.CITY, city);
			cv.put(CommonDataKinds.StructuredPostal.COUNTRY, country);
			mContext.getContentResolver().insert(insertUri, cv);
		}
	}

	/**
	 * Delete recently inserted contact and reset NULL status of recently inserted contact.
	 */
	public void deleteRecentlyInserted() {
		// Deletes through whichever Uri startEditContactIntentForResult stored, raw contact or
		// People row; clearing it afterwards makes a repeat call do nothing.
		if (mRecentlyInsertedContact != null) {
			mContext.getContentResolver().delete(mRecentlyInsertedContact, null, null);
			resetRecentlyInserted();
		}
	}
	/** 
	 * Reset recently inserted contact to null.
	 */
	public void resetRecentlyInserted() {
		mRecentlyInsertedContact = null;
	}
	
}
