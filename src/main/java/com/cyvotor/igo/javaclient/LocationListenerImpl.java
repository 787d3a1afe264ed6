/*
 * Receives the device's location fixes, provider changes and satellite status and passes them on:
 * fixes to ServerRunner and ResumeHandler, GPS provider on/off to ServerRunner.wantGpsStatus,
 * satellites to Application.setSatellites as a flat int array. setLocationListener posts the
 * switch to ServerRunner's handler thread, where setLocationListenerBody registers or removes the
 * listeners under the class lock and keeps the listening flag. When [gps] replay_log names an
 * existing file, a LocationListenerLogPlayer feeds the GPS listener instead and nothing is
 * registered with the device; stopGpsLogPlayer ends it. With [gps] record_log set, each device
 * callback is also passed to a LocationListenerLogWriter.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogPlayer;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogWriter;

import java.io.File;

/**
 * The location twin of NmeaListenerImpl: the device's fixes, provider changes and satellites enter
 * here. With [gps] replay_log set, a recorded file is played into the listener instead of the
 * device; with [gps] record_log set, the device's calls are also written to that file.
 */
public final class LocationListenerImpl
{
	private static final String logname = "LocationListenerImpl";

	/**
	 * Written and read under the class lock; true from a successful registration or a started
	 * replay until removal or stopGpsLogPlayer.
	 */
	private static boolean listening = false;
	private static LocationListenerLogPlayer logPlayer = null;
	private static LocationListenerLogWriter logWriter = null;

	/** one listener a provider: a listener registered for a second provider leaves the first */
	private static final class DeviceListener implements LocationListener
	{
		public void onLocationChanged(Location location)
		{
			if (logWriter != null)
				logWriter.onLocationChanged(location);
			ServerRunner.onLocationChanged(location);
			ResumeHandler.INSTANCE.onLocationChanged(location);
		}

		public void onProviderDisabled(String provider)
		{
			if (logWriter != null)
				logWriter.onProviderDisabled(provider);
			// Only the GPS provider's changes reach ServerRunner; the network provider's are only
			// recorded.
			if (LocationManager.GPS_PROVIDER.equals(provider))
				ServerRunner.wantGpsStatus(ServerRunner.GPS_DENIED);
		}

		public void onProviderEnabled(String provider)
		{
			if (logWriter != null)
				logWriter.onProviderEnabled(provider);
			if (LocationManager.GPS_PROVIDER.equals(provider))
				ServerRunner.wantGpsStatus(ServerRunner.GPS_ENABLED);
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			if (logWriter != null)
				logWriter.onStatusChanged(provider, status, extras);
		}
	}

	private static final String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	/**
	 * Index i listens to providers[i], so listeners[0] is the GPS listener, which the replay also
	 * feeds.
	 */
	private static final LocationListener[] listeners = { new DeviceListener(), new DeviceListener() };

	private static final GnssStatus.Callback satelliteListener = new GnssStatus.Callback()
	{
		@Override
		public void onSatelliteStatusChanged(GnssStatus status)
		{
			// Each satellite takes SAT_DATA_COUNT ints with its fields at the SAT_* offsets, so
			// the second satellite (i = 1) starts at SAT_DATA_COUNT; float readings are truncated,
			// so 35.9 dB-Hz becomes 35.
			int[] sats = new int[status.getSatelliteCount() * Application.SAT_DATA_COUNT];
			for (int i = 0; i < status.getSatelliteCount(); i++)
			{
				int at = i * Application.SAT_DATA_COUNT;
				sats[at + Application.SAT_PRN] = status.getSvid(i);
				sats[at + Application.SAT_USED] = status.usedInFix(i) ? 1 : 0;
				sats[at + Application.SAT_SNR] = (int) status.getCn0DbHz(i);
				sats[at + Application.SAT_AZIMUTH] = (int) status.getAzimuthDegrees(i);
				sats[at + Application.SAT_ELEVATION] = (int) status.getElevationDegrees(i);
			}
			Application.setSatellites(sats);
		}

		@Override
		public void onStopped()
		{
			Application.clearSatellites();
		}
	};

	public static synchronized boolean isListening()
	{
		return listening;
	}

	/** true while the device's GPS provider is off */
	public static boolean isGpsDenied()
	{
		try
		{
			return !getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception e)
		{
			Application.D1(logname, "isGpsDenied: ", e);
			// Any failure to ask, such as a missing location service, counts as denied.
			return true;
		}
	}

	/** all add and remove calls run on ServerRunner's handler thread */
	public static void setLocationListener(final boolean gpslistenerwanted)
	{
		Application.D4(logname, "setLocationListener: " + gpslistenerwanted);
		ServerRunner.runOnHandlerThread(new Runnable()
		{
			public void run()
			{
				setLocationListenerBody(gpslistenerwanted);
			}
		});
	}

	public static synchronized void setLocationListenerBody(boolean wanted)
	{
		LocationManager locationManager = getLocationManager();
		// Wanting while already listening, or not wanting while not listening, changes nothing.
		if (wanted && !listening)
		{
			String replay = Config.getString("gps", "replay_log", "");
			if (replay.length() > 0 && new File(Config.translatePath(replay)).isFile())
			{
				Application.D3(logname, "replaying " + replay);
				logPlayer = new LocationListenerLogPlayer(listeners[0], new File(Config.translatePath(replay)), false);
				listening = true;
				return;
			}
			String record = Config.getString("gps", "record_log", "");
			try
			{
				// The writer is made once and kept across later off and on switches; failing to
				// make it is only logged, and the device listeners are still registered.
				if (record.length() > 0 && logWriter == null)
					logWriter = new LocationListenerLogWriter(new File(Config.translatePath(record)));
			}
			catch (Exception e)
			{
				Application.D4(logname, "setLocationListener: " + e.getMessage());
			}
			try
			{
				for (int i = 0; i < providers.length; i++)
				{
					// Providers the device lacks are skipped; 0 ms and 0 m ask for every update.
					if (locationManager.getAllProviders().contains(providers[i]))
						locationManager.requestLocationUpdates(providers[i], 0, 0, listeners[i]);
				}
				locationManager.registerGnssStatusCallback(satelliteListener);
				// Set only when every registration succeeded; an exception leaves listening false.
				listening = true;
				Application.D5(logname, "LocationListener: on");
			}
			catch (Exception e)
			{
				// such as SecurityException without the location permission
				Application.D4(logname, "setLocationListener: " + e.getMessage());
			}
		}
		else if (!wanted && listening)
		{
			Application.D5(logname, "LocationListener: remove");
			listening = false;
			// During a replay nothing was registered with the device, so only the flag is cleared;
			// the player keeps running until stopGpsLogPlayer.
			if (logPlayer == null)
			{
				for (LocationListener listener : listeners)
					locationManager.removeUpdates(listener);
				locationManager.unregisterGnssStatusCallback(satelliteListener);
			}
		}
	}

	/** ends a replay started by setLocationListenerBody */
	public static synchronized void stopGpsLogPlayer()
	{
		if (logPlayer != null)
		{
			logPlayer.StopPlayer();
			logPlayer = null;
			// Clearing the flag lets the next setLocationListenerBody(true) start again.
			listening = false;
		}
	}

	private static LocationManager getLocationManager()
	{
		return (LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
	}
}
