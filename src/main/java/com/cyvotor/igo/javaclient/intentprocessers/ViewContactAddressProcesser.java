/*
 * Opens a contact's postal address from the contacts provider on the map. matchesIntent requires a
 * VIEW action on a content URI of the com.android.contacts host with the postal-address MIME type.
 * processIntent then reads that address row and looks up a coordinate row stored for the same raw
 * contact. If one exists the map jumps straight to it; otherwise the structured and formatted
 * address go to the address search.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import com.cyvotor.igo.contactshelper.ContactsHelper;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

public class ViewContactAddressProcesser implements IIntentProcesser {

	/**
	 * Used only for its ContentResolver, both to resolve the MIME type and to query contact data.
	 */
	private Context mContext;

	private static final String logname="ViewContactAddressProcesser";
	
	
	public ViewContactAddressProcesser(Context c) {
		mContext = c;
	}

	@Override
	public boolean matchesIntent(Intent i) {
		Uri data = i.getData();
		String type=null;
		// The intent's own type wins, and otherwise the provider is asked. Any exception here
		// leaves type null, so the intent does not match.
		try {
			if ( i.getType() != null ) {
				type = i.getType();
			} else {
				type = mContext.getContentResolver().getType(data);
			}
		}
		catch (Exception e ) { }
		
		if ( 	"android.intent.action.VIEW".equals(i.getAction()) && 
				"content".equals(i.getScheme()) && 
				data!=null && 
				"com.android.contacts".equals(data.getHost()) && 
				type !=null && "vnd.android.cursor.item/postal-address_v2".equals(type) ) {
			return true;
		}
		return false;
	}

	@Override
	public boolean processIntent(Intent i) {
		
		boolean processed=false;
		
		if( matchesIntent(i) ) {
			ContentResolver resolver = mContext.getContentResolver();
			
			Cursor c = resolver.query(i.getData(), null, null, null, null);
			
			int countryIndex = c.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY);
			int stateIndex = c.getColumnIndex(CommonDataKinds.StructuredPostal.REGION);
			int cityIndex = c.getColumnIndex(CommonDataKinds.StructuredPostal.CITY);
			int streetIndex = c.getColumnIndex(CommonDataKinds.StructuredPostal.STREET);
			int zipIndex = c.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE);
			int fullAddrIndex = c.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
			int rawContactIdIndex = c.getColumnIndex("raw_contact_id");
			
			// The result is true only when the data URI returns at least one row; with no row
			// nothing is jumped to.
			processed = c.moveToFirst();
			if ( processed ) {
				// First we will attempt to find the corresponding GCOOR entry
				
				
				StructuredAddress ad = new StructuredAddress( c.isNull(countryIndex) ? "" : c.getString(countryIndex), c.isNull(stateIndex) ? "" : c.getString(stateIndex), c.isNull(cityIndex) ? "" : c.getString(cityIndex),
				              c.isNull(streetIndex) ? "" : c.getString(streetIndex), c.isNull(zipIndex) ? "" : c.getString(zipIndex) );
				// Null columns become empty strings, so the address fields and the formatted text
				// are never null. Newlines are flattened next so the search gets a single line.
				String formattedAddr = c.isNull(fullAddrIndex) ? "" : c.getString(fullAddrIndex) ;
				formattedAddr = formattedAddr.replaceAll("\n", " ");
				
				Application.D3( logname, String.format("Country = '%s', state = '%s', city = '%s', street = '%s', zip = '%s'. Full addr.: '%s'",ad.country,ad.state,ad.city,ad.street,ad.zip,formattedAddr) );
				
				
				int rawContactId = c.getInt(rawContactIdIndex);
				
				// Builds the data directory URI of the raw contact, listing all its data rows,
				// which the query then filters by MIME type.
				Uri gcoorSearch = Uri.withAppendedPath( ContentUris.withAppendedId(ContactsHelper.RawContacts.CONTENT_URI, rawContactId ), 
						"data");
				
				Application.D3( logname, "GCOOR serach Uri: "+gcoorSearch);
				
				Cursor gcoorCursor = resolver.query(gcoorSearch, null, String.format("%s = '%s'","mimetype","vnd.android.cursor.item/motonav_gcoor"), null, null);
				if ( gcoorCursor.moveToFirst() ) {
					String latStr = gcoorCursor.getString(gcoorCursor.getColumnIndex("data1"));
					String lonStr = gcoorCursor.getString(gcoorCursor.getColumnIndex("data2"));
					Application.D3( logname, "GCOOR found: "+latStr+" "+lonStr+" !!!");
					// The coordinate row keeps latitude in data1 and longitude in data2 as text. A
					// non-numeric value throws NumberFormatException out of processIntent, since
					// nothing here catches it.
					double lat = Double.parseDouble(latStr);
					double lon = Double.parseDouble(lonStr);
					
					AddressResolver.getResolver().jumpToPosition(new GCoor(lat,lon));
				} else {
					Application.D3( logname, "GCOOR NOT found");
					AddressResolver.getResolver().jumpToAddressSelective(ad, formattedAddr);
				}
				
				
				gcoorCursor.close();
			}
			c.close();
		}
		return processed;
	}

}
