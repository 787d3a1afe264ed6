/*
 * Turns a geo: URI intent into a map jump through the AddressResolver singleton. processIntent
 * checks the scheme, treats a bare geo:0,0 as handled with nothing to do, and otherwise hands the
 * URI to processGeoIntent, which tries coordinates first and falls back to address text. Every
 * path returns true once a jump is requested, and exceptions are logged and give false.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoIntentProcesser implements IIntentProcesser {

	private static final String logname="GeoIntentProcesser";
	
	@Override
	public boolean matchesIntent(Intent intent) {
		return "geo".equals(intent.getScheme());
	}

	@Override
	public boolean processIntent(Intent i) {
		if ( matchesIntent(i) ) {
			Uri data = i.getData();
			if ( data != null ) {
				String specificPart = data.getSchemeSpecificPart();
				Application.D2( logname, "Geo intent Specific part: "+specificPart);
				if ("0,0".equals(specificPart)) { 
					return true; // geo:0,0 without a query carries no location
				}
				return processGeoIntent(i.getData());
			}
		}
		return false;
	}
	
	private boolean processGeoIntent(Uri location) {
		try {
			// Tries parsing geo intent in the form of: geo:{lat},{long}, geo:0,0?q={lat},{long}(Label)
			
			String s = location.getPath();
			// getPath yields null for an opaque URI such as geo:47.5,19.0, so such URIs go to the
			// scheme-specific branch below.
			if ( s != null ) {
				GCoor pos = GPSUtils.parseGCoorFromString(s);
				if ( pos!=null ) {
					AddressResolver.getResolver().jumpToPosition(pos);
					return true;
				}
			}
			// A path that does not parse as coordinates is searched as address text.
			if ( s!= null ) {
				Application.D4( logname, "GEO:"+s);
				AddressResolver.getResolver().jumpToAddressSelective(null,s);
				return true;
			} else {
				String q=null;
				try { q = location.getSchemeSpecificPart(); } catch(Exception e ) { Application.D2( logname, "getting parameter q", e); e.printStackTrace(); };
				if ( q!=null ) {
					Application.D4( logname, "geo:"+q);
					
					// Example: "0,0?q=12 Main St" leaves q as "12 Main St", which then goes to the
					// address lookup below.
					Matcher m0 = Pattern.compile("0,0\\?q=(.*)").matcher(q);
					if ( m0.matches() ) {
						q = m0.group(1);
					} else {
						// Example: "47.5,19.04?z=12" gives the groups "47.5" and "19.04", and the
						// optional zoom suffix is ignored.
						Matcher m1 = Pattern.compile("([0-9.\\-+]+),([0-9.\\-+]+)(\\?z=.*)?").matcher(q);
						if ( m1.matches() ) {
							GCoor pos = GCoor.createFromString(m1.group(1), m1.group(2));
							if ( pos.isValid() ) {
								AddressResolver.getResolver().jumpToPosition(pos);
							}
							// Coordinates that fail validation give false with no jump, whereas
							// address text is always accepted.
							return pos.isValid();
						}
					}
					
					GCoor pos = GPSUtils.getPositionFromAddress(q);
					if ( pos!=null ) {
						AddressResolver.getResolver().jumpToPosition(pos);
					} else {
						AddressResolver.getResolver().jumpToAddressSelective(null, q);
					}
					
					return true;
				} else {
					Application.D2( logname, "processGeoIntent: not recognised: "+location);
					return false;
				}
			}
		}
		catch ( Exception e ) {
			Application.D2( logname, "processGeoIntent: encountered an exception", e);
		}
		return false;
	}
}
