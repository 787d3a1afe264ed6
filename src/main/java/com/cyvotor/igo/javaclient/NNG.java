/*
 * Connects Java code to the native navigation library: the static native methods call into that
 * library, and the public Java methods mostly forward to Application, ServerRunner, the map view
 * or the text-to-speech layer. The static initializer runs reInit, which fills objParams from
 * Config and Build and then calls loadNative to rebuild the library and data folders, load the JNI
 * library once and change into the server start directory. Application.NNG_FullyLoaded is
 * recomputed from the nativeLoaded and notFullyLoaded flags after each change to either one.
 * Location fixes are turned into the flat argument list of GpsDataUpdate, and engine status codes
 * switch outgoing HTTP requests on and off.
 */
package com.cyvotor.igo.javaclient;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.Batch;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.javaclient.gps.GpsHacks;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.view.IMapView;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** class with method prototypes for calling iGO API */
public final class NNG {
	private static final String logname = "NNG";
	/**
	 * Immutable result of a block-device lookup; a failed lookup yields major and minor 0 with
	 * valid set to false.
	 */
	public static class MajMinNumbers {
		MajMinNumbers(int major,int minor,boolean valid) {
			this.major=major;
			this.minor=minor;
			this.valid=valid;
		}
		public final int major, minor;
		public final boolean valid;
	}
	/**
	 * Gives the native overload a two-element array to fill as major then minor; on a false return
	 * the array contents are ignored and a zeroed, invalid result is returned instead.
	 */
	public static MajMinNumbers GetBlockDeviceMajMin(String path) {
		int[] majmin=new int[2];
		if(GetBlockDeviceMajMin(path,majmin))
			return new MajMinNumbers(majmin[0],majmin[1],true);
		return new MajMinNumbers(0,0,false);
	}
	private static native boolean GetBlockDeviceMajMin(String path,int[] majmin);

	public static final int INTPARAM_DELETEPRL = 0;
	public static final int INTPARAM_CACHESIZE = 1;
	public static final int INTPARAM_STARTENGINE_TIMEOUT = 2;
	public static final int INTPARAM_screen_x = 4;
	public static final int INTPARAM_screen_y = 5;
	public static final int INTPARAM_screen_x2 = 6;
	public static final int INTPARAM_screen_y2 = 7;
	/**
	 * Sizes intParams, so it must stay one greater than the highest INTPARAM index (7); index 3
	 * has no named constant.
	 */
	private static final int INTPARAM_count = 8;
	public static final int[] intParams = new int[INTPARAM_count];

	public static final int OBJPARAM_SAVEDIR = 0;
	public static final int OBJPARAM_LIBEGL = 1;
	public static final int OBJPARAM_OSBUILD_DEVICE = 5;
	public static final int OBJPARAM_OSBUILD_PRODUCTBRAND = 6;
	public static final int OBJPARAM_OSBUILD_PRODUCTMODEL = 7;
	public static final int OBJPARAM_OSBUILD_PRODUCT = 8;
	public static final int OBJPARAM_LINKED_ROOT = 9;
	public static final int OBJPARAM_CLIENT_PACKAGE = 10;
	public static final int OBJPARAM_OSBUILD_VERSION_RELEASE = 11;
	/**
	 * The OBJPARAM indices are not declared in numeric order, but together they cover 0 to 12 with
	 * no gaps.
	 */
	public static final int OBJPARAM_SDCARDROOT = 3;
	public static final int OBJPARAM_SDCARDDIR = 4;
	public static final int OBJPARAM_NATIVE_LIBRARY_DIR = 12;
	/**
	 * Must stay one greater than the highest OBJPARAM index (12), or setParams would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int OBJPARAM_count = 13;
	public static Object[] objParams = new Object[OBJPARAM_count];

	/**
	 * Synchronized on the class, so two threads cannot run the folder rebuild and library load at
	 * the same time; calling it again refreshes objParams, but loadNative only does real work when
	 * its gating condition holds.
	 */
	public static synchronized void reInit() {
		setParams();
		loadNative();
	}
	/**
	 * Reads Config and Application.anApplication, so both must be ready before NNG is first
	 * touched, because the static initializer calls this.
	 */
	private static void setParams() {
		objParams[OBJPARAM_SAVEDIR] = Config.serverStartDir + "save";
		objParams[OBJPARAM_LIBEGL] = Config.find_libEGL();
		// The best visual approximates of the available build information
		objParams[OBJPARAM_OSBUILD_DEVICE] = Build.DEVICE;
		objParams[OBJPARAM_OSBUILD_PRODUCTBRAND] = Build.BRAND;
		objParams[OBJPARAM_OSBUILD_PRODUCTMODEL] = Build.MODEL;
		objParams[OBJPARAM_OSBUILD_PRODUCT] = Build.PRODUCT;
		objParams[OBJPARAM_OSBUILD_VERSION_RELEASE] = Build.VERSION.RELEASE;
		objParams[OBJPARAM_SDCARDROOT] = Config.sdcardRoot;
		objParams[OBJPARAM_SDCARDDIR] = Config.sdcardDir;
		objParams[OBJPARAM_LINKED_ROOT] = "android_linked_root";
		objParams[OBJPARAM_CLIENT_PACKAGE] = Config.packageName;

		ApplicationInfo aInfo = Application.anApplication.getApplicationInfo();
		objParams[OBJPARAM_NATIVE_LIBRARY_DIR] = aInfo.nativeLibraryDir;		
		
	}

	/**
	 * Becomes true only after System.loadLibrary and forceCaching have returned, and is never
	 * reset, so the library is loaded at most once per process.
	 */
	private static boolean nativeLoaded = false;
	/**
	 * Stays true while folder setup is incomplete, which lets the next loadNative call retry even
	 * after the library is loaded.
	 */
	private static boolean notFullyLoaded = false;

	// set up parameters and load the native library when the class is first used
	static {
		// An UnsatisfiedLinkError from loadLibrary is an Error, so it propagates out of this
		// initializer unchanged, and later uses of the class then fail with NoClassDefFoundError.
		reInit();
	}

	/**
	 * Volatile, so a write from one thread is seen by other threads without locking.
	 */
	public static volatile boolean javaPainting = false;
	
	private static void loadNative() {
		// Does the work when the library is not yet loaded, when an earlier attempt left setup
		// incomplete, or when the configuration asks for a recheck after every restart; otherwise
		// it only logs that it skipped.
		if(nativeLoaded==false || notFullyLoaded==true || Config.getBool("android", "recheck_igo_folder_after_restart", Config.def_recheck_igo_folder_after_restart))
		{
			Application.D4(logname, "loadNative");

			Resources sys_res = Application.anApplication.getResources();

			// Clears NNG_FullyLoaded for as long as the rebuild runs, so other code never sees the
			// fully loaded state while the folders are being changed.
			notFullyLoaded = true;
			setFullyLoaded();
			Exception rebuildDataDirException = null;
			boolean sentinelMismatch = true;
			try {
				// Its negation is passed to both the library-folder and the data-folder rebuild;
				// if sentinelMatch throws, the library-folder rebuild is skipped and the exception
				// is reported below.
				sentinelMismatch = !Application.sentinelMatch(sys_res);
				DataInstaller.RebuildLibDir(sys_res, sentinelMismatch);
			}catch (Exception e) {
				rebuildDataDirException = e;
			}
			// Reports a library-folder failure before the library is loaded; loading still goes
			// ahead either way.
			showRebuildError(sys_res, rebuildDataDirException);

			if(nativeLoaded==false)
			{
				System.loadLibrary("igo_jni");
				// Runs right after the load and before nativeLoaded is set, so the flag only turns
				// true once both calls have returned.
				forceCaching();
				nativeLoaded = true;
				setFullyLoaded();
			}


			// A failed chdir keeps notFullyLoaded true, so the next reInit retries, and it tells
			// the user which folder is missing.
			if(!chdir(Config.serverStartDir))
			{
				notFullyLoaded = true;
				setFullyLoaded();

				NNG.MessageBox(Application.anApplication.getString(R.string.missing_or_incomplete_folder) + "\n" + Config.serverStartDir, sys_res.getString(R.string.app_name), 0);
			}else{
				// The data folder is rebuilt only if the library folder rebuilt without error.
				if(rebuildDataDirException==null)
				{
					try{
						// An exception returned here, rather than thrown, still lets
						// notFullyLoaded become false and the config reload run, and it is
						// reported afterwards; a thrown exception skips both.
						rebuildDataDirException = DataInstaller.RebuildDataDir(sys_res, sentinelMismatch);
						notFullyLoaded = false;
						setFullyLoaded();
						Config.reload(5); // ensure that new/added cfg will be read fore iGO,iGOThread start
					}catch (Exception e) {
						rebuildDataDirException = e;
					}
					showRebuildError(sys_res, rebuildDataDirException);
				}

				Application.D4(logname, "loadNative() finished");
			}
		}else{
			Application.D5(logname, "loadNative() skipped");
		}
	}

	/**
	 * Does nothing for a null exception; otherwise it always logs, and shows a message box only
	 * while Application.NNG_shouldMessageBoxOnRebuildDataDirFailure is set, then clears that flag
	 * so later failures are only logged.
	 */
	private static void showRebuildError(Resources sys_res, Exception rebuildDataDirException)
			throws Resources.NotFoundException {
		if(rebuildDataDirException!=null){
			Application.D1(logname, rebuildDataDirException.getMessage(), rebuildDataDirException);
			if(Application.NNG_shouldMessageBoxOnRebuildDataDirFailure)
			{
				String message =  Config.getString("android", "customMissingContentMessage", Config.def_customMissingContentMessage);
				// An empty configured message falls back to the generic missing-folder text
				// followed by the exception's localized message.
				if("".equals(message))
					message= Application.anApplication.getString(R.string.missing_or_incomplete_folder) + "\n" + rebuildDataDirException.getLocalizedMessage();
				
				// to avoid exit after user clicks on message box button (only used for serious error)
				if(Application.getIgoActivity()!=null){
					Application.getIgoActivity().mNoSystemExit = true;
				}
				NNG.MessageBox(message, sys_res.getString(R.string.app_name), 0);
				Application.NNG_shouldMessageBoxOnRebuildDataDirFailure = false;
			}
		}
	}

	/**
	 * Synchronized so that the two flags are read together; it is called after every write to
	 * nativeLoaded or notFullyLoaded.
	 */
	private static synchronized void setFullyLoaded()
	{
		Application.NNG_FullyLoaded = (nativeLoaded && !notFullyLoaded);		
	}
	
	private static native boolean chdir(String dir);
	public static native boolean StartEngine();
	public static native void StopEngine();
	private static synchronized native void forceCaching();
	public static synchronized native void KeyDown(int key);
	public static synchronized native void KeyUp(int key);

	public static int getScreenOrientation(){
		return ServerRunner.GetOrientation();
	}
	
	public static void javalogger_puts(String s) {
		Application.DIGO(s);
	}

	public static Object getStatusThread(){
		return ServerRunner.getStatusThread();
	}

	/**
	 * The object must be an NNGThread, or the cast throws ClassCastException.
	 */
	public static void startNNGThread(Object t, int cb){
		((NNGThread) t).start(cb);
	}

	public static native void callFunctor(int callback);

	/**
	 * Each map-view forwarder below checks for a missing map view: void ones then do nothing, and
	 * boolean ones return false.
	 */
	public static void callOnPaintCallback(int x, int y, int width, int height, int rotation, int handle) {
		IMapView mapView = Application.getMapView();
		if (mapView != null)
			mapView.onPaintCallback(x, y, width, height, rotation, handle);
	}
	
	public static boolean OpenGL_CreateBuffers() {
		IMapView mapView = Application.getMapView();
		return mapView != null ? mapView.OpenGL_CreateBuffers() : false;
	}
	
	public static boolean BeginPaint() {
		IMapView mapView = Application.getMapView();
		return mapView != null ? mapView.BeginPaint() : false;
	}
	
	public static void EndPaint(int width,int height) {
		IMapView mapView = Application.getMapView();
		if (mapView != null)
			mapView.EndPaint(width,height);
	}
	
	public static boolean OpenGL_DeleteBuffers() {
		IMapView mapView = Application.getMapView();
		return mapView != null ? mapView.OpenGL_DeleteBuffers() : false;
	}

	
	public native static void setBuffer888(int[] pixel_buffer);
	public native static void SendTouch(int x, int y, int type, int key, long time);

	public static native void Resume();
	public static native void Suspend();
	public static native void OnAudioFocusLoss();
	public static native void OrientationChanged(int orientation);

	/**
	 * Apart from forwarding, only RESTARTING turns HTTP on and only JUSTLEAVINGMAINLOOP turns it
	 * off; every other status leaves http_enabled unchanged.
	 */
	public static void EngineStatus(int status){
		
    	ServerRunner.EngineStatus(status);
    	switch(status)
    	{
	    	case NNG_ENGINE_RESTARTING: http_enabled=true;  break;
	    	case NNG_ENGINE_JUSTLEAVINGMAINLOOP: http_enabled=false; break;
    	}

	}
	
	public static native void GpsConnect(boolean connect);

	public static native void GpsDataUpdate(
			double lat,
			double lon,
			int alti,
			int bearing,
			int speed,
			int year,
			int month,
			int day,
			int msecs,
			double accuracy,
			int altitude_info,
			int satellites,
			int status);


	public static native void GpsLost();
	public static native void GpsEnabled();
	public static native void GpsDenied();
	public static native void GpsNmeaUpdate(long timestamp,String nmea);
    public static native void GpsSatellitesUpdate(long time, int[] satellites);
    
	/**
	 * Lifecycle codes rise in the order the engine moves through them; the focus codes form a
	 * separate range in the thousands.
	 */
	public static final int NNG_ENGINE_CREATED = 100;
	public static final int NNG_ENGINE_STARTING = 200;
	public static final int NNG_ENGINE_RESTARTING = 300;
	public static final int NNG_ENGINE_JUSTENTERINGMAINLOOP = 400;
	public static final int NNG_ENGINE_ALMOST_STARTED = 450; // 400-500
	public static final int NNG_ENGINE_STARTED = 500;
	public static final int NNG_ENGINE_JUSTLEAVINGMAINLOOP = 600;
	public static final int NNG_ENGINE_STOPPING = 700;
	public static final int NNG_ENGINE_STOPPED = 800;
	public static final int NNG_ENGINE_DESTROYED = 900;
	public static final int NNG_ENGINE_SETTING_FOCUS = 2100;
	public static final int NNG_ENGINE_SET_FOCUS = 2200;
	public static final int NNG_ENGINE_LOSING_FOCUS = 2300;
	public static final int NNG_ENGINE_LOST_FOCUS = 2400;

	
	public native static void SetPlatformId(String platform_id);

	public native static void SetDeviceId(String deviceId);

	public static native boolean RecreateSoftlink(String target, String link);

	public static native boolean isOnTheRoad();

	/**
	 * Takes voice before language but passes language first to Application; the same swap applies
	 * in TTS_SetLanguageAndVoice.
	 */
	public static int TTS_TestLanguageAndVoice(String voice, String language)
	{
		return Application.TTS_TestLanguageAndVoice(language, voice);
	}
	
	public static int TTS_SetLanguageAndVoice(String voice, String language)
	{
		return Application.TTS_SetLanguageAndVoice(language, voice);
	}

	public static void TTS_SetSpeed(int speed)
	{
		Application.TTS_SetSpeed(speed);
	}

	public static void TTS_SetSampleRate(final int sampleRate) {
		Application.TTS_SetSampleRate(sampleRate);
	}
	
	public static void TTS_Say(int id, String text)
	{
		Application.TTS_Say(id, text);
	}

	public static native void TTS_Finished(int id);

	public static void TTS_Stop()
	{
		Application.TTS_Stop();
	}

	public static void Mute()
	{
		Application.Mute();
	}

	public static void Unmute()
	{
		Application.Unmute();
	}
	
	public static native void Sound_Finished(int id, int[] handle);

    public static native void garbageCollect(int kind, boolean forced);

    public static native String getModelValue(String path, int locale_id);
    public static native void setModelValue(IgoModel model, String path, byte[] data, int data_size);
    public static native byte[] queryModelValue(IgoModel model, String path, byte format);
    public static native byte[] getFromSysConfig(String resource, String path, byte[] data, int data_size);
    public static native byte[] loadImage(String resourceName);

    public static native void SetIsMuted(int isMuted);

    public native static void SetJavaFreeMemory(int memory);

    
	public native static boolean sendSimpleSLAPIMessage2iGO(int msgCode, int p0, int p1, int p2);
	public native static boolean sendComplexSLAPIMessage2iGO(int msgCode, int p0, int p1, int p2, int p3, float f0, float f1, String str0, String str1);
	public native static boolean sendBytesSLAPIMessage2iGO(int msgCode, int p0, byte[] data, int data_size);
	public native static boolean callIgo(String name, AndroidGo.IActionSucceeded callback, byte[] data, int data_size, Batch batch, boolean discard_results, boolean wait_exit);

	/** calls a Java functor by name; an empty 2 byte region is returned if it fails or returns nothing */
	public static ByteArrayOutputStreamDirect.ByteArrayRegion onRemoteCall(String name, byte[] data)
	{
		ByteArrayOutputStreamDirect.ByteArrayRegion result;
		try {
			// Any exception from the functor is printed and treated like a null result, so the
			// caller always gets back a non-null region.
			result = AndroidGo.getInstance().callFunctor(name, new ByteArrayInputStream(data));
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result == null ? new ByteArrayOutputStreamDirect.ByteArrayRegion(new byte[2], 2) : result;
	}

	/**
	 * Returns null without logging for an empty name; a null from the native loader or a failed
	 * decode is logged and also returns null. A null name throws NullPointerException.
	 */
	public static Drawable loadImageAsDrawable(String resourceName)
	{
		Drawable ret = null;
		if(!resourceName.isEmpty()){
			byte[] data = NNG.loadImage(resourceName);
			if(data!=null)
				ret = Drawable.createFromStream(new ByteArrayInputStream(data), "menuIcon");
			if(ret==null)
				Application.D4(NNG.logname, "Error loading icon for options menu: " + resourceName);
		}
		return ret;
	}
	
    public static native void SendTimeChangedEvent();

	/**
	 * Starts false, so requests are ignored until the engine reports NNG_ENGINE_RESTARTING.
	 */
	private static boolean http_enabled=false;
	/**
	 * When HTTP is disabled, the request is answered at once with no data and status -1 for the
	 * same connection_id, instead of being sent.
	 */
	public static void SendHttpRequest(final String url, byte[] post_data, final String host,int connection_id) {
		if ( http_enabled ) {
			Application.D5(logname, "SendHttpRequest: " + connection_id + " " + url + "(" + host + ")");
			Application.getHttpUtility().getHttpRequest(url, post_data, host, connection_id);
		} else {
			Application.D5(logname, "SendHttpRequest: Ignored: " + connection_id + " " + url + "(" + host + ")");
			putHttpBuffer(connection_id, null, -1);
		}
	}
	public static native void putHttpBuffer(int connection_id, byte[] data, int status);

	/**
	 * Volatile because IsIntroEnded may read it on a thread other than the one that calls
	 * onIntroStatusChanged.
	 */
	private static volatile boolean is_intro_ended = false;
	public static boolean IsIntroEnded() {
		return is_intro_ended;
	}

	public static void SetIntroEnded(boolean is_ended) {
		onIntroStatusChanged(is_ended);
	}

	/**
	 * Only a change to ended notifies the status thread and the activity; a change back to not
	 * ended just records the flag.
	 */
	public static void onIntroStatusChanged(boolean is_ended) {
		Application.D4(logname, String.format("Intro status changed. Ended = %b", is_ended));
		NNG.is_intro_ended = is_ended;
		if (is_ended)
		{
			ServerRunner.notifyStatusThread();
			IgoActivity igoActivity = Application.getIgoActivity();
			if (igoActivity != null)
				igoActivity.onIgoStarted();
		}
	}
	
	/**
	 * Made with new String so the lock is its own object and not the shared interned literal that
	 * other code could also synchronize on.
	 */
	private static String waitInfinitelyLock = new String("waitInfinitely");
	private static boolean waitInfinitelySynchronized = false;

	/**
	 * Blocks only while the flag is set, waiting up to memorywatcher_timeout_background
	 * milliseconds when that is positive and with no limit otherwise. The flag is checked once
	 * rather than in a loop, so a timeout or a wake-up returns even if the flag is still set, and
	 * an interrupt is swallowed.
	 */
	public static void waitInfinitely() {
		long threadId = Thread.currentThread().getId();
		Application.D4(logname, "waitInfinitely: th = " + threadId + " BEGIN");
		synchronized(waitInfinitelyLock) {
			try {
				if(waitInfinitelySynchronized)
				{
					if(Config.memorywatcher_timeout_background > 0)
						waitInfinitelyLock.wait(Config.memorywatcher_timeout_background);
					else
						waitInfinitelyLock.wait();
				}
			} catch (InterruptedException e) {}
		}
		Application.D4(logname,"waitInfinitely: th = " + threadId + " END");
	}

	/**
	 * The flag, its native copy and the notifyAll all change under the waiters' lock, so a thread
	 * cannot test the flag and then miss the wake-up; clearing the flag releases every waiter.
	 */
	public static void setWaitInfinitely(boolean should_wait) 
	{
		synchronized(waitInfinitelyLock) {
			waitInfinitelySynchronized = should_wait;
			setNativeWaitInfinitely(should_wait);
			if(should_wait==false)
				waitInfinitelyLock.notifyAll();
		}
	}
	public static native void setNativeWaitInfinitely(boolean should_wait);

	/**
	 * One shared calendar is reused by every onLocationChanged call, which is why that method
	 * clears it before each use.
	 */
	private static Calendar locCalendar = new GregorianCalendar();
	/**
	 * Bit flags that are OR-ed into the status argument of GpsDataUpdate.
	 */
	public static final int GPSDATA_NOTHING_CHANGED = 0;
	public static final int GPSDATA_POSITION_CHANGED = 1;
	public static final int GPSDATA_PRECISION_CHANGED = 2;
	public static final int GPSDATA_SATELLITES_CHANGED = 4;
	public static final int GPSDATA_TIME_CHANGED = 8;
	public static final int GPSDATA_STATUS_CHANGED = 16;
	public static final int GPSDATA_SPEED_CHANGED = 32;
	public static final int GPSDATA_HEADING_CHANGED = 64;

	/**
	 * A null location sends the configured default position with fixed altitude, accuracy and zero
	 * speed, flagged only as a position change, and stamped with the current time.
	 */
	public static void onLocationChanged(Location loc) {
		int status = GPSDATA_NOTHING_CHANGED;

		double latitude;
		double longitude;
		int altitude;
		int altitude_info;
		int bearing;
		int speedkmh;
		long time;
		float reported_accuracy;

		if (loc != null) {
			time = loc.getTime();

			// replace implausibly old GPS timestamps (before August 2016) with the current time
			if (Config.check_gps_timestamp && time < 1471228928000L) {
				long correctedTime = System.currentTimeMillis();
				Application.D4(logname, String.format("Wrong GPS time received (%d). correcting it to: (%d)", time, correctedTime));
				time = correctedTime;
			}

			latitude  = loc.getLatitude();
			longitude = loc.getLongitude();
			altitude = (int)loc.getAltitude();
			bearing = (int)loc.getBearing();
			// Converts metres per second to km/h and rounds to the nearest whole value: for
			// example 4.3 m/s gives 15.48 + 0.5 = 15.98, which truncates to 15.
			speedkmh = (int)(0.5 + loc.getSpeed() * 3.6);
			// The position flag is always set, and the speed flag only when the fix carries a
			// speed.
			status |= (loc.hasSpeed() ? GPSDATA_POSITION_CHANGED | GPSDATA_SPEED_CHANGED : GPSDATA_POSITION_CHANGED);
			// Heading is flagged only while moving faster than 0.3 m/s (about 1.08 km/h) with both
			// bearing and speed present.
			if (loc.hasBearing() && loc.hasSpeed() && (loc.getSpeed() > 0.3))
				status |= GPSDATA_HEADING_CHANGED;
			boolean isNetwork = loc.getProvider().equals(LocationManager.NETWORK_PROVIDER);
			if (isNetwork) {
				// Speed in network location is unreliable
				speedkmh = 0;
				// Speed is still flagged as changed, so a network fix pushes a speed of zero.
				status |= GPSDATA_SPEED_CHANGED;
			}
			float accuracy = loc.getAccuracy();
			if (Config.accuracy_workaround && GpsHacks.getOvrHasAccuracy())
			{
				accuracy = GpsHacks.getOvrFlAccuracy();
			}
			// A network fix can never claim better accuracy than the threshold: with a threshold
			// of 50, a reported 20 becomes 60.
			if (isNetwork && accuracy < Config.horizontal_accuracy_treshold)
				accuracy = Config.horizontal_accuracy_treshold + 10;
			reported_accuracy = accuracy; // no further overwrites from here

			// The precision flag needs a real accuracy, or the override together with a non-zero
			// coordinate.
			boolean hasRealAccuracy = loc.hasAccuracy() || (Config.accuracy_workaround && GpsHacks.getOvrHasAccuracy() && (latitude!=0.0 || longitude!=0.0));
			if (hasRealAccuracy)
				status |= GPSDATA_PRECISION_CHANGED;
			altitude_info = loc.hasAltitude() ? 2 : 1;
		} else {
			status = GPSDATA_POSITION_CHANGED;
			time = System.currentTimeMillis();
			latitude = Config.default_latitude;
			longitude = Config.default_longitude;
			altitude = 100;
			altitude_info = 1;
			bearing = 0;
			speedkmh = 0;
			reported_accuracy = 10;
		}

		// Clearing drops fields left from the previous call; with the zone fixed to GMT, the date
		// fields below come out in UTC.
		locCalendar.clear();
		locCalendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		locCalendar.set(Calendar.ZONE_OFFSET, 0); // to disable timezone correction
		locCalendar.set(Calendar.DST_OFFSET, 0); // to disable daylight saving correction
		locCalendar.setTimeInMillis(time);
		int locYear = locCalendar.get(Calendar.YEAR);
		int locMonth = locCalendar.get(Calendar.MONTH) + 1; // +1 due to java counting the month from 0 to 11
		int locDay = locCalendar.get(Calendar.DAY_OF_MONTH);
		// Resets the calendar to midnight of the same UTC day; setting HOUR_OF_DAY after HOUR
		// means the 24-hour value decides.
		locCalendar.set(Calendar.HOUR, 0);
		locCalendar.set(Calendar.HOUR_OF_DAY, 0);
		locCalendar.set(Calendar.MINUTE, 0);
		locCalendar.set(Calendar.SECOND, 0);
		locCalendar.set(Calendar.MILLISECOND, 0);
		// Milliseconds since UTC midnight, at most 86,399,999, so it fits in an int. For example,
		// a time of 90,061,000 gives midnight 86,400,000 and 3,661,000, which is 01:01:01.
		int milliseconds = (int)(time - locCalendar.getTimeInMillis());

		int sat_count = 99;

		GpsDataUpdate(latitude, longitude, altitude, bearing, speedkmh, locYear, locMonth,
				locDay, milliseconds, reported_accuracy, altitude_info, sat_count, status);
	}

    public static void onSatellitesChanged() {
		// The update is stamped with the time of this call, not with a fix time.
		long now = System.currentTimeMillis();
		int[] sat_and_siginfo = Application.getSatellites();
		Application.D5(logname, "calling GpsSatellitesUpdate(" + now + "," + sat_and_siginfo + ")");
		GpsSatellitesUpdate(now, sat_and_siginfo);
	}

	public static void onNmeaReceived(long timestamp, String nmea) {
		GpsNmeaUpdate(timestamp, nmea);	
    }

    /**
     * Without an activity, the message is only logged and callers get the constant 5 instead of a
     * user choice.
     */
    public static int MessageBox(String message, String caption, int flags) {
  	  IgoActivity act= Application.getIgoActivity();
  	  int ret;
  	  if(act!=null)
  	   ret = act.MessageBox(message, caption, flags);
  	  else // without an activity the message is only logged
  	  {
     	  Application.D2(logname, "MessageBox: [" + caption + "] " + message);
     	  ret = 5;
  	  }
  	  return ret;
    }  	
    
    public static String getOSLanguageKeys()
    {
    	return Application.getOSLanguageKeys();
    }

	public static String getDeviceIDs()
	{
		return ServerRunner.getDeviceIDs();
	}


	public static void gps_started_viewer(int param) {
		Application.D5(logname, "gps_started_viewer: " + param);
		// Any non-zero param counts as true.
		ServerRunner.uiWantGpsListener( 0!=param );
	}
	public static void gps_background_navigation_viewer(int param) {
		Application.D3(logname, "gps_background_navigation_viewer: " + param);
		ServerRunner.background_navigation = (0!=param);
	}

	/**
	 * Returns the current offset from UTC in seconds, including daylight saving: UTC+1 with
	 * daylight saving gives (3,600,000 + 3,600,000) / 1000 = 7200.
	 */
	public static int getJavaTimeZone()
	{
		Calendar cal = Calendar.getInstance();
		int offsetMillis = cal.get(Calendar.ZONE_OFFSET);
		int dstMillis = cal.get(Calendar.DST_OFFSET);
		return (offsetMillis + dstMillis) / 1000;
	}
    
}
