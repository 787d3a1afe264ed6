/*
 * Handles http and https links whose host is exactly maps.google.com. The q, near and ll
 * parameters are first tried as coordinates after their parenthesized labels are stripped. Failing
 * that, daddr, saddr, mrad or q is used as address text, which is resolved to a position if
 * possible or else passed to the address search.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleMapsAddressProcesser implements IIntentProcesser {
	@Override
	public boolean matchesIntent(Intent i) {
		if ( ("http".equals(i.getScheme()) || "https".equals(i.getScheme())) && i.getData()!=null) {
			
			Uri uri = i.getData();
			String host = uri.getHost();
			
			if ( "maps.google.com".equals(host)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean processIntent(Intent i) {
		if ( matchesIntent(i) ) {
			Uri u = i.getData();
			String query = u.getQueryParameter("q");
			if ( query==null ) {
				query = u.getQueryParameter("near");
			}
			if ( query==null ) {
				query = u.getQueryParameter("ll");
			}
			// A null query passes through getPositionFromGoogleQuery and returns null, so parsing
			// moves on to the address parameters.
			GCoor pos = getPositionFromGoogleQuery(query);
			if ( pos != null ) {
				AddressResolver.getResolver().jumpToPosition(pos);
				return true;
			}
			String param = u.getQueryParameter("daddr");
			if ( param==null) {
				param = u.getQueryParameter("saddr");
			}
			if ( param==null) {
				param = u.getQueryParameter("mrad");
			}
			if ( param==null) {
				param=u.getQueryParameter("q");
			}
			if ( param!=null) {
				// Example: "Main+Street+5" becomes "Main Street 5" before the lookup.
				param=param.replace('+',' ');
				pos = GPSUtils.getPositionFromAddress(param);
				if ( pos==null ) {
					AddressResolver.getResolver().jumpToAddressSelective(null,param);
				} else {
					AddressResolver.getResolver().jumpToPosition(pos);
				}
				return true;
			}
		}
		return false;
	}

	private GCoor getPositionFromGoogleQuery(String query) {
		String cleaned = query;
		if ( query!=null ) {
			// Remove all parenthesized elements
			Pattern myPattern = Pattern.compile("[(][^()]*[)]"); 
			Matcher m = myPattern.matcher(cleaned);
			// TODO: change this to a a single regular expression instead of a loop
			while ( m.find() ) {
				cleaned = m.replaceAll("");
				m = myPattern.matcher(cleaned);
			}
		}
		
		return (cleaned==null ? null : GPSUtils.parseGoogleCoordsFromString(cleaned));
	}
}
