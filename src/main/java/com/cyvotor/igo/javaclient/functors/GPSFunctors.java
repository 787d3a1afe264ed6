/*
 * Offers AndroidGo two GPS calls, registered by name. One reports whether GPS may be used, based
 * on the denial flags of LocationListenerImpl and NmeaListenerImpl. The other opens the system
 * location settings screen from the stored Context.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.LocationListenerImpl;
import com.cyvotor.igo.javaclient.NmeaListenerImpl;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class GPSFunctors implements IFunctorCollection {
	final static String logname = "GPSFunctors";
	private final Context mContext;

	public GPSFunctors(Context context) {
		mContext = context;
	}

	private LocationManager mLocationMngr = null;

	/**
	 * Fetched from Application.anApplication on the first call and cached, so later calls reuse
	 * the same instance.
	 */
	private LocationManager getLocationManager() {
		if (mLocationMngr == null) {
			mLocationMngr = (LocationManager) Application.anApplication
					.getSystemService(Context.LOCATION_SERVICE);
		}
		return mLocationMngr;
	}

	/**
	 * Return the availability of gps provider to android-go.
	 * 
	 * @return false if both the location listener and the NMEA listener report
	 *         gps as denied, true otherwise.
	 */
	@SuppressWarnings("unused")
	public boolean isGpsProviderEnabled() {
		// && short-circuits, so NmeaListenerImpl.isGpsDenied() is called only when the location
		// listener already reports denial.
		boolean denied = LocationListenerImpl.isGpsDenied()
				&& NmeaListenerImpl.isGpsDenied();
		boolean result = true;
		if (denied)
			result = false;
		Application.D2(
				"GPSFunctors",
				String.format("isGpsProviderEnabled = %b",
						Boolean.valueOf(result)));
		return result;
	}

	/**
	 * Opens location settings dialog.
	 */
	@SuppressWarnings("unused")
	public void openLocationSettingsDialog() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// needed when mContext is no activity
		gpsOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(gpsOptionsIntent);
	}

	@Override
	public void registerFunctors() {
		AndroidGo androidGo = AndroidGo.getInstance();
		// The method is named by a string, not referenced, so the compiler does not check these
		// names. Renaming isGpsProviderEnabled or openLocationSettingsDialog means changing these
		// strings too.
		androidGo.registerFunctor("android.gps.is_gps_enabled", this,
				"isGpsProviderEnabled");
		androidGo.registerFunctor(
				"android.gps.open_location_settings_dialog", this,
				"openLocationSettingsDialog");
	}
}
