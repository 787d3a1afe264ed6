/*
 * Records every LocationListener callback to a file in the format LocationListenerLogReader
 * replays. The constructor creates the file, writes headerVersion and then records the start time.
 * Each callback logs the event through LocationListenerLogger, writes a nanosecond offset from the
 * start, an event type from 0 to 3 and the event's fields, and flushes. Write errors inside
 * callbacks are logged and swallowed, so a failing file does not break the listener chain.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class LocationListenerLogWriter implements LocationListener {
	private static final String logname = "LocationListenerLogWriter";
	ObjectOutputStream out;
	/**
	 * Taken from System.nanoTime, so offsets are not affected by changes to the wall clock.
	 */
	long startTime;
	/**
	 * The reader compares against this exact string, so a change to the record format should come
	 * with a new value.
	 */
	public static final String headerVersion = "LocationListener log v1.0";

	public LocationListenerLogWriter (File fileToCreate) throws IOException {
		try {
			FileOutputStream fos = new FileOutputStream(fileToCreate);

			out = new ObjectOutputStream(fos);
			out.writeObject(headerVersion);
		} catch (IOException e) {
			Application.D1(logname, "error opening file: " + fileToCreate.getPath(), e);
			// The error is logged and rethrown, so the caller never gets a writer without an open
			// stream.
			throw e;
		}
		
		// Read after the header is written, so offsets count from the moment the file is ready.
		startTime = System.nanoTime();
		
	}
	@Override
	public void onLocationChanged(Location loc) {
		LocationListenerLogger.onLocationChanged(loc);
		try {
			writeTimestamp();
			// The field order here must match the reader's case 0 exactly.
			out.writeInt(0); // location changed
			out.writeObject(loc.getProvider());
			out.writeFloat(loc.getAccuracy());
			out.writeDouble(loc.getAltitude());
			out.writeFloat(loc.getBearing());
			writeBundle(out, loc.getExtras());
			out.writeDouble(loc.getLatitude());
			out.writeDouble(loc.getLongitude());
			out.writeFloat(loc.getSpeed());
			out.writeLong(loc.getTime());
			out.writeBoolean(loc.hasAccuracy());
			out.writeBoolean(loc.hasAltitude());
			out.writeBoolean(loc.hasBearing());
			out.writeBoolean(loc.hasSpeed());
			
			// Flushing after each record puts it in the file at once rather than leaving it in the
			// stream's buffer.
			out.flush();
		} catch(Exception e) {
			Application.D3(logname, "Error during location logging");
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		LocationListenerLogger.onProviderDisabled(provider);
		try {
			writeTimestamp();
			out.writeInt(1); // provider disabled
			out.writeObject(provider);
			out.flush();
		} catch(Exception e) {
			Application.D3(logname, "Error during location logging");
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		LocationListenerLogger.onProviderEnabled(provider);
		try {
			writeTimestamp();
			out.writeInt(2); // provider enabled
			out.writeObject(provider);
			out.flush();
		} catch (Exception e) {
			Application.D3(logname, "Error during location logging");
		}
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		LocationListenerLogger.onStatusChanged(provider, status, extras);
		try {
			writeTimestamp();
			out.writeInt(3); // status changed
			out.writeObject(provider);
			out.writeInt(status);
			writeBundle(out, extras);
			out.flush();
		} catch (Exception e) {
			Application.D3(logname, "Error during location logging");
		}
		
	}
	protected void writeTimestamp() throws IOException {
		
		// Example: an event 2.5 s after construction writes 2,500,000,000.
		out.writeLong(System.nanoTime() - startTime);	
	}
	/**
	 * The bundle's contents are ignored; the reader's readBundle sees a count of zero and reads no
	 * entries.
	 */
	protected void writeBundle(ObjectOutputStream stream,
			Bundle extras) throws IOException {
		// bundle contents are not stored, only an empty entry count
		stream.writeInt(0);
		
	}
}
