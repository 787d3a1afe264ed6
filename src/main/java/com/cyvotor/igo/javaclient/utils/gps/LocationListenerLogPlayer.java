/*
 * Replays a recorded location log into a LocationListener on a background thread, waiting between
 * records so they arrive with their recorded spacing. The constructor stores the file, listener
 * and repeat flag and starts the thread at once. Each pass opens the file through an
 * ObjectInputStream that accepts only String class descriptors and hands it to
 * LocationListenerLogReader, which checks the header and delivers one record per loop step.
 * StopPlayer and enable are called from other threads and act through volatile flags that the loop
 * reads.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.LocationListener;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class LocationListenerLogPlayer extends Thread {
	private static final String logname = "LocationListenerLogPlayer";
	/**
	 * Set by StopPlayer on another thread; volatile so the playback loop sees the change without
	 * locking.
	 */
	private volatile boolean doStop = false;
	/**
	 * When true, records are still read, so position and timing advance, but they are not
	 * delivered to the listener.
	 */
	private volatile boolean dropRecords = false;
	File sourceFile;
	boolean autoRepeat;
	android.location.LocationListener listener;
	
	public LocationListenerLogPlayer(LocationListener listener, File sourceFile, boolean repeat) { 
		super();
		try {
			this.sourceFile = sourceFile;
			this.autoRepeat = repeat;
			this.listener = listener;
			// The thread starts inside the constructor, so the three fields are assigned before
			// start is called.
			this.start();
		} catch (Exception e) {
			// Any exception while starting is rethrown unchecked, so construction never returns a
			// player that did not start.
			throw new Error(e);
		}
	}
	@Override
	public void run() {
			
			Application.D3(logname, "Starting log playback.");
			try {
				// a pass that played no record (a bad header or no records) ends the repeat
				boolean played;
				do {
					played = false;
					FileInputStream fis = new FileInputStream(sourceFile);
					ObjectInputStream ois = new ObjectInputStream(fis) {
						// log records only contain strings and primitive values
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							if (!String.class.getName().equals(desc.getName()))
								throw new InvalidClassException(desc.getName(), "Unexpected class in log file");
							return super.resolveClass(desc);
						}
						@Override
						protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("Unexpected proxy class in log file");
						}
					};
					LocationListenerLogReader reader = new LocationListenerLogReader(listener, ois);
					
					// An originalTime of zero marks the first record of a pass, which is played
					// without waiting.
					long originalTime = 0;
					long lastRealTime = 0;
					// A reader with a bad header reports EOF at once, so such a pass plays nothing
					// and also ends the repeat.
					while(!reader.isEOF() && !doStop) {
					
						// recorded timestamps are in nanoseconds, real time in milliseconds
						long newTimeRaw = reader.readNextTimestamp();
						long newRealTime = SystemClock.elapsedRealtime();
						// Example: records 1,500,000,000 ns apart give 1500 ms; if 400 ms of real
						// time have passed since the last record, timeToSleep is 1100.
						long originalDiffTime = (newTimeRaw - originalTime)/1000000;
						long realDiffTime = newRealTime - lastRealTime;
						long timeToSleep;
						
						if(originalTime == 0) {
							timeToSleep = 0;
						} else {
							timeToSleep = originalDiffTime - realDiffTime;
						}
						if (timeToSleep > 0)
						{
							// Keep the playback clock aligned with the recorded timing
							newRealTime = lastRealTime + originalDiffTime;
						} else {
							// Playback is already behind, so the record plays at once and the
							// actual current time becomes the reference.
							timeToSleep = 0;
						}
						
						if(timeToSleep > 2000)
							Application.D3(logname, "Waiting before next command " + timeToSleep  + " ms");
						
						// An interrupt from StopPlayer throws InterruptedException here; the outer
						// catch then ends playback, repeats included.
						Thread.sleep(timeToSleep);
						reader.readNextRecord(dropRecords);
						lastRealTime = newRealTime;
						originalTime = newTimeRaw;
						played = true;
					}
					ois.close();
					
				} while (autoRepeat && !doStop && played);
			} catch (Exception e) {
				// Any failure, such as a missing file or a truncated record, ends the whole
				// playback rather than one pass.
				Application.D3(logname, "Exception during log playback:" + e);
			}
		
		Application.D3(logname, "Log playback finished.");
		
	}
	public void StopPlayer()
	{
		doStop = true;
		// The interrupt wakes a sleep that may last seconds, so stopping does not wait for the
		// next record.
		this.interrupt();
	}
	public void enable(boolean b) {
		// enable(false) makes later records be read and dropped; enable(true) resumes delivery.
		dropRecords = ! b;
	}

}
