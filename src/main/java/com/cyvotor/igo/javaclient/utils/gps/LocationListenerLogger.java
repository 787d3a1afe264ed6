/*
 * Writes debug lines for location-listener callbacks; both the writer and the reader call it for
 * each event they record or replay. Provider and status changes are logged through Application.D4,
 * with status extras rendered as text by logBundle, while location updates produce no output.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;

public class LocationListenerLogger {
	private static final String logname = "LocationListenerLogger";
	static public void onLocationChanged(Location loc) {
		// location updates are not logged
	}
	static public void onProviderDisabled(String provider) {
		Application.D4(logname, "LocationListener::onProviderDisabled(Provider = '" + provider + "'");
	}
	static public void onProviderEnabled(String provider) {
		Application.D4(logname, "LocationListener::onProviderEnabled(Provider = '" + provider + "'");
	}
	static protected String logBundle(Bundle extras) {
		if ( extras == null )
			return " Bundle is null";
		
		// The capacity of 1000 is only an initial size; the builder grows if the entries need
		// more.
		StringBuilder b = new StringBuilder(1000);
    	b.append(" Bundle = [");
    	// true once an entry is written, so commas go only between entries
    	boolean written = false;
    	for (String key : extras.keySet()) 
    	{
    		if (written) b.append(",");
    		// Example: keys a and b holding 1 and 2 give " Bundle = ['a' => 1,'b' => 2]", in
    		// keySet iteration order.
    		b.append("'"+key + "' => " + extras.getSerializable(key) );
    		written = true;
    	}
    	b.append("]");
    	return b.toString();
	}
	static public void onStatusChanged(String provider, int status, Bundle extras) {
		Application.D4(logname, "LocationListener::onStatusChanged: Provider = " + provider + " Status = "+ status + logBundle(extras));
	}
}
