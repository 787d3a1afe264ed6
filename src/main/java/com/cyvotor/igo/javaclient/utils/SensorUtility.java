/*
 * Registers accelerometer and magnetic-field listeners with the system SensorManager and removes
 * them again; both listeners only log each reading at debug level 5. The two registered flags make
 * startSensors safe to call repeatedly: a listener is added only if it is not already registered.
 * stopSensors unregisters only what was registered and drops the manager reference, so the next
 * start fetches it again. Both methods are synchronized on the instance, so a start and a stop
 * from different threads cannot interleave.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cyvotor.igo.javaclient.Application;

/** 
 * Process data from sensors (ONLY Accelerometer and compass, for now)
 * */
public class SensorUtility {

	private final static String logname = "SensorUtility";

	private SensorManager sensorManager = null;
	private boolean accelerometerListener_registered = false;
	private SensorEventListener accelerometerListener = null;
	private boolean compassListener_registered = false;
	private SensorEventListener compassListener = null;

	public SensorUtility () {}
	
	/* registers the listeners for accelerometer and compass */
	public synchronized void startSensors() {
		Application.D5(logname,"startSensors");
		// Fetched lazily here because stopSensors sets it back to null.
		if(sensorManager == null) {
			sensorManager = (SensorManager) Application.anApplication.getSystemService(Context.SENSOR_SERVICE);
		}
		if(sensorManager != null) {
			if(!accelerometerListener_registered) {
				if(accelerometerListener == null) {
					accelerometerListener = new AccelerometerListener();
				}
	
				Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

					// A device may lack this sensor; the flag then stays false, so a later
					// startSensors call tries again.
					if(accelerometerSensor != null){
						sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
						accelerometerListener_registered = true;
				}
			}
	
			if(!compassListener_registered) {
				if(compassListener == null) {
					compassListener = new CompassListener();
				}
	
				Sensor compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	
				if(compassSensor != null){
					sensorManager.registerListener(compassListener, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);
					compassListener_registered = true;
				}
			}
		} else {
			Application.D3(logname,"startSensors: no SENSOR_SERVICE");
		}
	}

	/* unregisters the listeners and releases the sensor manager */
	public synchronized void stopSensors() {
		Application.D5(logname,"stopSensors");
		if(accelerometerListener_registered) {
			// The flag is cleared before unregistering so that it reads false even if the call
			// below throws.
			accelerometerListener_registered = false; // do first
			sensorManager.unregisterListener(accelerometerListener);
		}
		
		if(compassListener_registered) {
			compassListener_registered = false; // do first
			sensorManager.unregisterListener(compassListener);
		}

		// Released so the next startSensors asks the system service for a fresh manager.
		sensorManager = null;
	}

	final class CompassListener implements SensorEventListener {
		static final String logname = "SensorUtility.CompassListener";
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Application.D5(logname, "onAccuracyChanged: sensor(" + sensor + ") accuracy (" + accuracy + ")");
		}
	
		public void onSensorChanged(SensorEvent se) {
			// values[0], values[1] and values[2] are the three axes of the reading.
			Application.D5(logname, "onSensorChanged: X: " + se.values[0] + " Y: " + se.values[1] + " Z: " + se.values[2]);
		}
	}

	final class AccelerometerListener implements SensorEventListener {
		static final String logname = "SensorUtility.AccelerometerListener";
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Application.D5(logname, "onAccuracyChanged: sensor(" + sensor + ") accuracy (" + accuracy + ")");
		}
	
		public void onSensorChanged(SensorEvent se) {
			Application.D5(logname, "onSensorChanged: X: " + se.values[0] + " Y: " + se.values[1] + " Z: " + se.values[2]);
		}
	}
}
