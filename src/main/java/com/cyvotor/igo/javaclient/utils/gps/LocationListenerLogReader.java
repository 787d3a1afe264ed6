/*
 * Decodes the record stream written by LocationListenerLogWriter and sends each record to
 * LocationListenerLogger and to the wrapped listener. The constructor reads the header string; a
 * mismatch or read failure marks the reader invalid, after which isEOF reports true and reads do
 * nothing. Each record is a long timestamp, an int event type and that event's fields, so callers
 * must call readNextTimestamp and readNextRecord in turn.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;

import java.io.IOException;
import java.io.ObjectInputStream;

public class LocationListenerLogReader {
	private static final String logname = "LocationListenerLogReader";
	ObjectInputStream in;
	LocationListener listener;
	/**
	 * Only ever set to false, and only by the constructor; it stays false for the rest of the
	 * reader's life.
	 */
	boolean isValid = true;
	
	public LocationListenerLogReader (LocationListener wrappedListener, ObjectInputStream stream) {
		
		listener = wrappedListener;
		in = stream;
		try {
			String versionString = (String)in.readObject();
			if (! LocationListenerLogWriter.headerVersion.equals(versionString))
				isValid = false;	
		} catch(Exception e) {
			isValid = false;
		}
		if (isValid == false)
			Application.D2(logname,"Bad log file version!");
	}
	
	public boolean isEOF() {
		boolean ret = true;
		try {
			// EOF is reported when the header was bad, when available() returns zero, or when
			// available() throws.
			if ( isValid &&	 in.available() != 0 )
				ret = false;	
		} catch (Exception e){}
		
		return ret;
	}
	/**
	 * @return timestamp of the next record in nanoseconds since logging started, or -1 if the log is invalid
	 */
	public long readNextTimestamp() {
		long result;
		if (!isValid) 
			return  -1;
		try {
			result = in.readLong();
		} catch (Exception e) {throw new IllegalStateException(e);}
		
		return result;
	}
	public void readNextRecord(boolean drop) {
		if (!isValid) return;
		try {
			
			int eventType = in.readInt();
			
			// An event type outside 0 to 3 matches no case and reads no further fields.
			switch (eventType) {
			case 0: { // location changed
				// The fields are read in exactly the order the writer's onLocationChanged writes
				// them; any change must be made on both sides.
				Location loc = new Location((String)in.readObject());
				loc.setAccuracy(in.readFloat());
				loc.setAltitude(in.readDouble());
				loc.setBearing(in.readFloat());
				loc.setExtras(readBundle());
				loc.setLatitude(in.readDouble());
				loc.setLongitude(in.readDouble());
				loc.setSpeed(in.readFloat());
				loc.setTime(in.readLong());
				// The four booleans are the recorded has-flags; false clears the value set above.
				if(!in.readBoolean()) loc.removeAccuracy();
				if(!in.readBoolean()) loc.removeAltitude();
				if(!in.readBoolean()) loc.removeBearing();
				if(!in.readBoolean()) loc.removeSpeed();
				if (! drop) {
					LocationListenerLogger.onLocationChanged(loc);
					listener.onLocationChanged(loc);
				}
				break;
			} case 1: { // provider disabled
				String provider = (String) in.readObject();
				if (! drop) {
					LocationListenerLogger.onProviderDisabled(provider);
					listener.onProviderDisabled(provider);
				}
				break;
			} case 2: { // provider enabled
				String provider = (String) in.readObject();
				if (! drop) {
					LocationListenerLogger.onProviderEnabled(provider);
					listener.onProviderEnabled(provider);
				}
				break;
			} case 3: { // status changed
				String provider = (String) in.readObject();
				int status = in.readInt();
				Bundle extras = readBundle();
				if (! drop) {
					LocationListenerLogger.onStatusChanged(provider, status, extras);
					listener.onStatusChanged(provider, status, extras);
				}
				break;
			}
			}
		} catch (Exception e) {
			// Any read failure, including a record cut short, reaches the caller as an
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
	public Bundle readBundle() throws IOException, ClassNotFoundException {
		Bundle b = new Bundle();
		// The count is followed by that many name and value objects; files from
		// LocationListenerLogWriter always hold zero, so the loop does not run for them.
		int size = in.readInt();
		// entries are read but not restored into the bundle
		while (size-- > 0) {
			String name = (String) in.readObject();
			Object value = in.readObject();
		}
		return b;
	}
}
