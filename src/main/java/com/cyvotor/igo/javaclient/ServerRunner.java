/*
 * Drives an engine reached through NNG from one background worker thread, and builds the device
 * identifier handed to it at start. Static methods on ServerRunner are called from UI, location
 * and other threads; each records a wanted change (engine status, GPS status, location, NMEA
 * sentence, orientation, queued NNG call) in StatusThread under that thread's monitor and wakes
 * it. The worker calls runCycle repeatedly: under the lock it picks one action code from the
 * Wanted and Current records, updates bookkeeping and snapshots both, then runs most actions
 * outside the lock. Engine status reports come back through EngineStatus, which updates Current
 * and can end the worker; on exit the worker clears the static reference, so the next
 * getStatusThread call builds a fresh one.
 */
package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.Application.D1;
import static com.cyvotor.igo.javaclient.Application.D2;
import static com.cyvotor.igo.javaclient.Application.D3;
import static com.cyvotor.igo.javaclient.Application.D4;
import static com.cyvotor.igo.javaclient.Application.D5;

import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.sdcard.Mount;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.program.ProgramPhases;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServerRunner
{
	private final static String logname = "ServerRunner";
    public static volatile boolean background_navigation;

	/**
	 * The single live worker, or null before the first request and after the worker's run loop has
	 * ended; written under the class lock and read without it, hence volatile.
	 */
	private static volatile StatusThread statusThread = null;
    /**
     * Generation counter bumped by EngineStatus on NNG_ENGINE_RESTARTING; callNNG drops callbacks
     * tagged with an older value.
     */
    private static volatile int engineIndex = 0;

	/**
	 * Unlike getStatusThread this never creates a worker, so it can return null.
	 */
	public static StatusThread tryGetStatusThread()
	{
		return statusThread;
	}

	/**
	 * Class-level synchronized, the same lock setStatusThread takes, so two callers cannot both
	 * see null and start two workers.
	 */
	public static synchronized StatusThread getStatusThread()
	{
		if (statusThread == null)
		{
			D3(logname, "Creating status thread");
			StatusThread thread = new StatusThread();
			statusThread = thread;
	    	thread.start();
	    	// Taking the new thread's monitor is required for notify; setting its notified flag
	    	// also makes the worker's first sleep return at once, so its first decisions are made
	    	// without waiting.
	    	synchronized(thread)
	    	{
	    		thread.notifyStatusThread();
	    	}
		}
		return statusThread;
	}

	private static synchronized void setStatusThread(StatusThread t)
	{
		statusThread = t;
	}

	/**
	 * Returns at once unless a worker exists and reports isStopping; otherwise polls every 10 ms,
	 * and each wait releases the monitor so the worker can keep posting status changes.
	 */
	public static void waitForClosingIgo()
	{
		StatusThread t = tryGetStatusThread();
		if (t != null && t.isStopping())
		{
			try
			{
				synchronized (t)
				{
					while (t.isStopping())
					{
						t.wait(10);
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true once the worker's Current.status equals goal, false when the deadline passes
	 * first; a timeout of zero or less waits without a deadline. It can throw InterruptedException
	 * from the sleep or wait.
	 */
	public static boolean waitForEngineStatus(int goal, long timeout) throws InterruptedException
	{
		boolean success = true;

		StatusThread t = tryGetStatusThread();

		if ((t == null) && ((goal == NNG.NNG_ENGINE_STOPPED) || (goal == NNG.NNG_ENGINE_DESTROYED)))
		{
			/* Statusthread reference can become null only when engine is stopped or destroyed.*/
			return true;
		}

        long start = android.os.SystemClock.elapsedRealtime();
        long finish = 0;
        // Example: timeout 5000 with elapsedRealtime 1000 gives finish 6000; timeout 0 gives
        // Long.MAX_VALUE, which never expires.
        if (timeout > 0l)
        {
        	finish = start + timeout;
        }
        else
        {
        	finish = Long.MAX_VALUE;
        }

        if (t == null)
        {
        	D4(logname, "Waiting for status thread to be created");

        	// No worker yet: polls every 10 ms for getStatusThread to create one, failing once the
        	// deadline is passed.
        	while (t == null)
        	{
        		Thread.sleep(10);
        		if (finish < android.os.SystemClock.elapsedRealtime())
    			{
    				return false;
    			}
        		t = tryGetStatusThread();
        	}

        	D4(logname, "Status thread to be created");
        }

		// Unlocked fast path; a status already at goal returns true without waiting.
		if (t.mCurrent.status != goal)
		{
			D4(logname, "Waiting to reach status: " + EngineStatusName(goal));

	        // Locking
			synchronized (t)
			{
				// While we don't get notified and the status is different than what we want
				while (t.mCurrent.status != goal)
				{
					// Waits at most the time left; EngineStatus calls notify on this monitor after
					// each change, which can end the wait early, and the loop then rechecks the
					// status.
					long left = finish - android.os.SystemClock.elapsedRealtime();
					if (left > 0)
					{
						t.wait(left);
					}
					// Gives up only when the status is still wrong and the deadline is past, so a
					// change arriving exactly at the deadline still counts as success.
					if (t.mCurrent.status != goal && finish < android.os.SystemClock.elapsedRealtime())
					{
						success = false;
						break;
					}
				}
			}

			if (success)
			{
				D4(logname, "Status reached: " + EngineStatusName(goal));
			}
		}

		return success;
	}

	/**
	 * Run once and then cleared by do_stopengine; the copy-on-write list lets callers add entries
	 * while the worker iterates.
	 */
	private static List<Runnable> sEngineStoppedCallbacks = new CopyOnWriteArrayList<Runnable>();
	public static void addEngineStoppedCallback(Runnable r)
	{
		sEngineStoppedCallbacks.add(r);
	}

	public static String EngineStatusName(int status)
	{
		return StatusThread.EngineStatusName(status);
	}
	
	/**
	 * getAndroidId discards an Android ID equal to this value after upper-casing it.
	 */
	private static final String NOT_UNIQUE_22_AID = "9774D56D682E549C";
	/**
	 * Finds the IMEI
	 * @param activity Activity on which the context can be obtained. If null, fallback to parent applications context is done.
	 * @return IMEI or null if could not determine.
	 */
	private static String getImei(IgoActivity activity)
	{
		// Reads the ID up to tryCount times (default 5) with one-second pauses, so a missing ID
		// can take about five seconds; the dual-SIM reflection path is tried only when
		// Config.getdeviceid_gemini is set.
		String imei = null;
		TelephonyManager telephonyManager = (TelephonyManager) Application.anApplication.getSystemService(Application.TELEPHONY_SERVICE);
		int tryCount = Config.getInt("android", "getdeviceid_trycount", 5);
		Method method = null;
		if (Config.getdeviceid_gemini)
		{
			try
			{
		        // Looked up by reflection because the method is not part of the standard
		        // TelephonyManager API; when absent, the loop falls back to getDeviceId.
		        method = telephonyManager.getClass().getMethod("getDeviceIdGemini", int.class);
			}
			catch (NoSuchMethodException e1)
			{
				D1(logname, "no getDeviceIdGemini method", e1);
				method = null;
			}
		}
		boolean toastShown = false;
		for (int i = 0; i < tryCount; i++)
		{
			if (method != null)
			{
				try
				{
					imei = (String)method.invoke(telephonyManager, 0);
					D5(logname, "getDeviceIdGemini(0) = " + ((imei == null) ? "null" : imei));
				}
				catch (Exception e)
				{
					D1(logname, "getDeviceIdGemini() invoke exception", e);
				}
			}
			else
			{
			    imei = telephonyManager.getDeviceId();
				D5(logname, "getDeviceId() = " + ((imei == null) ? "null" : imei));
			}

			if (imei == null)
			{
				D2(logname, "do_startengine: Retrying getDeviceId");
				// The toast appears at most once per call, and only when an activity is available
				// to post it on.
				if (!toastShown && (activity != null))
				{
					toastShown = true;
					// Stil not found?
					// Let the user know what's up
					showToast(activity);
				}
				// And wait for a while
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the retries and the method returns whatever was read so
					// far, normally null.
					break; // Just do not know the S/IMEI
				}
			}
			else
			{
				break;
			}
		}

		// We may not have SDK access to IMEI... Return only if now know it correctly.
		if ((imei != null) && imei.startsWith("0000000"))
		{
			// Any ID beginning with seven zeros is treated as unknown and reported as null.
			imei = null;
		}

		D3(logname, "imei: " + ((imei == null) ? "null" : imei));

		return imei;
	}

	/**
	 * Toasts must be shown on the UI thread, while getImei runs on the worker or another
	 * background thread.
	 */
	private static void showToast(final IgoActivity activity)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity, R.string.querying_device_id, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Joins every card CID with commas, each followed by its short SD id when accept_sdid is set
	 * and the CID is long enough. Example: two such cards give "cid1,sd1,cid2,sd2"; no cards gives
	 * null rather than an empty string.
	 */
	private static String getSDID(boolean accept_sdid)
	{
		String cid;
		Set<String> cids = Mount.getCIDs(true);
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Iterator<String> iterator = cids.iterator(); iterator.hasNext(); )
		{
			cid = iterator.next();
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append(",");
			}
			sb.append(cid);
			if (accept_sdid)
			{
				cid = CID2SDId(cid);
				if (cid != null)
				{
					sb.append(",");
					sb.append(cid);
				}
			}
		}
		String s = sb.toString();
		D3(logname, "SD ID list: " + (s.length() == 0 ? "null" : s));
		return s.length() == 0 ? null : s;
	}

	/*
	 * Builds the SD id from the first two characters and the characters 18..25 of the CID.
	 */
	private static String CID2SDId(String CID)
	{
		// A CID under 26 characters yields null; a longer one yields a 10-character id, 2 plus 8
		// characters.
		return ((CID != null) && (CID.length() >= 26)) ? (CID.substring(0, 2) + CID.substring(18, 26)) : null;
	}


	/**
	 * Finds the Android ID.
	 * @param iActivity Activity on which the context can be obtained. If null, fallback to parent applications context is done.
	 * @return Android ID or null if could not determine.
	 */
	private static String getAndroidId(IgoActivity iActivity)
	{
		// Uses the activity's content resolver when there is one, otherwise the application's.
		String androidId = Settings.Secure.getString((iActivity != null) ? iActivity.getContentResolver() : Application.anApplication.getContentResolver(), Settings.Secure.ANDROID_ID);

		// This value is not unique, so it is not used
		if (androidId != null)
		{
			// Upper-casing makes the comparison case-insensitive, so the value is rejected in
			// either case.
			androidId = NOT_UNIQUE_22_AID.equals(androidId.toUpperCase()) ? null : androidId;
		}

		D3(logname, "androidId: " + ((androidId == null) ? "null" : androidId));
		return androidId;
	}


	/**
	 * engineIndex must be the value of getEngineIndex taken when the callback was created; a stale
	 * one is dropped by the worker's callNNG.
	 */
	public static void callNNG(Runnable c, int engineIndex)
	{
		ServerRunner.getStatusThread().callNNG(c, engineIndex);
	}

	public static int getEngineIndex()
	{
		return engineIndex;
	}

	/**
	 * Each constant carries the numeric code passed to NNG.SendTouch as the action argument.
	 */
	public static enum TouchAction
	{
		ACTION_DOWN(4), ACTION_MOVE(3), ACTION_UP(5), ACTION_CANCEL(9);
		
		private TouchAction(int touchActionCode)
		{
			this.actionCode = touchActionCode;
		}
		
		public final int actionCode;
	}

	public static enum KeyState { DOWN, UP }


	/**
	 * The four lifecycle requests only queue a wanted status; the worker takes one queued status
	 * per cycle and maps it to start, stop, suspend or resume depending on the current status.
	 */
	public static void startServer()
	{
		D4(logname, "startServer");
		getStatusThread().want(NNG.NNG_ENGINE_STARTED);
	}

	public static void stopServer()
	{
		D4(logname, "stopServer");
		getStatusThread().want(NNG.NNG_ENGINE_STOPPED);
	}

	public static void suspendServer()
	{
		getStatusThread().want(NNG.NNG_ENGINE_LOST_FOCUS);
	}

	public static void resumeServer()
	{
		getStatusThread().want(NNG.NNG_ENGINE_SET_FOCUS);
	}

	/**
	 * A null location asks for a fix at the default coordinates, which the engine gets once it has
	 * started up.
	 */
	public static void onLocationChanged(Location loc)
	{
		if (loc == null)
		{
			// A null fix is held until the STARTUP phase is reached, then queued as an NNG call
			// tagged with the engine index current at that moment.
			ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP, false, new Runnable()
			{
				public void run()
				{
					callNNG(new Runnable() { public void run() { NNG.onLocationChanged(null); } }, getEngineIndex());
				}
			});
			return;
		}
		// A real fix only stores the location and its arrival time; the worker decides whether it
		// counts as GPS or network.
		getStatusThread().onLocationChanged(loc);
	}

	public static void onSatellitesChanged()
	{
		getStatusThread().onSatellitesChanged();
	}
	
	public static void onNmeaReceived(long timestamp, String nmea)
	{
		getStatusThread().onNmeaReceived(timestamp, nmea);
	}


	/**
	 * Values of Wanted.gpsStatus and Current.gpsStatus; a difference between the two makes the
	 * worker call the matching NNG GPS method.
	 */
	public static final int GPS_DISCONNECTED = 0;
    public static final int GPS_CONNECTED = 1;
    public static final int GPS_LOST = 2;
    public static final int GPS_DENIED = 3;
    public static final int GPS_ENABLED = 4;
	public static void wantGpsStatus(int gpsStatus)
	{
		D5(logname, "wantGpsStatus(" + gpsStatusText(gpsStatus) + ") called");
		getStatusThread().wantGpsStatus(gpsStatus);
	}

	private static String gpsStatusText(int gpsStatus)
	{
		switch(gpsStatus)
		{
		case GPS_DISCONNECTED:
			return "GPS_DISCONNECTED";
		case GPS_CONNECTED:
        	return "GPS_CONNECTED";
		case GPS_LOST:
        	return "GPS_LOST";
		case GPS_DENIED:
        	return "GPS_DENIED";
		case GPS_ENABLED:
        	return "GPS_ENABLED";
		default:
        	// Unknown codes are logged as their number.
        	return "" + gpsStatus;
		}
	}

	/**
	 * Interface to {@link IgoActivity}.
	 * If true, the UI wants that the gpsListener (NMEA and Location) are started, if possible.
	 * @param wantListener
	 */
	public static void uiWantGpsListener(boolean wantListener)
	{
		D5(logname, "uiWantGpsListener: " + wantListener);
		// Forwards to the worker, which may instead force a GPS_DENIED transition when both
		// listeners report GPS denied.
		getStatusThread().uiWantGpsListener(wantListener);
	}

	public static void onLowMemory()
	{
		getStatusThread().onLowMemory();
	}

    /**
     * Landscape maps to 1, every other orientation, including undefined, to 0.
     */
    public static void setOrientation(int orientation)
    {
    	D5(logname, "setOrientation: " + orientation);
        switch(orientation)
        {
        case Configuration.ORIENTATION_LANDSCAPE:
            OrientationChanged(1);
            break;
        default:
            OrientationChanged(0);
            break;
        }
    }

    private static void OrientationChanged(final int orientation)
    {
    	getStatusThread().wantOrientation(orientation);
    }

    /**
     * Returns the wanted orientation, -1 until one has been requested; creates the worker if
     * needed.
     */
    public static int GetOrientation()
    {
		return getStatusThread().mWanted.orientation;
    }

    /**
     * Wakes the worker so a change made outside its setters is seen on the next cycle.
     */
    public static void notifyStatusThread()
    {
        // Locking
        StatusThread t = getStatusThread();
        synchronized(t)
        {
        	t.notifyStatusThread();
        }
    }


    /**
     * Keys are dropped while NNG is not fully loaded; after a key is sent the worker is woken so
     * it runs another cycle.
     */
    public static void Key(final int nng_keycode, final KeyState keyState)
    {
    	if (Application.NNG_FullyLoaded)
    	{
    		if (keyState == KeyState.DOWN)
            {
		        NNG.KeyDown(nng_keycode);
            }
		    else
            {
		        NNG.KeyUp(nng_keycode);
            }
			ServerRunner.notifyStatusThread();
    	}
    }

    /**
     * Touches go straight to NNG from the calling thread and do not wake the worker.
     */
    public static void SendTouch(int touchId, ServerRunner.TouchAction action, int x, int y, long time)
	{
		if (Application.NNG_FullyLoaded)
		{
			NNG.SendTouch(x, y, action.actionCode, touchId, time);
		}
	}

    /**
     * Blocks until the worker next enters do_sleep, or for at most one timed wait when timeout is
     * positive.
     */
    public static void waitForWait(long timeout)
	{
		getStatusThread().waitForWait(timeout);
	}

	public static void EngineStatus(int status)
	{
		getStatusThread().EngineStatus(status);
	}
	
	/**
	 * Does not create a worker; with none present the engine counts as not running.
	 */
	public static boolean isEngineRunning()
	{
		StatusThread t = tryGetStatusThread();
		return t != null && t.getCurrent().isRunning();
	}
	
	public static String getEngineStatusName()
	{
		return StatusThread.EngineStatusName(getStatusThread().getCurrent().status);
	}

	/**
	 * Run in order by EngineStatus each time NNG_ENGINE_STARTED is reported; entries are kept
	 * after running.
	 */
	public static final List<Runnable> postStartEngineHooks = new ArrayList<Runnable>();

	public static void requestTimeChange()
	{
		getStatusThread().requestTimeChange();
	}

	/**
	 * Wait for media rescanning to end.<br>
	 * Start engine.<br>
	 * Wait for the first wait.<br>
	 * Suspend engine if requested and still in background.
	 *
	 * @param suspendImmediately If true, suspend the engine after its first wait when no activity is shown.
	 */
	public static void startServerAfterMediaScan(final boolean suspendImmediately)
	{
		Thread t = new Thread("ServerRunner.startServerAfterMediaScan")
		{
			public void run()
			{
				Config.reload(6);
				Application.waitMediaScanning();
				Config.reload(7);
				// Without an SD card nothing is started.
				if (Application.checkForSDCard(false))
				{
					ServerRunner.startServer();
					// Lets the engine reach its first idle point, waiting up to 30 seconds, before
					// deciding whether to suspend it.
					ServerRunner.waitForWait(30*1000);
					if (suspendImmediately)
					{
						if (Application.getIgoActivity() == null)
						{
							D4(logname, "We are still in background: calling suspendServer");
							ServerRunner.suspendServer();
						}
					}
				}
			}
		};
		t.start();
	}

	public static void setGpsListener(boolean wantListener)
	{
		getStatusThread().setGpsListener(wantListener);
	}

	public static String getDeviceIDs()
	{
		// Joins IMEI, Android ID and the SD id list with commas, skipping missing ones. Example:
		// no IMEI, an Android ID and one card give "androidId,cid,sdid"; nothing found gives an
		// empty string.
		StringBuilder sb = new StringBuilder();
		String separator = "";
		IgoActivity iActivity = Application.getIgoActivity();
		String imei = getImei(iActivity);
		if (imei != null)
		{
			sb.append(separator);
			sb.append(imei);
			separator = ",";
		}
		String android_id = getAndroidId(iActivity);
		if (android_id != null)
		{
			sb.append(separator);
			sb.append(android_id);
			separator = ",";
		}
		String sd_id = getSDID(true);
		if (sd_id != null)
		{
			sb.append(separator);
			sb.append(sd_id);
		}

		String deviceIDs = sb.toString();

		D2(logname, "Device ids: " + (deviceIDs.length() == 0 ? "null" : deviceIDs));
		return deviceIDs;
	}

	public static void runOnHandlerThread(Runnable r) 
	{
		// Lets the worker's internal handler thread run work posted from anywhere.
		getStatusThread().runOnHandlerThread(r);
	}

	/**
	 * Owns all engine and GPS state; setters called from other threads are synchronized on this
	 * object, and the loop in run is the only place that acts on what they record.
	 */
	private static final class StatusThread extends Thread
	{
		//----------------------------------------------------------------------------------------
		// DO_ACTIONS
		//----------------------------------------------------------------------------------------
		private static final int DO_LOWMEMORY = 1;
	
		/**
		 * Action codes chosen by checkStatus and checkSleep. DO_ENGINESTATUS_TIMEOUT and
		 * DO_POLL_GPS_ENABLED do their work in updateStatus under the lock; DO_RUNCYCLE and
		 * DO_ENGINESTATUS_AS_WANTED run nothing and just start another cycle.
		 */
		private static final int DO_STARTENGINE = 3;
		private static final int DO_RESUMEENGINE = 6;
		private static final int DO_SUSPENDENGINE = 7;
		private static final int DO_STOPENGINE = 5;
	
		private static final int DO_SLEEP = 8;
		private static final int DO_ENGINESTATUS_TIMEOUT = 9;
		private static final int DO_ENGINESTATUS_AS_WANTED = 10;
		private static final int DO_GPSSTATUS = 15;
		private static final int DO_ASSUME_GPS_CONNECTED = 16;

		private static final int DO_LOCCHANGED_NETWORK = 17;
		private static final int DO_LOCCHANGED_GPS = 18;

		private static final int DO_ORIENTATIONCHANGED = 19;
		private static final int DO_TIMECHANGE = 20;
		private static final int DO_CALLNNG = 21;
		private static final int DO_GARBAGECOLLECT = 22;
		private static final int DO_ANDROIDGO = 23;
		private static final int DO_INTERRUPTED = 24;
		private static final int DO_POLL_GPS_ENABLED = 25;
		private static final int DO_SATSCHANGED_GPS = 26;
		private static final int DO_SETLOCATIONLISTENER = 13;
		private static final int DO_RUNCYCLE = 12;
	
		/**
		 * Wanted holds requested state and Current holds the state reached; both are guarded by
		 * this object's monitor and copied before use outside it.
		 */
		private final Wanted mWanted = new Wanted();
		private final Current mCurrent = new Current();
	
	    // Last NmeaEvent drawn from the queue
	    private long nmeaReceived_processed_at;
	
	    // Control the handling of the position received from network
	    private boolean first_position_processed;
	    /**
	     * Equals mWanted.loc_requested_at when no stored location is waiting to be processed.
	     */
	    private long locChanged_processed_at;
	    /**
	     * Time of the last fix that proves GPS is alive; drives both the GPS-lost timeout and
	     * whether network positions are used.
	     */
	    private long locChanged_valid_processed_at;
	    private long satsChanged_processed_at;
	    /**
	     * NNG calls queued by callNNG; runCycle peeks the head and updateStatus removes it in the
	     * same locked section.
	     */
	    private final Queue<Runnable> wantCallNNG = new ArrayDeque<Runnable>();
	    /**
	     * Set by notifyStatusThread so that a wake-up sent while the worker was busy skips its
	     * next wait instead of being lost.
	     */
	    private boolean notified = false;
	    private boolean interrupted = false;
	    /**
	     * Set by do_stopengine; run checks it before each cycle and leaves the loop.
	     */
	    private boolean terminateThreadRequested = false;
	    /**
	     * True only when the next sleep may block indefinitely or for the background timeout,
	     * rather than for max_timeout_foreground.
	     */
	    private boolean sleep_well;
	
	    /**
	     * Throttles listener changes: DO_SETLOCATIONLISTENER is chosen at most once per
	     * min_setlistener_timeout.
	     */
	    private long setLocationListener_processed_at = 0L;	
	    /**
	     * Timestamps of the last NNG.isOnTheRoad answers, used as a five-second cache.
	     */
	    private long ontheroad_was_true_at = 0L;
	    private long ontheroad_was_false_at = 0L;
	
	    //----------------------------------------------------------------------------------------
		// Interval for our status thread to process GPS state changes in
		// setLocationListener function (milliseconds).
		//----------------------------------------------------------------------------------------
		private static final int min_setlistener_timeout = 1000;
	
		/**
		 * Set on resume; checkStatus waits 30 seconds past it before declaring the GPS lost.
		 */
		private long resumed_at = 0L;
	
		//----------------------------------------------------------------------------------------
		// Memory and GPS watching timeouts.
		//----------------------------------------------------------------------------------------
		private int max_timeout_foreground = 0;
	    /**
	     * Last DO_GARBAGECOLLECT time; another runs once memorywatcher_timeout_foreground has
	     * passed.
	     */
	    private long memorywatcher_last = android.os.SystemClock.elapsedRealtime();
	
	    /**
	     * Cleared by do_assume_gps_connected; while set, NMEA data and first network fixes can
	     * also trigger the optimistic GPS-connected step.
	     */
	    private boolean no_locchanged_yet = true;
	
	    @Override
		public void run()
		{
	    	// Loops until a stop is requested or runCycle returns false after DO_INTERRUPTED.
	    	try
	    	{
		    	for (;;)
		    	{
		    		if (terminateThreadRequested || !runCycle())
		    		{
		    			break;
		    		}
		    	}
	    	}
	    	finally
	    	{
	    		// Runs on any exit, including an exception, so the handler thread ends and the
	    		// static reference is cleared for the next getStatusThread call.
	    		mHandlerThread.quit();
	            setStatusThread(null);
	            D3(logname, "Status thread stopped.");
	            terminateThreadRequested = false;
	    	}
		}

	    private HandlerThread mHandlerThread;

	    private Handler mHandler;

	    /**
	     * Must be started after construction; the handler thread it creates is quit when run ends.
	     */
	    StatusThread()
		{
			super(logname);

			int update_denied_timeout_foreground = Config.update_denied_timeout_foreground;
			int memorywatcher_timeout_foreground = Config.memorywatcher_timeout_foreground;

	        // The foreground sleep uses the smaller of the two configured timeouts, but at least
	        // min_timeout_foreground. Example: 50 and 2000 give 100.
	        max_timeout_foreground = Math.min(update_denied_timeout_foreground, memorywatcher_timeout_foreground);
			max_timeout_foreground = Math.max(min_timeout_foreground, max_timeout_foreground);
			
	        // 0 for GPS disconnected
	        resetGpsStatusVariables();

			// Create HandlerThread with an empty Looper, used by runOnHandlerThread.
	        mHandlerThread = new HandlerThread("EmptyHandlerThread");
	        // runOnHandlerThread posts to this looper.
	        mHandlerThread.start();
	        mHandler = new Handler(mHandlerThread.getLooper());
		}
	
	    private void resetGpsStatusVariables()
	    {
	    	D5(logname, "resetGpsStatusVariables");
	    	// One millisecond in the past, so the processed times can never match a request time
	    	// taken later.
	    	final long gone_long_ago = android.os.SystemClock.elapsedRealtime() - 1l;
	        mCurrent.gpsStatus = ServerRunner.GPS_DISCONNECTED;
	        mWanted.gpsStatus = ServerRunner.GPS_DISCONNECTED;
	        satsChanged_processed_at = gone_long_ago;
	        locChanged_processed_at = gone_long_ago;
	        nmeaReceived_processed_at = 0l;
	        // Puts the last valid fix network_timeout in the past, so a network position is usable
	        // at once.
	        locChanged_valid_processed_at = gone_long_ago - Config.network_timeout;
	        first_position_processed = false;
	        // Making the requested times equal the processed times leaves no location, NMEA or
	        // satellite event pending.
	        mWanted.loc_requested_at = locChanged_processed_at;
	        mWanted.nmea_requested_at = nmeaReceived_processed_at;
	        mWanted.nmeaQueue.clear();
	        mWanted.sats_requested_at = satsChanged_processed_at;
	    }

	  	private static final int min_timeout_foreground = 100;
		/**
		 * return false to break from the thread
		 */
		private boolean runCycle()
		{
			IMapView mapView = Application.getMapView();
			boolean keepRunning = true;
			
			/* ========================= * * Copy variables * * =========================== */
	
			int gps = 0;
			final int todo;
			int doNow;
			Runnable doWantedRunnable = null;
			
			final long now = android.os.SystemClock.elapsedRealtime();
			
			// AndroidGo and ResumeHandler are queried before taking the monitor, and the results
			// are stored in mWanted for checkStatus and checkSleep.
			mWanted.prechecked_androidgo = mCurrent.isRunning() && NNG.IsIntroEnded() && AndroidGo.getInstance().hasActionsToProcess();
			mWanted.prechecked_resumedStatus = ResumeHandler.INSTANCE.getState();

			Wanted wanted;
			Current current;
	
			// The whole decision runs under the monitor so producers cannot change Wanted between
			// choosing an action and its bookkeeping.
			synchronized (this)
			{
				// Copy GpsStatus for the DO_GPSSTATUS log
				gps = mCurrent.gpsStatus;
	
				// Unexpected states to return to the main screen
				checkAbnormalStatus();

				// Next pending NNG call, if any
				doWantedRunnable = wantCallNNG.peek();

				// We decide what to do next
				todo = checkStatus(doWantedRunnable, now, mapView);
	
				// The case of our status thread is going to sleep
				doNow = checkSleep(todo);

				// Here we change the status of our variables after the decision has been made
				if (doNow == DO_SLEEP)
				{
					// do_sleep waits on this monitor, which releases it, so the synchronized
					// setters can run and wake the worker.
					do_sleep();
					// After waking, nothing is done this cycle; the next cycle decides again with
					// the new state.
					doNow = DO_RUNCYCLE;
				}
				updateStatus(doNow);
				
				// Snapshots taken after updateStatus, so the actions below see the bookkeeping
				// already applied and do not hold the lock while calling NNG.
				wanted = mWanted.copy();
				current = mCurrent.copy();
			}
			
			D5(logname, "todo: " + todoName(doNow));

			switch (doNow)
			{
			case DO_LOWMEMORY:
				{
					int freeMemory = Application.freeMemory();
					int wanted_memory = Config.getInt("android", "on_low_memory", 12000000);
					D4(logname, "onLowMemory started: freeMemory = " + (freeMemory >> 10) + " KB wanted = " + (wanted_memory >> 10) + " KB");
					NNG.SetJavaFreeMemory(freeMemory);
					NNG.garbageCollect(wanted_memory, true);
					freeMemory = Application.freeMemory();
					D4(logname, "onLowMemory finished: freeMemory = " + (freeMemory >> 10) + " KB");
				}
				break;
			case DO_GPSSTATUS:
				D5(logname, "do_gpsstatus: " + gpsStatusText(gps) + " -> " + gpsStatusText(wanted.gpsStatus));
				do_gpsstatus(wanted);
				break;
			case DO_SETLOCATIONLISTENER:
				do_setlocationlistener(wanted);
				break;
			case DO_ASSUME_GPS_CONNECTED:
				do_assume_gps_connected(wanted);
				break;
			case DO_LOCCHANGED_NETWORK:
				do_locchanged_network(wanted, now);
				break;
			case DO_STARTENGINE:
				do_startengine(current);
				break;
			case DO_LOCCHANGED_GPS:
				do_locchanged_gps(wanted, now);
				break;
			case DO_SATSCHANGED_GPS:
				do_satschanged_gps(wanted);
				break;
			case DO_ORIENTATIONCHANGED:
				do_orientationchanged(wanted, mapView);
				break;
			case DO_RESUMEENGINE:
				do_resumeengine(now);
				break;
			case DO_SUSPENDENGINE:
				do_suspendengine();
				break;
			case DO_TIMECHANGE:
				do_timechange();
				break;
			case DO_CALLNNG:
				// This runnable was peeked under the lock and removed by updateStatus, so it runs
				// once.
				doWantedRunnable.run();
				break;
			case DO_GARBAGECOLLECT:
				do_garbagecollect(now);
				break;
			case DO_STOPENGINE:
				do_stopengine();
				break;
			// Ends the run loop; reached only when the engine is not running and the thread was
			// interrupted.
			case DO_INTERRUPTED: // Return to the beginning to wait for startEngine
				keepRunning = false;
				break;
			case DO_ANDROIDGO:
				{
					AndroidGo.getInstance().process();
				}
				break;
			}
			
			return keepRunning;
		}

		/**
		 * Runs every cycle, so each cycle while the condition holds queues another wanted status.
		 */
		private void checkAbnormalStatus()
		{
			// If the status thread was interrupted, stop the engine.
			if (interrupted)
			{
				want(NNG.NNG_ENGINE_STOPPED);
			}

			// If our resources are not loaded, go back to the created state.
			if (!Application.NNG_FullyLoaded)
			{
				want(NNG.NNG_ENGINE_CREATED);
			}
		}

		/**
		 * Returns one action code, tested in priority order: engine transition timeout or in
		 * progress, low memory, next queued status, AndroidGo work, listener change, then GPS,
		 * location, NMEA, satellites, orientation, time, NNG calls and memory; otherwise DO_SLEEP.
		 * It may also change mWanted.
		 */
		private int checkStatus(Runnable doWantedRunnable, final long now, IMapView mapView)
		{
			// Listen only if both the engine and the UI want it
			mWanted.combined_gpslistener = mWanted.gpsListener && mWanted.ui_gpsListener;

			// Update network location flag
			String provider = null;
			if (mWanted.loc != null)
			{
				provider = mWanted.loc.getProvider();
			}
			// Only a location whose provider is the network provider counts as a network fix.
			mWanted.network_provider = (provider != null) && provider.equals(LocationManager.NETWORK_PROVIDER);
			
			if (mCurrent.isChanging() && isStopping())
            {
	            D5(logname, "StopEngine would not be called now.");
            }
			// Example: a transition starting at 10000 with the default 120000 times out once now
			// passes 130000.
			if (mCurrent.isChanging() && (status_changing_started_at + Config.getInt("debug", "startengine_timeout", 120000) < now))
			{
				return DO_ENGINESTATUS_TIMEOUT;
			}
			else if (mCurrent.isChanging() && !isStopping())
			{
				// A transition that is not stopping makes the worker sleep until EngineStatus
				// reports its end.
				return DO_SLEEP;
			}
			else if (mWanted.lowMemory && mCurrent.isRunning())
			{
				return DO_LOWMEMORY;
			}
			else if (!mWanted.statusQueue.isEmpty())
			{
				// One queued status is consumed per cycle; later ones wait for following cycles.
				int status = mWanted.statusQueue.remove();
				switch (status)
				{
					case NNG.NNG_ENGINE_ALMOST_STARTED:
					case NNG.NNG_ENGINE_STARTED:
					case NNG.NNG_ENGINE_SET_FOCUS:
						// Running in the foreground needs nothing, running in the background needs
						// a resume, and a stopped engine needs a start.
						return (mCurrent.isRunning()) ? ((mCurrent.isInForeground()) ? DO_ENGINESTATUS_AS_WANTED : DO_RESUMEENGINE) : DO_STARTENGINE;
					case NNG.NNG_ENGINE_STOPPED:
						return DO_STOPENGINE;
					case NNG.NNG_ENGINE_CREATED:
					case NNG.NNG_ENGINE_DESTROYED:
						return (mCurrent.isRunning()) ? DO_STOPENGINE : DO_ENGINESTATUS_AS_WANTED;
					case NNG.NNG_ENGINE_LOST_FOCUS:
						if (mCurrent.isRunning())
						{
							// LOST_FOCUS while not running, and any status not listed, falls
							// through to the checks below.
							return DO_SUSPENDENGINE;
						}
				}
			}
			// Do Java work offlined from native code
			if (mWanted.prechecked_androidgo && mCurrent.isRunning())
			{
				return DO_ANDROIDGO;
			}
			else if ((mWanted.combined_gpslistener != mCurrent.isListening()) && (setLocationListener_processed_at + min_setlistener_timeout < now))
			{
				// Example: listeners last changed at 10000 can change again only once now passes
				// 11000.
				return DO_SETLOCATIONLISTENER;
			}
			else if (!mWanted.gpsListener && mWanted.ui_gpsListener && !mCurrent.isListening() && mCurrent.isInForeground())
			{
				// The UI wants GPS while in the foreground and the engine flag is off, so the flag
				// is turned on and the next cycle starts the listeners.
				mWanted.gpsListener = true;
				return DO_RUNCYCLE;
			}
			else if (mCurrent.isRunning())
			{
				// While ALMOST_STARTED, GPS, location, NMEA and satellite events stay pending
				// until a later status.
				if ((mCurrent.status != NNG.NNG_ENGINE_ALMOST_STARTED))
				{
					if (mWanted.gpsStatus != mCurrent.gpsStatus)
					{
						return DO_GPSSTATUS;
					}
					else if (mWanted.loc_requested_at != locChanged_processed_at && mWanted.loc != null)
					{
						// A non-network fix, or any fix before the first, arriving while GPS is
						// not connected first switches the wanted GPS status; the location stays
						// pending and is handled two cycles later, after DO_GPSSTATUS.
						if ((provider != null) && (!mWanted.network_provider || no_locchanged_yet) && (mCurrent.gpsStatus != GPS_CONNECTED))
						{
							// We have location from GPS (or this is not a network location),
							// but our GPS state is not connected.
							// This means that our GPS state is lagging behind.
							// We'll treat this later optimistically as we received this location.
							return DO_ASSUME_GPS_CONNECTED;
						}
						else if (mWanted.network_provider)
						{
							return DO_LOCCHANGED_NETWORK;
						}
						else
						{
							return DO_LOCCHANGED_GPS;
						}
					}
					else if (mWanted.nmea_requested_at != nmeaReceived_processed_at && !mWanted.nmeaQueue.isEmpty())
					{
						// Same optimistic step for NMEA data arriving before any fix has been
						// handled.
						if (no_locchanged_yet && mCurrent.gpsStatus != GPS_CONNECTED)
						{
							// We have location from GPS,
							// but our GPS state is not connected.
							// This means that our GPS state is lagging behind.
							// We'll treat this later optimistically as we received this location.
							return DO_ASSUME_GPS_CONNECTED;
						}
						else
						{
							return DO_LOCCHANGED_GPS;
						}
					}
					else if (mWanted.sats_requested_at != satsChanged_processed_at)
					{
						return DO_SATSCHANGED_GPS;
					}
				}

				// Possibly not having received position for some time, meaning our GPS state is lagging behind
				if (mCurrent.gpsStatus == GPS_CONNECTED && (locChanged_valid_processed_at + Config.gps_lost_timeout < now) && resumed_at + 30*1000 < now)
				{
					// Example: gps_lost_timeout 10000 and last valid fix at 50000 marks GPS lost
					// after 60000, provided the last resume was over 30 seconds earlier; the next
					// cycle reports it through DO_GPSSTATUS.
					mWanted.gpsStatus = GPS_LOST;
					D5(logname, "locChanged_valid_processed timed out");
					return DO_RUNCYCLE;
				}
				else if ((mWanted.orientation != orientation_current) && mCurrent.isInForeground() && (mapView != null))
				{
					// Orientation is applied only in the foreground with a map view present.
					return DO_ORIENTATIONCHANGED;
				}
				else if (mWanted.timeChange)
				{
					return DO_TIMECHANGE;
				}
				else if (doWantedRunnable != null)
				{
					return DO_CALLNNG;
				}
				else if (memorywatcher_last + Config.memorywatcher_timeout_foreground < now)
				{
					// Periodic memory report once the foreground memory-watcher interval has
					// passed.
					return DO_GARBAGECOLLECT;
				}
				else
				{
					// Go to sleep and wait for notification
					return DO_SLEEP;
				}
			}
			else
			{
				// With the engine not running, an interrupt ends the loop; otherwise the worker
				// waits for a request.
				if (interrupted)
				{
					return DO_INTERRUPTED;
				}
				else
				{
					// Sleep
					return DO_SLEEP;
				}
			}
		}

		/**
		 * Turns DO_SLEEP into a deep sleep only in the background when the engine is not changing
		 * and is fully paused or not running; a deep sleep first stops GPS listening, and each
		 * completed sleep can trigger one GPS-enabled poll.
		 */
		private int checkSleep(int todo)
		{
			sleep_well = false;
			if (todo == DO_SLEEP)
			{
				if (mCurrent.isInForeground())
				{
					sleep_well = false;
				}
				else if (mCurrent.isChanging())
				{
					sleep_well = false;
				}
				else if (mWanted.prechecked_resumedStatus == ResumeHandler.State.FULLY_PAUSED)
				{
					D5(logname, "...fully paused, sleep well = true");
					sleep_well = true;
				}
				else if (!mCurrent.isRunning())
				{
					D5(logname, "...engine is not running, sleep well = true");
					sleep_well = true;
				}

				if (sleep_well && mCurrent.isListening())
				{
					// Listeners are stopped by the DO_SETLOCATIONLISTENER that the following cycle
					// chooses, before the deep sleep begins.
					mWanted.gpsListener = false;
		            // Stop listening for GPS
					return DO_RUNCYCLE;
				}
			}

			// sleepIndex advances only after a real wait, so the poll happens at most once between
			// two waits.
			if (todo == DO_SLEEP && (sleepTestIndex_poll_gps_enabled != sleepIndex))
			{
	            // Poll the GPS enabled state once per sleep while not listening
				if (Application.NNG_FullyLoaded && mCurrent.isRunning() && !mCurrent.isChanging() && !mCurrent.isListening())
				{
					sleepTestIndex_poll_gps_enabled = sleepIndex;
					return DO_POLL_GPS_ENABLED;
				}
			}
			return todo;
		}
		
		/**
		 * Bookkeeping done under the lock for the chosen action, before the snapshot, so the next
		 * cycle does not choose the same action again.
		 */
		private void updateStatus(int todo)
		{
			switch (todo)
			{
			case DO_STARTENGINE:
			case DO_RESUMEENGINE:
				// Update denied flag
				update_denied();
				break;
			case DO_GPSSTATUS:
				// Current is marked as reaching the wanted GPS status before NNG is told, by
				// do_gpsstatus outside the lock.
				mCurrent.gpsStatus = mWanted.gpsStatus;
				break;
			case DO_ASSUME_GPS_CONNECTED:
				mWanted.gpsStatus = GPS_CONNECTED;
				break;
			// Drops the stuck transition: shows the startup timeout popup and reports the engine
			// as CREATED, which clears GPS state and drops services.
			case DO_ENGINESTATUS_TIMEOUT:
				D2(logname, EngineStatusName(mCurrent.status) + " TIMEOUT");
				Application.anApplication.cancelStartupTimeout();
				Application.anApplication.startupTimeoutPopup();
				EngineStatus(NNG.NNG_ENGINE_CREATED);
				break;
			case DO_LOWMEMORY:
				mWanted.lowMemory = false;
				break;
			case DO_TIMECHANGE:
				mWanted.timeChange = false;
				break;
			case DO_CALLNNG:
				// Removes the runnable peeked in runCycle.
				wantCallNNG.poll();
				break;
			case DO_POLL_GPS_ENABLED:
				// Update denied flag
				update_denied();
				break;
			case DO_LOCCHANGED_GPS:
				// Discards NMEA entries already handled, so the snapshot's head is the next
				// unprocessed sentence.
				remove_stale_nmea();
				break;
			}
		}
	
		private void remove_stale_nmea()
		{
			// Example: queue counters 1, 2, 3 with 1 processed removes 1; do_locchanged_gps then
			// handles 2 and the next cycle removes it.
			while (!mWanted.nmeaQueue.isEmpty() && mWanted.nmeaQueue.element().received <= nmeaReceived_processed_at)
			{
				mWanted.nmeaQueue.remove();
			}
		}
	
		/**
		 * Both listeners denied sets the wanted GPS status to GPS_DENIED; otherwise a wanted
		 * GPS_DENIED becomes GPS_ENABLED, which do_gpsstatus turns into connected.
		 */
		private void update_denied()
		{
			// GPS counts as denied only if both the location and the NMEA listener report it
			boolean denied = LocationListenerImpl.isGpsDenied() && NmeaListenerImpl.isGpsDenied();
			D5(logname, "update_denied: isGpsDenied = " + denied + ", ui_gpsListener = " + mWanted.ui_gpsListener + ", gpsStatus = " + mCurrent.gpsStatus + ", mWanted.gpsListener = " + mWanted.gpsListener);
	        if (denied)
	        {
                D5(logname, "user had turned GPS off, while iGO was suspended");
                mWanted.gpsStatus = ServerRunner.GPS_DENIED;
	        }
	        else if (mWanted.gpsStatus == ServerRunner.GPS_DENIED)
	        {
                D5(logname, "user had turned GPS on, while iGO was suspended");
                mWanted.gpsStatus = ServerRunner.GPS_ENABLED;
	        }
		}
	
		private static String todoName(int todo)
		{
			switch(todo)
			{
			case DO_LOWMEMORY:
				return "DO_LOWMEMORY";
			case DO_STARTENGINE:
				return "DO_STARTENGINE";
			case DO_RESUMEENGINE:
				return "DO_RESUMEENGINE";
			case DO_SUSPENDENGINE:
				return "DO_SUSPENDENGINE";
			case DO_STOPENGINE:
				return "DO_STOPENGINE";
			case DO_SLEEP:
				return "DO_SLEEP";
			case DO_ENGINESTATUS_TIMEOUT:
				return "DO_ENGINESTATUS_TIMEOUT";
			case DO_ENGINESTATUS_AS_WANTED:
				return "DO_ENGINESTATUS_AS_WANTED";
			case DO_GPSSTATUS:
				return "DO_GPSSTATUS";
			case DO_ASSUME_GPS_CONNECTED:
				return "DO_ASSUME_GPS_CONNECTED";
			case DO_LOCCHANGED_NETWORK:
				return "DO_LOCCHANGED_NETWORK";
			case DO_LOCCHANGED_GPS:
				return "DO_LOCCHANGED_GPS";
			case DO_SATSCHANGED_GPS:
				return "DO_SATSCHANGED_GPS";
			case DO_ORIENTATIONCHANGED:
				return "DO_ORIENTATIONCHANGED";
			case DO_TIMECHANGE:
				return "DO_TIMECHANGE";
			case DO_CALLNNG:
				return "DO_CALLNNG";
			case DO_GARBAGECOLLECT:
				return "DO_GARBAGECOLLECT";
			case DO_ANDROIDGO:
				return "DO_ANDROIDGO";
			case DO_INTERRUPTED:
				return "DO_INTERRUPTED";
			case DO_POLL_GPS_ENABLED:
				return "DO_POLL_GPS_ENABLED";
			case DO_SETLOCATIONLISTENER:
				return "DO_SETLOCATIONLISTENER";
			case DO_RUNCYCLE:
				return "DO_RUNCYCLE";
			default:
				return "todoName: <update this table>";
			}
		}

		/**
		 * Needs NNG fully loaded, otherwise the application exits. Sets orientation and
		 * parameters, picks a device ID by the locked_to setting, then starts the engine and polls
		 * every 100 ms until it leaves the changing and CREATED states; a failed start exits the
		 * application.
		 */
		private void do_startengine(Current current)
		{
			// Check if NNG is fully loaded
	        if (Application.NNG_FullyLoaded)
	        {
				int new_orientation = Application.anApplication.getResources().getConfiguration().orientation;
				setOrientation(new_orientation);
	
	            String device_ID = null;
	
	            // Find desired device id from config
	            IgoActivity iActivity = Application.getIgoActivity();
	            setStartEngineIntParams(iActivity);

	            // locked_to chooses the ID source; unknown values use the IMEI, SD id, Android ID
	            // chain below.
	            String locked_to = Config.getString("android", "locked_to", Config.def_locked_to);

	        // G71G: read the device id from the "gps_uuid" file instead
	        boolean skipAndroidIdentifiers = false;
	        // For matching models only the file's first line is used, with colons removed:
	        // "AA:BB:CC" becomes "AABBCC". If reading fails or the file is empty, device_ID stays
	        // null and the application exits below.
	        for (String model : Config.gravis71g_build_model_names)
	        {
	                if (model.equals(Build.MODEL))
	                {
	                        skipAndroidIdentifiers = true;
	                        break;
	                }
	        }
	            // For matching models the ID comes only from the file, with none of the other
	            // sources tried.
	            if (skipAndroidIdentifiers)
	            {
	                File file = new File("/data/misc/wifi/gps_uuid");
	                try (BufferedReader br = new BufferedReader(new FileReader(file)))
	                {
	                    String line = br.readLine();
	                    if (line != null)
	                    {
	                        device_ID = line.replaceAll(":", "");
	                    }
	                }
	                catch (IOException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	            else
	            if ("imei".equalsIgnoreCase(locked_to))
	                {
	                // IMEI, falling back to the Android ID.
	                device_ID = getImei(iActivity);
	                if (device_ID == null)
	                {
	                    device_ID = getAndroidId(iActivity);
	                }
	                }
	                else if ("android.os.Build.SERIAL".equalsIgnoreCase(locked_to))
	                {
	                    device_ID = android.os.Build.SERIAL;
	                }
	                else if ("sdid".equalsIgnoreCase(locked_to))
	                {
	                    device_ID = getSDID(true);
	                }
	                else if ("cid".equalsIgnoreCase(locked_to))
	                {
	                    device_ID = getSDID(false);
	                }
	                else if ("device_id".equalsIgnoreCase(locked_to))
	                {
	                    device_ID = (iActivity != null) ? iActivity.getDeviceId_2() : null;
	                }
	                else if ("android_id".equalsIgnoreCase(locked_to))
	                {
	                    device_ID = getAndroidId(iActivity);
	                }
	                else
	                {
	                    // Default chain: IMEI, then SD ids with short forms, then Android ID.
	                    device_ID = getImei(iActivity);

	                    if (device_ID == null)
	                    {
	                        device_ID = getSDID(true);
	                    }

	                    // Try to get Android ID as a last resort
	                    if (device_ID == null)
	                    {
	                        device_ID = getAndroidId(iActivity);
	                    }
	                }
	
	            // Without any device ID the engine is never started and the application exits.
	            if (device_ID == null)
	            {
	                Application.anApplication.alert(R.string.imei_error);
	                D2(logname, "Not starting engine: neither IMEI nor AndroidId nor SD card id is available");
	                Application.exit(true);
	                return;
	            }
	            else
	            {
	                D5(logname, "Device ID: " + device_ID);
	            }
	            NNG.SetDeviceId(device_ID);
	
	            if (iActivity != null)
	            {
	                iActivity.SetPlatformID();
	            }
	            Application.saveCurrentLocale();
	
	            // Factory reset check
	            DataInstaller.checkFactoryReset(iActivity);
	
	            // StartEngine is called with the status set to CREATED even after a stop; current
	            // is a snapshot, so it still shows the old status in the log below.
	            if (current.status == NNG.NNG_ENGINE_STOPPED)
	            {
	            	// We need to lie here
	            	D3(logname, "Resetting current.status to NNG.NNG_ENGINE_CREATED");
	            	mCurrent.status = NNG.NNG_ENGINE_CREATED;
	            }
	
	            Application.anApplication.registerInterfaces();

	            ProgramPhases.getInstance();
	
	            long time1 = 0, time2 = 0;

	            D5(logname, "current.status = " + EngineStatusName(current.status));
	
	            // Measure the start time
	            time1 = android.os.SystemClock.elapsedRealtime();
	
	            boolean ok = NNG.StartEngine();

	            
	            // Give it some time to start
	            while (ok)
	            {
	            	// Stops polling once EngineStatus, on another thread, reports a settled status
	            	// other than CREATED; an interrupt also stops it.
	            	synchronized(this)
	            	{
	            		if (!mCurrent.isChanging() && mCurrent.status != NNG.NNG_ENGINE_CREATED)
	            		{
	            			break;
	            		}
	            	}
	            	try
	            	{
	            		sleep(100);
	            	}
	            	catch (InterruptedException e)
	            	{
	            		break;
	            	}
	            }
	
	            time2 = android.os.SystemClock.elapsedRealtime();
	            D4(logname, "NNG.StartEngine " + (ok ? "OK" : "problem") + ". Elapsed time: " + (time2 - time1));
	
				// Fetched again because the activity may have changed during startup.
				iActivity = Application.getIgoActivity();
	            if (iActivity != null)
	            {
	                iActivity.hideLoadAnimation();
	            }
	            synchronized(this)
	            {
		            D5(logname, "mCurrent.status = " + EngineStatusName(mCurrent.status));
		            // A settled status that is not running means the start failed.
		            if (!mCurrent.isChanging() && !mCurrent.isRunning())
		            {
		                D2(logname, "Engine start failed.");
		                Application.exit(true);
		            }
	            }
	        }
	        else
	        {
	            D2(logname, "Not starting engine as NNG not fully loaded");
	            Application.exit(true);
	        }
		}

		/**
		 * Stops NNG, runs and clears the stop callbacks, then ends the worker; the next request
		 * creates a new one.
		 */
		private void do_stopengine()
		{
			NNG.StopEngine();
	
	        // Mark the intro as not ended
            NNG.SetIntroEnded(false);
	
			Application.anApplication.unregisterInterfaces();
	
	        for (Runnable r : sEngineStoppedCallbacks)
	        {
	        	r.run();
	        }
	        sEngineStoppedCallbacks.clear();
	
	        D4(logname, "NNG.StopEngine done");
	        // The run loop sees this before the next cycle and exits, and its finally block clears
	        // the static reference.
	        terminateThreadRequested = true;
		}
	
		/**
		 * now is the cycle's time, stored to give 30 seconds before a GPS-lost check.
		 */
		private void do_resumeengine(final long now)
		{
	        // We are getting loaded to the foreground
	        D5(logname, "NNG.Resume prepare");
	        NNG.Resume();
	        D5(logname, "NNG.Resume done");
	
	        IgoActivity activity =Application.getIgoActivity();
	        if (activity != null)
	        {
	            activity.hideLoadAnimation();
	        }
	
	        resumed_at = now;
		}

		private void do_suspendengine()
		{
			// We are going to background
	        NNG.Suspend();
	        D4(logname, "NNG.Suspend done: freeMemory = " + (Application.freeMemory() >> 10) + " KB");
		}
	
		/**
		 * Maps the wanted GPS status to one NNG call; updateStatus has already copied it into
		 * Current.
		 */
		private void do_gpsstatus(final Wanted wanted)
		{
			switch (wanted.gpsStatus)
			{
				case GPS_DISCONNECTED:
					D5(logname, "NNG.GpsConnect(false)");
	                NNG.GpsConnect(false);
	                break;
	            case GPS_CONNECTED:
	                D5(logname, "NNG.GpsConnect(true)");
	                NNG.GpsConnect(true);
	                break;
	            case GPS_LOST:
	                D5(logname, "NNG.GpsLost");
	                NNG.GpsLost();
	                break;
	            case GPS_DENIED:
	                D5(logname, "NNG.GpsDenied");
	                NNG.GpsDenied();
	                break;
	            // GPS_ENABLED is never kept: both records become CONNECTED under the lock before
	            // NNG.GpsEnabled is called.
	            case GPS_ENABLED:
	                // Enabled GPS is treated as connected
					synchronized(this)
					{
						mWanted.gpsStatus = GPS_CONNECTED;
						mCurrent.gpsStatus = mWanted.gpsStatus;
					}

					D5(logname, "NNG.GpsEnabled");
	                NNG.GpsEnabled();
	                break;
			}
		}
	
		/**
		 * Location and NMEA listeners are switched together, and the time is recorded for the
		 * one-second throttle.
		 */
		private void do_setlocationlistener(final Wanted wanted)
		{
			LocationListenerImpl.setLocationListener(wanted.combined_gpslistener);
			NmeaListenerImpl.setNmeaListener(wanted.combined_gpslistener);
			setLocationListener_processed_at = android.os.SystemClock.elapsedRealtime();
		}
	
		/**
		 * Only marks state; the pending location is processed on a later cycle. A GPS fix also
		 * restarts the GPS-lost timer.
		 */
		private void do_assume_gps_connected(final Wanted wanted)
		{
            D5(logname, "GPS now assumed connected");
            no_locchanged_yet = false;
            if (!wanted.network_provider)
            {
                locChanged_valid_processed_at = wanted.loc_requested_at;
            }
		}

      public void runOnHandlerThread(Runnable command)
      {
      	// A call from the handler thread itself runs inline instead of being queued behind itself.
      	if(Thread.currentThread() != mHandlerThread)
      	{
        	mHandler.post(command);
      	}
      	else
      	{
      		command.run();
      	}
      }

		/**
		 * While on the road, network positions are ignored. Otherwise one is used only as the
		 * first position, or once no valid GPS fix has arrived for
		 * network_timeout. Example: timeout 20000 and last fix at 100000;
		 * network positions before 120000 are dropped. Either way the location is marked processed
		 * so it is not retried.
		 */
		private void do_locchanged_network(final Wanted wanted, final long now)
		{
            if (isOnTheRoad(now))
            {
                D5(logname, "Network position not used for navigation");
            }
            else if (!first_position_processed || (locChanged_valid_processed_at + Config.network_timeout <= now))
            {
                // A network fix is passed on with speed zero.
                wanted.loc.setSpeed(0);
                NNG.onLocationChanged(wanted.loc);
                D3(logname, "network position processed. It will not affect our expiration timer.");
        		D3(logname, String.format("proc time: %d, now: %d., delta: %d. First pos processed: %b",
        																								locChanged_valid_processed_at + Config.network_timeout,
        																								now,
        																								locChanged_valid_processed_at + Config.network_timeout - now,
        																								first_position_processed));
                first_position_processed = true;
            }
            else
            {
                D5(logname, "Dropping network position as we have fresh GPS signal");
            }
            // Marked processed in every branch, so a dropped position is not chosen again.
            locChanged_processed_at = wanted.loc_requested_at;
		}
	
		/**
		 * Handles at most one stored location and one NMEA sentence per call, and restarts the
		 * GPS-lost timer for each.
		 */
		private void do_locchanged_gps(final Wanted wanted, final long now)
		{
			// Drop duplicate positions
	        if (wanted.loc_requested_at != locChanged_processed_at)
	        {
	        	locChanged_processed_at = wanted.loc_requested_at;
	        	locChanged_valid_processed_at = wanted.loc_requested_at;
	            NNG.onLocationChanged(wanted.loc);
	        }
	        // Uses the snapshot's queue head, which updateStatus left as the oldest unprocessed
	        // sentence.
	        if (wanted.nmea_requested_at != nmeaReceived_processed_at)
	        {
	        	NmeaEvent ne = wanted.nmeaQueue.element();
	        	nmeaReceived_processed_at = ne.received;
	        	locChanged_valid_processed_at = now;
	        	NNG.onNmeaReceived(ne.timestamp, ne.sentence);
	        }
            first_position_processed = true;
		}
	
		private void do_satschanged_gps(final Wanted wanted)
		{
			if (wanted.sats_requested_at != satsChanged_processed_at)
			{
				satsChanged_processed_at = wanted.sats_requested_at;
	            NNG.onSatellitesChanged();
			}
		}
	
		/**
		 * Before the intro has ended NNG is not told, yet the orientation is still recorded as
		 * current, so it is not retried.
		 */
		private void do_orientationchanged(final Wanted wanted, IMapView mapView)
		{
			D5(logname, "do_orientationchanged: " + orientation_current + " -> " + wanted.orientation);
			if ((orientation_current != wanted.orientation) && NNG.IsIntroEnded())
	        {
	            NNG.OrientationChanged(wanted.orientation);
	            D5(logname, "NNG.OrientationChanged completed");
	        }
	
			orientation_current = wanted.orientation;
		}
	
		private void do_timechange()
		{
	        NNG.SendTimeChangedEvent();
		}
	
		/**
		 * Reports free memory to NNG and logs before and after; the gain shown is the difference
		 * between the two readings.
		 */
		private void do_garbagecollect(final long now)
		{
	        int freeMemory = Application.freeMemory();
	        D5(logname, "Free memory = " + (freeMemory >> 10) + " KB");
	
	        NNG.SetJavaFreeMemory(freeMemory);
	
	        int freeMemoryAfter = Application.freeMemory();
	        D5(logname, "After freeing = " + (freeMemoryAfter >> 10) + " KB  (Gain: " + (0.0 + freeMemoryAfter - freeMemory) / 1024 + " KB)");
	    	
	        memorywatcher_last = now;
		}
		
		/**
		 * Counts completed waits in do_sleep; checkSleep compares it to
		 * sleepTestIndex_poll_gps_enabled.
		 */
		int sleepIndex = 0;

		// Variables for waitForWait
		private boolean[] sleepEvent = {false};
		
		/**
		 * Called with this object's monitor held. Signals waitForWait first, then waits unless a
		 * notification is pending; foreground waits last max_timeout_foreground, deep sleeps use
		 * the background timeout or wait with no limit.
		 */
		private void do_sleep()
		{
			// We will go to sleep, tell this to any other thread
        	synchronized(sleepEvent)
        	{
        		sleepEvent[0] = true;
        		sleepEvent.notifyAll();
        	}
        	
			// A pending wake-up skips the wait; sleepIndex does not advance then.
			if (notified)
			{
                notified = false;
			}
			else
			{
				boolean notifyNNG = false;
				try
				{
			        if (!sleep_well)
			        {
			        	// Just wait the engine
		            	wait(max_timeout_foreground);
		            }
			        else
			        {
			        	// During a deep sleep NNG is told it may wait without limit, and the
			        	// finally block always undoes it.
			        	if (Application.NNG_FullyLoaded)
			        	{
			        		// Prewaiting
			        		notifyNNG = true;
			        		NNG.setWaitInfinitely(true);
			        	}
		                if (Config.memorywatcher_timeout_background > 0l)
		                {
		                    wait(Config.memorywatcher_timeout_background);
		                }
		                else
		                {
		                    wait();
		                }
			        }
				}
		        catch (InterruptedException e)
	    		{
	    			// Interrupt leads checkAbnormalStatus to queue a stop, and a stopped engine
	    			// leads to DO_INTERRUPTED.
	    			interrupted = true;
	    		}
	    		finally
	    		{
	        		if (notifyNNG)
		        	{
	                    NNG.setWaitInfinitely(false);
		        	}
	    			notified = false;
	    			sleepIndex++;
	    		}
	        }
		}

		/**
		 * Start parameters written into NNG.intParams before StartEngine; the timeout default
		 * matches the worker's own transition timeout.
		 */
		private void setStartEngineIntParams(IgoActivity iActivity)
		{
			Application.ScreenSizes size = Application.anApplication.getScreenSizes();

			NNG.intParams[NNG.INTPARAM_STARTENGINE_TIMEOUT] = Config.getInt("debug", "startengine_timeout", 120000);
			NNG.intParams[NNG.INTPARAM_CACHESIZE] = Config.getInt("debug", "cache_size", 20000000);
			NNG.intParams[NNG.INTPARAM_screen_x] = size.mSize_x;
			NNG.intParams[NNG.INTPARAM_screen_y] = size.mSize_y;
			NNG.intParams[NNG.INTPARAM_screen_x2] = size.mSize_x2;
			NNG.intParams[NNG.INTPARAM_screen_y2] = size.mSize_y2;
		}

		/**
		 * Caller must hold this monitor; the flag keeps the wake-up when the worker is not
		 * waiting.
		 */
		private void notifyStatusThread()
		{
			notified = true;
			notify();
		}

		/**
		 * Caches each NNG answer for five seconds. Example: true at 10000 is reused until 15000
		 * without calling NNG.
		 */
		private boolean isOnTheRoad(final long now)
		{
			boolean ontheroad;
	
			if (ontheroad_was_true_at + 5000 > now)
			{
				ontheroad = true;
				D5(logname, "ontheroad cached true");
			}
			else if (ontheroad_was_false_at + 5000 > now)
			{
				ontheroad = false;
				D5(logname, "ontheroad cached false");
			}
			else
			{
				ontheroad = NNG.isOnTheRoad();
				if (ontheroad)
				{
					ontheroad_was_true_at = now;
				}
				else
				{
					ontheroad_was_false_at = now;
				}
			}
			return ontheroad;
		}
	
		/**
		 * Example: a callback created with index 0 but arriving after a restart set the index to 1
		 * is dropped; the worker is woken either way.
		 */
		public synchronized void callNNG(Runnable c, int engineIndex)
		{
			if (engineIndex == getEngineIndex())
			{
	        	wantCallNNG.add(c);
			}
	        else
	        {
	        	D3(logname, "callNNG: dropped rotten callback " + engineIndex + " vs. " + getEngineIndex());
	        }
			notifyStatusThread(); // Notify status thread
		}

		// called from other threads
		public synchronized void want(int status)
		{
			D5(logname, "wantedStatus: " + EngineStatusName(status));
			mWanted.statusQueue.add(status);
			notifyStatusThread(); // Notify status thread
		}
	
		public synchronized void onLocationChanged(Location loc)
		{
			// Only the latest location is kept; an older unprocessed one is replaced.
			mWanted.loc_requested_at = android.os.SystemClock.elapsedRealtime();
			mWanted.loc = loc;
			notifyStatusThread(); // Notify status thread
		}
	
		public synchronized void onSatellitesChanged()
		{
			mWanted.sats_requested_at = android.os.SystemClock.elapsedRealtime();
			notifyStatusThread(); // Notify status thread
		}

		public synchronized void onNmeaReceived(long timestamp, String nmea)
		{
			// nmea_requested_at is a counter, not a time; each sentence gets the next number, used
			// later to tell processed entries apart.
			mWanted.nmeaQueue.add(new NmeaEvent(++mWanted.nmea_requested_at, timestamp, nmea));
			notifyStatusThread(); // Notify status thread
		}

		public synchronized void wantGpsStatus(int gpsStatus)
		{
			mWanted.gpsStatus = gpsStatus;
			notifyStatusThread(); // Notify status thread
		}
	
        /**
         * If TRUE, iGO UI and interfaces (Activity) are visible to User and expecting an updated state from GPS.
         * @param wantListener The new interest.
         */
        synchronized void uiWantGpsListener(boolean wantListener)
        {
    		D5(logname, "uiWantGpsListener(" + wantListener + ")");
        	if ((wantListener) && (LocationListenerImpl.isGpsDenied()) && (NmeaListenerImpl.isGpsDenied()))
        	{
        		// Force a transition to GPS_DENIED on the next cycle
        		mCurrent.gpsStatus = GPS_CONNECTED;
        		mWanted.gpsStatus = GPS_DENIED;
        	}
        	else
        	{
        		mWanted.ui_gpsListener = wantListener;
        	}
			notifyStatusThread(); // Notify status thread
        }

        public synchronized void onLowMemory()
        {
        	mWanted.lowMemory = true;
			notifyStatusThread(); // Notify status thread
        }

        private int orientation_current = -1;
        public synchronized void wantOrientation(int orientation)
        {
        	mWanted.orientation = orientation;
			notifyStatusThread(); // Notify status thread
        }

		/**
		 * Called by the engine side on each status change. Updates Current, starts the transition
		 * timer on entering a changing status, then runs the side effects for the new status and
		 * wakes the worker.
		 */
		public synchronized void EngineStatus(int status)
		{
			final int origStatus = mCurrent.status;
			final boolean wasChanging = mCurrent.isChanging();
			switch (status)
			{
				case NNG.NNG_ENGINE_SETTING_FOCUS:
				case NNG.NNG_ENGINE_SET_FOCUS:
				case NNG.NNG_ENGINE_LOSING_FOCUS:
				case NNG.NNG_ENGINE_LOST_FOCUS:
					// Focus reports during start, restart or stop are dropped; Current keeps its
					// status.
					switch (origStatus)
					{
						case NNG.NNG_ENGINE_STARTING:
						case NNG.NNG_ENGINE_RESTARTING:
						case NNG.NNG_ENGINE_JUSTENTERINGMAINLOOP:
						case NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP:
						case NNG.NNG_ENGINE_STOPPING:
							// Drop focus changes while the engine is starting, restarting or stopping
							D4(logname, "EngineStatus: " + EngineStatusName(origStatus) + " -> " + EngineStatusName(status) + " suppressed");
							notifyStatusThread();
							return;
					}
					break;
			}
			D4(logname, "EngineStatus: " + EngineStatusName(origStatus) + " -> " + EngineStatusName(status));
			mCurrent.status = status;
			// The engine wants GPS while running or changing.
			mWanted.gpsListener = mCurrent.isRunning() || mCurrent.isChanging();
			if (mCurrent.isChanging() && !wasChanging)
			{
				status_changing_started_at = android.os.SystemClock.elapsedRealtime();
			}
			switch (status)
			{
			case NNG.NNG_ENGINE_CREATED:
			case NNG.NNG_ENGINE_RESTARTING:
			case NNG.NNG_ENGINE_STOPPED:
			case NNG.NNG_ENGINE_DESTROYED:
                // These statuses drop all pending GPS, location, NMEA and satellite state.
                resetGpsStatusVariables();
				break;
			case NNG.NNG_ENGINE_STARTED:
				update_denied();

				D3(logname, "Starting postStartEngineHooks...");
				// Hooks run on the caller's thread while this monitor is held.
				for (Runnable r : postStartEngineHooks)
				{
					r.run();
				}

				Application.anApplication.runActivityCommand(new Application.IActivityCommand()
				{
					@Override
					public void run(IgoActivity igoActivity)
					{
						igoActivity.releaseFixedOrientation();
					}
				});
				break;
			}
	
			switch (status)
			{
			case NNG.NNG_ENGINE_RESTARTING:
				Application.anApplication.runActivityCommand(new Application.IActivityCommand()
				{
					@Override
					public void run(IgoActivity igoActivity)
					{
						igoActivity.lockCurrentOrientation();
					}
				});
				// -1 matches no wanted orientation, so the orientation is sent again after the
				// restart.
				orientation_current = -1;
				break;
			}
	
			switch (status)
			{
			case NNG.NNG_ENGINE_CREATED:
			case NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP:
			case NNG.NNG_ENGINE_STOPPING:
			case NNG.NNG_ENGINE_STOPPED:
			case NNG.NNG_ENGINE_DESTROYED:
				Application.dropServices(true);
				break;
			}
	
			switch (status)
			{
			case NNG.NNG_ENGINE_RESTARTING:
				// Queued NNG calls from before the restart are discarded and older callbacks
				// become stale.
				engineIndex++;
				D5(logname, "#wantCallNNG = " + wantCallNNG.size());
	            wantCallNNG.clear();
				break;
			case NNG.NNG_ENGINE_STOPPED:
				// A stopped engine exits the application.
				Application.exit(true);
				break;
			}
	
			notifyStatusThread();
		}

		/**
		 * Returns a copy, so callers see a consistent status without holding the lock.
		 */
		private synchronized Current getCurrent()
		{
			return mCurrent.copy();
		}

		public synchronized void requestTimeChange()
		{
			mWanted.timeChange = true;
			notifyStatusThread(); // Notify status thread
		}

		public void waitForWait(long timeout)
		{
			synchronized (sleepEvent)
			{
				sleepEvent[0] = false;
				while (!sleepEvent[0])
				{
					D5(logname, "waitForWait begin");
					try
					{
						// With a positive timeout it waits once and returns whether or not the
						// worker slept; with none it loops until do_sleep sets the flag.
						if (timeout > 0l)
						{
							// A timed wait is done only once
							sleepEvent.wait(timeout);
							break;
						}
						sleepEvent.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				D5(logname, "waitForWait end");
			}
		}

		public synchronized void setGpsListener(boolean wantListener)
		{
			mWanted.gpsListener = wantListener;
			notifyStatusThread(); // Notify status thread
		}

		public static String EngineStatusName(int status)
		{
			switch (status)
			{
			case NNG.NNG_ENGINE_CREATED:
				return "NNG_ENGINE_CREATED";
			case NNG.NNG_ENGINE_STARTING:
				return "NNG_ENGINE_STARTING";
			case NNG.NNG_ENGINE_RESTARTING:
				return "NNG_ENGINE_RESTARTING";
			case NNG.NNG_ENGINE_JUSTENTERINGMAINLOOP:
				return "NNG_ENGINE_JUSTENTERINGMAINLOOP";
			case NNG.NNG_ENGINE_ALMOST_STARTED:
				return "NNG_ENGINE_ALMOST_STARTED";
			case NNG.NNG_ENGINE_STARTED:
				return "NNG_ENGINE_STARTED";
			case NNG.NNG_ENGINE_JUSTLEAVINGMAINLOOP:
				return "NNG_ENGINE_JUSTLEAVINGMAINLOOP";
			case NNG.NNG_ENGINE_STOPPING:
				return "NNG_ENGINE_STOPPING";
			case NNG.NNG_ENGINE_STOPPED:
				return "NNG_ENGINE_STOPPED";
			case NNG.NNG_ENGINE_DESTROYED:
				return "NNG_ENGINE_DESTROYED";
			case NNG.NNG_ENGINE_SETTING_FOCUS:
				return "NNG_ENGINE_SETTING_FOCUS";
			case NNG.NNG_ENGINE_SET_FOCUS:
				return "NNG_ENGINE_SET_FOCUS";
			case NNG.NNG_ENGINE_LOSING_FOCUS:
				return "NNG_ENGINE_LOSING_FOCUS";
			case NNG.NNG_ENGINE_LOST_FOCUS:
				return "NNG_ENGINE_LOST_FOCUS";
			default:
				return "<update this table>";
			}
		}

		/* ============================================================================================================================ */
		/*                                                current data                                                                  */
		/* ============================================================================================================================ */
		
		private static final class Current implements Cloneable
		{
			/**
			 * Status starts at CREATED, which counts as neither running nor changing.
			 */
			int status = NNG.NNG_ENGINE_CREATED;
	        int gpsStatus = ServerRunner.GPS_DISCONNECTED;
	
	        /**
	         * Reads the listener classes live instead of a stored flag, so the value is not frozen
	         * by copy.
	         */
	        public boolean isListening()
			{
				return LocationListenerImpl.isListening() && NmeaListenerImpl.isListening();
			}
	
			/**
			 * Field-by-field clone; Current holds only primitives.
			 */
			public Current copy()
			{
				Current cd = null;
				try
				{
					cd = (Current) clone();
				}
				catch (CloneNotSupportedException e)
				{
					D1(logname, "should not ever happen", e);
					e.printStackTrace();
				}
				return cd;
			}
			
			/**
			 * Running includes all focus states and ALMOST_STARTED.
			 */
			public boolean isRunning()
			{
				switch (this.status)
				{
				case NNG.NNG_ENGINE_ALMOST_STARTED:
				case NNG.NNG_ENGINE_STARTED:
				case NNG.NNG_ENGINE_SETTING_FOCUS:
				case NNG.NNG_ENGINE_SET_FOCUS:
				case NNG.NNG_ENGINE_LOSING_FOCUS:
				case NNG.NNG_ENGINE_LOST_FOCUS:
					return true;
				}
				return false;
			}
	
			/**
			 * Foreground means ALMOST_STARTED, STARTED or SET_FOCUS.
			 */
			public boolean isInForeground()
			{
				switch (this.status)
				{
				case NNG.NNG_ENGINE_ALMOST_STARTED:
				case NNG.NNG_ENGINE_STARTED:
				case NNG.NNG_ENGINE_SET_FOCUS:
					return true;
				}
				return false;
			}
	
			/**
			 * Every status not listed as settled counts as changing, including any unknown value.
			 */
			public boolean isChanging()
			{
				switch (this.status)
				{
				case NNG.NNG_ENGINE_CREATED:
				case NNG.NNG_ENGINE_ALMOST_STARTED:
				case NNG.NNG_ENGINE_STARTED:
				case NNG.NNG_ENGINE_STOPPED:
				case NNG.NNG_ENGINE_DESTROYED:
				case NNG.NNG_ENGINE_SET_FOCUS:
				case NNG.NNG_ENGINE_LOST_FOCUS:
					return false;
				}
				return true;
			}
		}

		private static final class Wanted implements Cloneable
		{
			/**
			 * Statuses queued by want; only the worker removes them.
			 */
			Queue<Integer> statusQueue = new ArrayDeque<Integer>();
            Location loc;
            Queue<NmeaEvent> nmeaQueue = new ArrayDeque<NmeaEvent>();
            /**
             * Counter of NMEA sentences received, compared with nmeaReceived_processed_at.
             */
            long nmea_requested_at;
            long loc_requested_at;
            long sats_requested_at;
            int gpsStatus = ServerRunner.GPS_DISCONNECTED;
            boolean lowMemory = false;
            volatile int orientation = -1;
            boolean network_provider;

            boolean gpsListener = false;
            /**
             * Starts true, so GPS listens once the engine also wants it, until the UI says
             * otherwise.
             */
            boolean ui_gpsListener = true;
            boolean combined_gpslistener;
            boolean prechecked_androidgo;
	        ResumeHandler.State prechecked_resumedStatus;

	        boolean timeChange = false;

			/**
			 * Clone is shallow, so statusQueue and loc stay shared; nmeaQueue is copied so the
			 * snapshot's head does not move under new arrivals.
			 */
			public Wanted copy()
			{
				Wanted wd = null;
				try
				{
	        		wd = (Wanted) clone();
	        		wd.nmeaQueue = new ArrayDeque<NmeaEvent>(nmeaQueue);
	            }
	            catch (CloneNotSupportedException e)
	            {
                    D1(logname, "should not ever happen", e);
	                e.printStackTrace();
	            }
				return wd;
			}
		}

		/**
		 * The sleepIndex value at the last GPS-enabled poll.
		 */
		int sleepTestIndex_poll_gps_enabled = 0;
		/**
		 * Time the current transition began; checkStatus times it out after the configured start
		 * timeout.
		 */
		private long status_changing_started_at = 0;

		/**
		 * received is the sentence's counter value, timestamp and sentence are passed to
		 * NNG.onNmeaReceived.
		 */
		private static class NmeaEvent implements Cloneable
		{
			long received, timestamp;
			String sentence;
			
			NmeaEvent(long received, long timestamp, String nmea)
			{
				super();
				this.received = received;
				this.timestamp = timestamp;
				this.sentence = nmea;
			}
		}

		/**
		 * True for a status numerically between NNG_ENGINE_STARTED and NNG_ENGINE_STOPPED, so it
		 * depends on how those constants are numbered.
		 */
		public boolean isStopping()
		{
			return this.mCurrent.status > NNG.NNG_ENGINE_STARTED && this.mCurrent.status < NNG.NNG_ENGINE_STOPPED;
		}
	}

}
