/*
 * Robolectric tests of the location path into the engine. Fixes are simulated on the
 * LocationManager shadow, and the test checks the GpsDataUpdate, GpsConnect, GpsSatellitesUpdate,
 * GpsNmeaUpdate and GpsDenied calls that the engine receives. Settings are written before a
 * restart of the engine, through startListening, so they take effect on that start. Other tests
 * cover the GPS functors, recording and replaying a GPS log through LocationListenerLogWriter and
 * the log player, and sensor listeners that follow the activity's pause and resume.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.LocationListenerImpl;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.NmeaListenerImpl;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** J16 fixes to the engine, J17 GPS functors, J18 GPS log, J19 sensors */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
	@After
	public void tearDown() {
		// Cleanup after every test is left to EngineHost.tearDown.
		EngineHost.tearDown();
	}

	private static LocationManager locationManager() {
		return (LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Builds a fix with bearing 90 and accuracy 5; the expected engine text below depends on those
	 * two values.
	 */
	private static Location fix(String provider, double lat, double lon, float speed, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speed);
		location.setBearing(90);
		location.setAccuracy(5);
		location.setTime(time);
		return location;
	}

	/** a fix from the device, a second after the last one */
	private static void deviceFix(Location location) {
		// The shadow clock is advanced first, so each simulated fix comes at a later system time
		// than the one before it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		shadowOf(locationManager()).simulateLocation(location);
	}

	/** the engine started with the given settings, and the location listener on */
	private static ActivityController<MainActivity> startListening(String settings) {
		EngineHost.startEngine();
		// The first start and stop leaves a stopped engine, so the settings written next take
		// effect on the second start.
		EngineHost.stopEngine();
		LocationListenerImpl.setLocationListenerBody(false);
		EngineHost.settings(settings);
		// The log is cleared so that later scans see only lines from this start.
		ShadowLog.clear();
		ActivityController<MainActivity> controller = EngineHost.startEngine();
		// Returns only once the location listener is registered, so the next simulated fix is not
		// lost.
		EngineHost.waitFor("listening", LocationListenerImpl::isListening);
		return controller;
	}

	@Test
	public void fixesSatellitesAndNmeaReachTheEngine() {
		startListening("[gps]\naccuracy_workaround = 1\n");
		long now = System.currentTimeMillis();
		deviceFix(fix(LocationManager.NETWORK_PROVIDER, 47.1, 19.1, 5, now));
		// The network fix has speed 5 and accuracy 5, but the engine receives a speed of 0 and an
		// accuracy of 60.0, because accuracy_workaround is set.
		String network = EngineHost.waitForEngineCall("GpsDataUpdate 47.100000 19.100000");
		// speed zeroed, accuracy raised above the threshold
		assertTrue(network, network.contains(" 0 " + dateOf(now)));
		assertTrue(network, network.contains(" 60.0 "));
		// The first fix also makes the Java side report the connection.
		EngineHost.waitForEngineCall("GpsConnect 1");

		deviceFix(fix(LocationManager.GPS_PROVIDER, 47.5, 19.05, 10, now));
		String moving = EngineHost.waitForEngineCall("GpsDataUpdate 47.500000 19.050000");
		// 10 m/s is 36 km/h; position, precision, speed and heading changed
		assertTrue(moving, moving.contains(" 90 36 " + dateOf(now)));
		assertTrue(moving, moving.endsWith(" 99"));
		deviceFix(fix(LocationManager.GPS_PROVIDER, 47.6, 19.05, 0.2f, 1000000L));
		String slow = EngineHost.waitForEngineCall("GpsDataUpdate 47.600000 19.050000");
		// no heading below 0.3 m/s, and a 1970 fix time replaced by the current date
		assertTrue(slow, slow.endsWith(" 35"));
		// The replacement date is today's date in GMT, taken when the assertion runs.
		assertTrue(slow, slow.contains(dateOf(System.currentTimeMillis())));

		GnssStatus status = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 35, 45, 180, true, true, true, false, 0, false, 0).build();
		shadowOf(locationManager()).simulateGnssStatus(status);
		// Satellite 12's signal 35, azimuth 180 and elevation 45 appear in that order, with
		// azimuth before the elevation that the builder took first.
		EngineHost.waitForEngineCall("GpsSatellitesUpdate 5: 12 1 35 180 45");

		// an NMEA GGA sentence reaches the engine and its HDOP 1.2 sets the accuracy: 50 * 1.2 / 6
		String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,1.2,545.4,M,46.9,M,,*4D";
		new NmeaListenerImpl().onNmeaReceived(now, gga);
		// The sentence is passed on with its timestamp, unchanged.
		EngineHost.waitForEngineCall("GpsNmeaUpdate " + now + " " + gga);
		// one with an empty fix field is passed on as it is
		String noFix = "$GPGGA,123520,4807.038,N,01131.000,E,,08,1.2,545.4,M,46.9,M,,*4D";
		new NmeaListenerImpl().onNmeaReceived(now + 1, noFix);
		EngineHost.waitForEngineCall("GpsNmeaUpdate " + (now + 1) + " " + noFix);
		Location noAccuracy = fix(LocationManager.GPS_PROVIDER, 47.7, 19.05, 10, now);
		noAccuracy.removeAccuracy();
		deviceFix(noAccuracy);
		// A fix with no accuracy of its own gets the 10.0 derived from the last GGA HDOP (50 * 1.2
		// / 6).
		assertTrue(EngineHost.waitForEngineCall("GpsDataUpdate 47.700000").contains(" 10.0 "));

		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Turning the GPS provider off is reported to the engine as GpsDenied.
		EngineHost.waitForEngineCall("GpsDenied");
	}

	/**
	 * Formats a time as a GMT calendar date; Calendar.MONTH starts at 0, so +1 turns January's 0
	 * into "01".
	 */
	private static String dateOf(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(time);
		return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void defaultLocationReachesTheEngine() {
		EngineHost.startEngine();
		EngineHost.stopEngine();
		EngineHost.settings("[gps]\nuse_default_location = 1\ndefault_latitude = 46.25\ndefault_longitude = 20.15\n");
		EngineHost.startEngine();
		// The configured default position is sent to the engine on start, without any device fix.
		EngineHost.waitForEngineCall("GpsDataUpdate 46.250000 20.150000 100 0 0");
	}

	@Test
	public void gpsFunctorsAnswerAndOpenTheSettings() {
		startListening("[gps]\n");
		// The functor follows the provider's enabled state both ways.
		assertEquals(true, EngineHost.call("android.gps.is_gps_enabled")[0]);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(false, EngineHost.call("android.gps.is_gps_enabled")[0]);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		EngineHost.call("android.gps.open_location_settings_dialog");
		Intent settings = shadowOf(Application.anApplication).getNextStartedActivity();
		// Opening the settings dialog starts the system's location-source settings screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}

	@Test
	public void gpsLogRecordsAndReplays() throws Exception {
		File log = new File(Config.serverFolder + "gps.log");
		// a log that can't be written leaves the fixes unrecorded
		startListening("[gps]\nrecord_log = \"no/such/folder/trip.log\"\n");
		deviceFix(fix(LocationManager.GPS_PROVIDER, 45.4, 18.5, 3, System.currentTimeMillis()));
		EngineHost.waitForEngineCall("GpsDataUpdate 45.400000 18.500000");

		startListening("[gps]\nrecord_log = \"gps.log\"\n");
		deviceFix(fix(LocationManager.GPS_PROVIDER, 45.5, 18.5, 3, System.currentTimeMillis()));
		EngineHost.waitForEngineCall("GpsDataUpdate 45.500000 18.500000");
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		EngineHost.waitForEngineCall("GpsDenied");
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// After one fix and the disable event, the recorded log must be longer than 100 bytes.
		assertTrue(log.length() > 100);

		startListening("[gps]\nreplay_log = \"gps.log\"\n");
		// Replay sends the recorded fix to the engine again, with no device fix simulated.
		EngineHost.waitForEngineCall("GpsDataUpdate 45.500000 18.500000");
		LocationListenerImpl.stopGpsLogPlayer();
		// Stopping the player also leaves the listener not listening.
		assertFalse(LocationListenerImpl.isListening());

		// a log cut off inside its last record ends its playback at the cut
		File cut = new File(Config.serverFolder + "cut.log");
		LocationListenerLogWriter writer = new LocationListenerLogWriter(cut);
		writer.onProviderEnabled(LocationManager.GPS_PROVIDER);
		// Two identical records are written so that cutting 3 bytes damages only the second one.
		writer.onProviderEnabled(LocationManager.GPS_PROVIDER);
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cut.toPath()), (int) cut.length() - 3));
		startListening("[gps]\nreplay_log = \"cut.log\"\n");
		// The wait needs the playback exception that is not an interruption, so the stop in the
		// previous replay does not satisfy it.
		EngineHost.waitFor("playback ended", () -> ShadowLog.getLogs().stream().anyMatch(
				l -> l.msg.contains("Exception during log playback") && !l.msg.contains("Interrupted")));
		LocationListenerImpl.stopGpsLogPlayer();
	}

	@Test
	public void sensorsRunInTheForegroundAndTheirReadingsAreLogged() {
		SensorManager sensors = (SensorManager) Application.anApplication.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		shadowSensors.addSensor(accelerometer);
		ActivityController<MainActivity> controller = startListening("[gps]\nsensors_on = 1\n[debug]\nlogcat_level = 5\n");
		// Pausing the activity suspends the engine and unregisters every sensor listener.
		controller.pause();
		EngineHost.waitForEngineCall("Suspend");
		assertTrue(shadowSensors.getListeners().isEmpty());
		controller.resume();
		// The listener comes back only after resume, and only because sensors_on is set.
		EngineHost.waitFor("sensor listener", () -> !shadowSensors.getListeners().isEmpty());
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 9.81f }).build());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("iGO"))
			logged |= item.msg.contains("onSensorChanged: X: 1.0 Y: 2.0 Z: 9.81");
		assertTrue(logged);
		// The engine keeps running through the pause and resume.
		assertTrue(ServerRunner.isEngineRunning());
	}
}
