/*
 * Registers and removes GPS listeners on the LocationManager when NMEA location is switched on in
 * Config, and forwards NMEA sentences and GPS start and stop events to ServerRunner.
 * setNmeaListener posts the work to ServerRunner's handler thread, where setNmeaListenerBody
 * lazily creates one shared listener pair and records in a static flag whether both registrations
 * succeeded. A plain GPS LocationListener is also requested unless LocationListenerImpl is already
 * listening, and it passes fixes to ResumeHandler. isGpsDenied and p_gps_enabled combine the
 * Config switch with the provider's enabled state.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.gps.GpsHacks;

public final class NmeaListenerImpl implements GpsStatus.NmeaListener, 	GpsStatus.Listener
{
    private static final String logname = "NmeaListenerImpl";

    /**
     * True only when both addGpsStatusListener and addNmeaListener returned true; read by
     * isListening and cleared on removal.
     */
    private static boolean nmeaListener_registered = false;
    private static NmeaListenerImpl nmeaListener = null;
    private static LocationListener locationListener = null;

    public static boolean
    	isListening()
    {	
    	// Reports listening whenever NMEA location is off in Config, so callers treat the disabled
    	// mode as satisfied.
    	return !Config.location_nmea || nmeaListener_registered;
    }
    
    public void 
    	onNmeaReceived(long timeStamp, String nmea)
    {
    	Application.D5(logname,  "NMEA: "+nmea);
        // The accuracy override is applied before the sentence reaches ServerRunner.
        if (Config.accuracy_workaround)
        { 
        	// Use NMEA to set accuracy estimate:
        	GpsHacks.ovrAccuracyNmea(nmea);
        }
    	ServerRunner.onNmeaReceived(timeStamp, nmea);
    }//onNmeaReceived
 
    public void 
    	onGpsStatusChanged(int event)
    {
    	// Only start and stop events change the wanted GPS status; first-fix and satellite-status
    	// events are ignored.
    	switch (event)
    	{
    	case GpsStatus.GPS_EVENT_STARTED:
    		ServerRunner.wantGpsStatus(ServerRunner.GPS_ENABLED);
            break;
    	case GpsStatus.GPS_EVENT_STOPPED:
    		ServerRunner.wantGpsStatus(ServerRunner.GPS_DENIED);
            break;
        default:
        	break;
    	}
    }//onGPSStatusChanged

    public static void 
    	setNmeaListener(final boolean gpslistenerwanted)
    {
    	Application.D4(logname,  "setNmeaListener: "+gpslistenerwanted);
        if (Config.location_nmea)
        {
        	// The work is posted rather than run on the caller's thread, so setNmeaListener
        	// returns before any listener is added or removed; when NMEA location is off nothing
        	// happens at all.
        	ServerRunner.runOnHandlerThread(new Runnable()
        	{
				public void run() 
				{
					setNmeaListenerBody(gpslistenerwanted);
				}
			});
        }
    }
    
	static boolean p_gps_enabled()
	{
		boolean rv = false;
		if (Config.location_nmea)
		{
			// Any exception from the location service is logged and the provider counts as
			// disabled.
			try
			{
				LocationManager locationManager = getLocationManager();
				rv = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} 
			catch (Exception e)
			{
				Application.D1(logname, "p_gps_enabled: ", e);
			}
		}
		return rv;
	}

    public static void setNmeaListenerBody(boolean wanted) 
    {
    	LocationManager locationManager = getLocationManager();

    	// Only used for the log message at the end: true when GPS is denied or the listener is not
    	// wanted, so wanted=true with the provider disabled still gives true.
    	boolean gps_provider_unavailable =  !(!isGpsDenied() && wanted);       
    	
   		if (wanted) 
        {
			try
			{
				if (Config.location_nmea && !nmeaListener_registered)
				{
					// The listener objects are created once and reused, so later removals and
					// re-adds act on the same instances.
					if (nmeaListener == null)
					{
			    		nmeaListener = new NmeaListenerImpl();
			    		locationListener = new LocationListener() 
			            {
			      			public void onLocationChanged(Location location) 
			      			{
			      				ResumeHandler.INSTANCE.onLocationChanged(location);
			      			}
			
			      			public void onProviderDisabled(String provider) { }
			
			      			public void onProviderEnabled(String provider) { }
			
			      			public void onStatusChanged(String provider, int status, Bundle extras) { }
			    		};
					}
					
					{
						Application.D5(logname, "NmeaListener: on");
						// Avoids requesting GPS updates a second time when LocationListenerImpl
						// already receives them.
						if (!LocationListenerImpl.isListening())
						{
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
						}
						boolean status_registered = locationManager.addGpsStatusListener(nmeaListener);
						boolean nmea_registered = locationManager.addNmeaListener(nmeaListener);
						// If either add fails the flag stays false, so the next call with
						// wanted=true tries the adds again.
						nmeaListener_registered = status_registered && nmea_registered;
					}
				}
			} 
			catch (Exception e) 
			{
				Application.D4(logname, "setNmeaListener: "+e.getMessage());				
			}
        } 
        else 
        {
        	// An add that failed part way may have left the other listeners registered.
        	if (nmeaListener != null)
        	{
        		Application.D5(logname, "NmeaListener: remove");
        		// Cleared before removal, so a removal that throws still leaves the state as not
        		// registered.
        		nmeaListener_registered = false;
        		try
        		{
        			locationManager.removeNmeaListener(nmeaListener); 
        			locationManager.removeGpsStatusListener(nmeaListener);
        		}
        		catch (Exception e)
        		{
        			Application.D4(logname, "setNmeaListener: "+e.getMessage());
        		}
        		// Outside the try, so it is reached even when removing the NMEA or status listener
        		// throws.
        		locationManager.removeUpdates(locationListener);
        	}
        }

    	if (gps_provider_unavailable)
    	{
    		Application.D5(logname, "GPS (NMEA) is not enabled (provider denied: "+isGpsDenied()+" UI denied: "+!wanted+")");
    	}
        else
        {
        	Application.D5(logname, "GPS (NMEA) is enabled");
    	}
    } //setNmeaListenerBody

    private static LocationManager
    	getLocationManager()
    {
        return (LocationManager)Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean 
    	isGpsDenied()
    {
    	Application.D5(logname,  "p_gps_enabled = "+p_gps_enabled());
    	// Denied whenever NMEA location is off in Config or the GPS provider reports disabled;
    	// p_gps_enabled is queried twice per call because the log line above also calls it.
    	boolean rv = !(Config.location_nmea && p_gps_enabled());
    	Application.D5(logname,  "isGpsDenied: "+(rv? "true" : "false")); 
    	return rv;
    }
}
