/*
 * Android Application subclass that serves as a process-wide hub. Static fields guarded by
 * shortLock hold singletons: the current activity, the map view, the HTTP utilities, sensors, TTS
 * and the SD-card prompt. Native code reaches the methods registered in
 * registerApplicationFunctors through AndroidGo. Activity commands are queued until setIgoActivity
 * supplies an activity. getScreenSizes turns config entries into surface sizes, D1 to D5 log to
 * logcat and an optional file written by a background thread, and locale2LanguageKey maps OS
 * locales to language keys. The constructor sets anApplication, which most static helpers
 * dereference, and registerInterfaces blocks until setMainService has run.
 */
package com.cyvotor.igo.javaclient;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.connectivity.AOAChannelAndroid;
import com.cyvotor.igo.javaclient.connectivity.AOAChannelCreatorAndroid;
import com.cyvotor.igo.javaclient.ebp.AndroidMutingDevice;
import com.cyvotor.igo.javaclient.ebp.AudioFocusMutingDevice;
import com.cyvotor.igo.javaclient.ebp.EmptyMutingDevice;
import com.cyvotor.igo.javaclient.ebp.IMutingDevice;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.tts.TTSSpeaker;
import com.cyvotor.igo.javaclient.tts.TTSSpeakerFactory;
import com.cyvotor.igo.javaclient.utils.AntHttpUtility;
import com.cyvotor.igo.javaclient.utils.HttpUtility;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.igo.javaclient.utils.SensorUtility;
import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.view.IMapView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Application extends android.app.Application {

	/**
	 * Set by the constructor; showSDNotification, getAudioManager, getOSLocale, locale2LanguageKey
	 * and setIgoActivity all dereference it, so they need the Application to have been constructed
	 * first.
	 */
	public static Application anApplication = null;
	/**
	 * Written only by exit(); true means the server was stopped rather than suspended.
	 */
	public static boolean exitOnDestroy = false;
	
	public static final int APPICON_ID = R.drawable.appicon;

	public static final int STATUS_BAR_ICON_ID = R.drawable.sbicon;

	public static final int NOTIFY_ID_MISSING_SDCARD = 1;
	public static final int NOTIFY_ID_RUNNING_IN_BACKGROUND = 2;

	public static final int SAT_PRN=0;
	public static final int SAT_USED=1;
	public static final int SAT_SNR=2;
	public static final int SAT_AZIMUTH=3;
	public static final int SAT_ELEVATION=4;
	public static final int SAT_DATA_COUNT=5;

	private static final String logname = "Application";
    public Application() {
        anApplication = this;
    }
    
    public String getAndroidPackageName() {
        return this.getPackageName();
    }
    
	/**
	 * Each third argument names a public method of this class, so renaming one of those methods
	 * means changing the matching string here as well.
	 */
	public void registerApplicationFunctors()
	{
		AndroidGo ag = AndroidGo.getInstance();
		ag.registerFunctor("android.wantGpsListener", this, "uiWantGpsListener");
		ag.registerFunctor("android.getdisplaydensity", this, "getDisplayDensityDpi");
		ag.registerFunctor("android.display.get_multitouch_support", this, "getDisplayMultitouchSupport");
		ag.registerFunctor("android.activity.request_orientation", this, "requestActivityOrientation");

		ag.registerFunctor("android.getSurfaceSize", this, "getSurfaceSize");
		ag.registerFunctor("android.onGuiSurfaceCreated", this, "onGuiSurfaceCreated");

		ag.registerFunctor("android.is_gles2_supported", this, "is_gles2_supported");
		ag.registerFunctor("android.startInForeground", this, "startMainActivityInForeground");
		ag.registerFunctor("android.sendCurrentTimeZone", this, "sendCurrentTimeZone");

		ag.registerFunctor("android.getPackageName", this, "getAndroidPackageName");
	}

	/**
	 * Checked by locale2LanguageKey and by onCreate's debugger path, which call NNG.reInit first
	 * while it is false; volatile so every thread sees the latest value.
	 */
	public static volatile boolean NNG_FullyLoaded = false;
	/**
	 * Set back to true on the UI thread by exit() after the activity is finished.
	 */
	public static volatile boolean NNG_shouldMessageBoxOnRebuildDataDirFailure = true;
	public static volatile int[] bufferB_ARGB8888 = null;

	/**
	 * Guards the static singleton fields. new String gives a private monitor object that is not
	 * the interned literal, so no other code can lock it by accident. Code holding it must not
	 * take any other lock.
	 */
	private static final String shortLock = new String("shortLock: please DO NOT call any locking stuff under this lock!");
	private static final String DFile_lock = new String("DFile");
	private static PrintWriter DFile_printer = null;
	private static Thread DFile_thread = null;
	/**
	 * Unbounded queue of deferred file writes, drained one entry at a time by the single
	 * loggerThread that DFile starts.
	 */
	private static final BlockingQueue<Runnable> DFile_queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * SimpleDateFormat is not thread-safe, so every use goes through logDateFormat_lock; closeLog
	 * swaps in a format without milliseconds.
	 */
	private static SimpleDateFormat logDateFormat = new SimpleDateFormat("HH:mm:ss.SSS ");
	private static final Object logDateFormat_lock = new Object();

	/**
	 * Non-null only between setStartupTimeout and cancelStartupTimeout.
	 */
	private Timer startupTimeoutTimer = null; 

	private static IgoActivity theIgoActivity = null;
	// set by onGuiSurfaceCreated(), cleared by unregisterInterfaces()
	private boolean guiSurfaceCreated = false;

	// the surface size fields should always be kept together, so always use
	// synchronized (surfaceSizeTransferLockObj) during access
	private int lastSurfaceWidth;
	private int lastSurfaceHeight;
	private boolean surfacePresent = false;

	/**
	 * Guards guiSurfaceCreated, lastSurfaceWidth, lastSurfaceHeight and surfacePresent together,
	 * so getSurfaceSize never sees a width from one update and a height from another.
	 */
	private String surfaceSizeTransferLockObj = "surfaceSizeTransferLockObj";

	private static MainService theMainService = null;
	/**
	 * Hand-off monitor: setMainService notifies it, and registerInterfaces waits on it until
	 * theMainService is non-null.
	 */
	private static final String mainServiceLock = new String("mainServiceLock");

	private static IMapView theMapView = null;
	private static ASRRecognizer mAsrRecognizer = null;
	private static Sound soundPlayer = null;
	private static AudioManager mAudioManager = null;

	// command to be run on the UI thread of the current IgoActivity
	interface IActivityCommand {
		/**
		 * Always invoked on the UI thread of the activity passed in, either directly by
		 * runActivityCommand or later by runActivityCommands.
		 */
		void run(IgoActivity ma);
	}

	/**
	 * Commands that arrived while no activity was set. They are guarded by this object's monitor,
	 * because runActivityCommand and runActivityCommands are both synchronized methods.
	 */
	private List<IActivityCommand> mActivityCommands = new ArrayList<IActivityCommand>();

	private static HttpUtility httpUtility = null;
	private static AntHttpUtility antHttpUtility = null;

	private static InsertSDCard theInsertSDCard = null;
	/**
	 * Stays at -1 until setBootTime is called.
	 */
	private static long bootTime = -1;

	private static SensorUtility theSensorUtility = null;

	/**
	 * Holds the elapsedRealtime at which a media scan started, or 0 while no scan is running;
	 * waitMediaScanning derives its timeout from it.
	 */
	private static long mediascanning_timestamp = 0;
	private static final String mediascanning_event = new String("MEDIA_SCANNER_FINISHED");
	
	private static Geocoder theGeocoder = null;
	/**
	 * savedOSLocale stays null until saveCurrentLocale is called. oslangcodes_ini_builtin is null
	 * until the first lookup loads it. oslangcodes_ini_content is "" when there is no override
	 * file, so an empty override never matches.
	 */
	private static String savedOSLocale = null;
	private static String oslangcodes_ini_builtin = null;
	private static String oslangcodes_ini_content = "";

	// keeps a recent snapshot about satellite states
	private static int[] satellites = null;

	/**
	 * Runs on the Timer's own thread; alert can start an activity from there because it adds
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	void startupTimeoutPopup()
	{
		alert(getString(R.string.startup_timeout));
	}

	/**
	 * The task fires once, after 60000 ms, unless cancelStartupTimeout runs before then.
	 */
	public void setStartupTimeout()
	{
		startupTimeoutTimer = new Timer();
		startupTimeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				startupTimeoutPopup();
			}
		}, 60 * 1000); // 1 minute timeout
	}

	/**
	 * Cancelling drops the pending popup; nulling the field lets a later setStartupTimeout start
	 * fresh.
	 */
	public void cancelStartupTimeout()
	{
		try {
			if (startupTimeoutTimer != null) {
				startupTimeoutTimer.cancel();
				startupTimeoutTimer = null;
			}
		} catch (IllegalStateException ise) {
			// ignore; timer had already been canceled
		}
	}

	/**
	 * Starts the in-package dialog activity with the message as EXTRA_TEXT. NEW_TASK is required
	 * because the context is the Application rather than an Activity, and SINGLE_TOP reuses the
	 * dialog if it is already on top.
	 */
	public void alert(String msg)
	{
		D3(logname, "alert: " + msg);
		Intent intent = new Intent("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
		intent.setPackage(getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);
	}

	/**
	 * Buttons are counted up to the first null or empty label and capped at three. For example,
	 * ("OK", "", "Cancel") sends only Button1=OK and NofUserButtons=1, while ("A", "B", "C", "D")
	 * sends Button1 to Button3 and NofUserButtons=3.
	 */
	public void alert(String msg, int clientId, String intent, int timeout,
			String... userButtons) {
		D3(logname, "alert: " + msg);

		Intent dialogIntent = new Intent("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
		dialogIntent.setPackage(getPackageName());
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		dialogIntent.putExtra(Intent.EXTRA_TEXT, msg);
		dialogIntent.putExtra("ClientId", clientId);
		dialogIntent.putExtra("Intent", intent);
		dialogIntent.putExtra("Timeout", timeout);
		int nofUserButtons = 0;
		// sanity check
		for (String button : userButtons) {
			if (button != null && !button.equals("")) { // i.e. the button has a
														// label
				nofUserButtons++;
				dialogIntent.putExtra("Button" + nofUserButtons, button);
				if (nofUserButtons == 3)
					break; // we allow max. 3 user buttons
			} else { // if empty button label found no more user buttons allowed
				break;
			}
		}
		dialogIntent.putExtra("NofUserButtons", nofUserButtons);
		startActivity(dialogIntent);
	}

	public void alert(int resid) {
		alert(getResources().getString(resid));
	}

	/**
	 * Static synchronized, so it shares the Application.class monitor with isThereSDNotification
	 * and setSDNotificationCleared. The card counts as present if Config.sdcardDir is a directory
	 * or external storage is mounted, and an exception counts as missing. When the card is
	 * present, the notification is removed and any registered InsertSDCard activity is finished.
	 * When it is missing and showNotification is false, an existing notification is left as it is.
	 */
	public static synchronized boolean checkForSDCard(boolean showNotification)
    {
		boolean res = false;
        try {
	        if(StreamUtility.isDirectory(Config.sdcardDir) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        		res = true;
        	}
        } catch (Exception ex) {
        	D2(logname, "checkForSDCard: unwanted exception", ex);
        }
        if (!res) {
        	D3(logname, "SD card missing: " + Config.sdcardDir);
			if (showNotification) {
	        	showSDNotification(true);
	        }
        } else {
        	showSDNotification(false);
    		if (getInsertSDCard() != null) {
    			getInsertSDCard().finish();
    			setInsertSDCard(null);
    		}
        }
        return res;
    }
	
	/**
	 * Records whether the missing-card notification is believed to be posted;
	 * setSDNotificationCleared lets callers update it once the user has dismissed it.
	 */
	private static boolean hasPendingSDNotification = false;
	/**
	 * Does nothing when the requested state equals the recorded one, so repeated calls neither
	 * repost nor cancel. Called only from checkForSDCard, whose class monitor is reentrant for
	 * isThereSDNotification.
	 */
	private static void showSDNotification(boolean show) {
		NotificationManager mNotificationManager = (NotificationManager)anApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean pendingNotification = isThereSDNotification();
		if (pendingNotification == show) {
			// do nothing
		} else if (show) {
        	String tickerText = anApplication.getString(R.string.sdcard_missing);
        	Intent intent = new Intent("com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT");
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP|
												Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_FROM_BACKGROUND);
        	// Tapping the notification opens the InsertSDCard DEFAULT action.
        	PendingIntent pendingIntent = PendingIntent.getActivity(anApplication, 0, intent, 0);
            // Create the notification
            Notification notification = NotificationCreator.create(anApplication.getApplicationContext(),
        			anApplication.getString(R.string.app_name), tickerText, STATUS_BAR_ICON_ID, pendingIntent);
            Intent intentClear = new Intent("com.cyvotor.igo.javaclient.InsertSDCard.CLEAR");
        	intentClear.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP|
												Intent.FLAG_FROM_BACKGROUND);
            // deleteIntent fires when the user swipes the notification away. It uses request code
            // 0 like the content intent, but its action differs, so the two PendingIntents stay
            // distinct.
            notification.deleteIntent = PendingIntent.getActivity(anApplication, 0, intentClear, 0);
            // Zero turns off the default sound, vibration and lights for this notification.
            notification.defaults = 0;
            // Send the notification.
        	mNotificationManager.notify(NOTIFY_ID_MISSING_SDCARD, notification);
        } else {
        	mNotificationManager.cancel(NOTIFY_ID_MISSING_SDCARD);
        }
		// Updated after either branch, so the flag follows the last requested state.
		hasPendingSDNotification = show;
	}

	public synchronized static boolean isThereSDNotification() {
		return hasPendingSDNotification;
	}

	public synchronized static void setSDNotificationCleared(boolean cleared) {
		hasPendingSDNotification = !cleared;
	}

	/**
	 * If an activity is already attached, it is brought forward through
	 * IgoActivity.startInForeground. Otherwise MainActivity is launched by its explicit component
	 * name as a new task.
	 */
	public void startMainActivityInForeground()
	{
		if (getIgoActivity() != null) {
			IgoActivity.startInForeground(0);
		} else {
			Intent myIntent = new Intent(Intent.ACTION_MAIN);
		    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    myIntent.setComponent(ComponentName.unflattenFromString("com.cyvotor.igo.javaclient/com.cyvotor.igo.javaclient.MainActivity"));
		    startActivity(myIntent);
		}
	}

	/**
	 * Native code passes an int, and any non-zero value switches the listener on.
	 */
	public void uiWantGpsListener(int onoff)
	{
		D5(logname, "uiWantGpsListener: " + onoff);
		ServerRunner.uiWantGpsListener(onoff != 0);
	}

	/**
	 * Seeds the last surface size from the default display before any surface exists; it leaves
	 * surfacePresent unchanged. Called from onCreate.
	 */
	public void resetScreenSizes()
	{
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		lastSurfaceWidth = size.x;
		lastSurfaceHeight =size.y;
	}

	/**
	 * With screen_xy "auto", the last surface size is used and orientation stays free. Otherwise
	 * screen_xy is a comma list of "minX_minY:WxH/W2xH2" entries with an optional ":fullscreen".
	 * The screen is compared in landscape, and among entries whose minimum fits, the one with the
	 * largest minX*minY wins; a tie goes to the later entry. The chosen pair is swapped back when
	 * the screen is portrait.
	 */
	@SuppressWarnings("deprecation")
	public ScreenSizes getScreenSizes() {
		ScreenSizes ss = new ScreenSizes();

	    int sx = lastSurfaceWidth;
	    int sy = lastSurfaceHeight;

	    D5(logname, String.format("getScreenSizes: Display: width=%d height=%d", sx, sy));

		int ux=0, uy=0, ux2=0, uy2=0;   // used screen sizes
        String sizestring = Config.getString("android", "screen_xy", "auto");
		if (sizestring.equalsIgnoreCase("auto")) {
			ss.mSize_x = sx;
			ss.mSize_y = sy;
			ss.mOrientationIsFixed = false;
		} else {
			// Keeps the current Config.fullscreen when no entry is chosen. The value is written
			// back to Config at the end, which is a side effect of this getter.
			boolean fs=Config.fullscreen; // use full screen, defaults
			// is it portrait now? then compare the modes in landscape
			boolean portrait = false;
			long roam_score=0; // the bigger, the better score: area
			// Example: a 480x800 surface becomes sx=800, sy=480 with portrait=true.
			if (sx < sy) {
				int t=sx; sx=sy; sy=t;
				portrait=true;
			}
			
			String sizes[] = sizestring.split(",");
			// Groups 1 and 2 hold the minimum screen, 3 and 4 the landscape used size, 5 and 6 the
			// portrait used size, and 7 is ":fullscreen" or empty. matches() needs the whole
			// entry, so an entry with spaces around it is logged and skipped.
			final Pattern pat = Pattern.compile("(\\d+)_(\\d+):"
												+ "(\\d+)x(\\d+)" + "/" + "(\\d+)x(\\d+)" + "((:fullscreen)?)");
			// check for roaming modes
			for (String s : sizes) {
				Matcher m = pat.matcher(s);
				if(!m.matches()) {
					D2(logname, "getScreenSizes screen_xy entry: ("+s+")");
					continue;
				}
				// check if the roam modes are matching the actual screen
				int suitable_x = Integer.parseInt(m.group(1));
				int suitable_y = Integer.parseInt(m.group(2));
				long area = (long)suitable_x * suitable_y;
				// Example for an 800x480 screen with
				// "640_480:800x480/480x800,1024_600:1024x600/600x1024": the first entry scores
				// 307200 and sets 800x480/480x800, and the second fails because 1024>800.
				if (sx>=suitable_x && sy>=suitable_y && area >= roam_score) {
					roam_score = area;
					ux = Integer.parseInt(m.group(3));
					uy = Integer.parseInt(m.group(4));
					ux2 = Integer.parseInt(m.group(5));
					uy2 = Integer.parseInt(m.group(6));
					fs = m.group(7).equals(":fullscreen");
				} else {			
					D2(logname, String.format("getScreenSizes: display (%dx%d) is smaller than required (%dx%d)",
															sx,sy, ux,uy));
					// check also if a display was detected 0x0
					if (ux==0) {
						D2(logname, String.format("getScreenSizes: display was detected 0x0, choosing the first one"));
						ux = Integer.parseInt(m.group(3));
						uy = Integer.parseInt(m.group(4));
						ux2 = Integer.parseInt(m.group(5));
						uy2 = Integer.parseInt(m.group(6));
						fs = m.group(7).equals(":fullscreen");
						D2(logname, String.format("getScreenSizes: display (%dx%d) is smaller than required (%dx%d)",
								sx,sy, suitable_x,suitable_y));
						roam_score = area; // mark that the displays fits the bill
					}
				}
			} // roaming modes cycle end.
			
			// Continuing the example with portrait=true, the result becomes ux=480, uy=800,
			// ux2=800, uy2=480.
			if (portrait) {
				int t=ux; ux=ux2; ux2=t;
				t=uy; uy=uy2; uy2=t;
			}

			Config.fullscreen = fs;
			
			ss.mSize_x = ux;
			ss.mSize_y = uy;
			ss.mSize_x2 = ux2;
			ss.mSize_y2 = uy2;
			// Orientation is fixed when only one orientation has a size: "480_320:480x320/0x0"
			// gives ux2=0 with 480≠320, so it is fixed. When both sizes are given, it stays free.
			ss.mOrientationIsFixed = (ux2==0 && ux!=uy) || (ux==0 && ux2!=uy2);
		}
		
		// Any rawdisplay.orientation other than the default -1 forces a fixed orientation,
		// whichever branch ran.
		ss.mOrientationIsFixed |= -1 != Config.getInt("rawdisplay", "orientation", -1);
		
		D3(logname, String.format("getScreenSizes: %d,%d --> %d,%d %d,%d is_orientation_fixed: %b", 
					sx, sy,
					ux, uy,
					ux2, uy2,
					ss.isOrientationFixed() ));
		return ss;
	}

	/**
	 * Inner class with a private constructor, so only Application creates it. In auto mode
	 * mSize_x2 and mSize_y2 stay 0.
	 */
	public final class ScreenSizes {
		public int mSize_x;
		public int mSize_y;
		public int mSize_x2;
		public int mSize_y2;

		boolean mOrientationIsFixed;

		private ScreenSizes() {}

		public boolean isOrientationFixed() {
			return mOrientationIsFixed;
		}
	}
	
	public int getDisplayDensityDpi() {
	        // Reads the system Resources, so the density reflects the device display and not any
	        // app resource override.
	        DisplayMetrics md=Resources.getSystem().getDisplayMetrics();
	        return md.densityDpi;
    }

	/**
	 * The numeric codes, not the enum constants, are what native code receives.
	 */
	enum MultitouchSupport {
		None(0),
		Basic(1),
		Distinct(2),
		JazzHand(3);
		
		public final int code;
		
		private MultitouchSupport(int code) {
			this.code = code;
		}
	};
	
	/**
	 * The checks run from the richest feature to the plainest, so a device that reports all three
	 * features gets JazzHand (3).
	 */
	public int getDisplayMultitouchSupport() {
		PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND)) {
        	return MultitouchSupport.JazzHand.code;
        } else if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
            return MultitouchSupport.Distinct.code;
        } else if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            return MultitouchSupport.Basic.code;
        }
		
		return MultitouchSupport.None.code;
	}
	
	/**
	 * Until this is called, surfaceSizeChanged and surfaceDestroyed only record state and do not
	 * call into native code. unregisterInterfaces resets the flag.
	 */
	public void onGuiSurfaceCreated() {
		synchronized (surfaceSizeTransferLockObj) {
			guiSurfaceCreated = true;
		}
	}

	/**
	 * Returns width, height and presence as one snapshot taken under the same lock the writers
	 * use.
	 */
	public OutArgs getSurfaceSize() {
		// Use previously known values
		synchronized (surfaceSizeTransferLockObj) {
			return new OutArgs(lastSurfaceWidth, lastSurfaceHeight, surfacePresent);
		}
	}

	public boolean is_gles2_supported()
	{
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 stands for
		// OpenGL ES 2.0.
		return (configurationInfo.reqGlEsVersion >= 0x20000);
	}
	
	
	/**
	 * Runs at once on the UI thread if an activity is attached; otherwise it is queued until
	 * setIgoActivity supplies one.
	 */
	public void requestActivityOrientation(final int orientation)
	{   
		runActivityCommand(new IActivityCommand() {
			public void run(IgoActivity ma) { ma.requestOrientation(orientation); } 
			});
	}


	/**
	 * The queue is drained outside shortLock because runActivityCommands takes this object's
	 * monitor and shortLock must not enclose other locks. Setting null leaves any queued commands
	 * in place.
	 */
	public static void setIgoActivity(IgoActivity value)
	{
		synchronized (shortLock)
		{
			theIgoActivity = value;		
		}
		
		if (theIgoActivity != null) {
			anApplication.runActivityCommands();
		}
	}

	public static IgoActivity getIgoActivity() {
		synchronized (shortLock) {
			return theIgoActivity;
		}
	}

	/**
	 * If the activity appears between the null check and the add, setIgoActivity's drain waits for
	 * this monitor and then finds the command, so it is not lost.
	 */
	public synchronized void runActivityCommand(final IActivityCommand command) {
		final IgoActivity ma = getIgoActivity();
		if (ma != null) {
			ma.runOnUiThread(new Runnable() { public void run() { command.run(ma); } });
		} else {
			mActivityCommands.add(command);
		}
	}

	/**
	 * Copies and clears the queue under the monitor, so commands added while the UI thread is
	 * still running this batch go into a later drain rather than being run twice.
	 */
	private synchronized void runActivityCommands() {
		final IgoActivity ma = getIgoActivity();
		// copy the command list to local one and clear commands before passing it to ui thread
		// because anApplication is singleton via more theads and activities can run at the same time 
		final List<IActivityCommand> commands = new ArrayList<IActivityCommand>(mActivityCommands);
		mActivityCommands.clear();
		ma.runOnUiThread(new Runnable() { public void run() {
			for (IActivityCommand command : commands) {
				command.run(ma);
			}
		} });
	}

	/**
	 * notify wakes the registerInterfaces thread that is waiting for the service.
	 */
	public static void setMainService(MainService value)
	{
		synchronized (mainServiceLock)
		{
			theMainService = value;
			mainServiceLock.notify();
		}
	}


	public static void setMapView(IMapView value) {
		synchronized (shortLock) {
			theMapView = value;
		}
	}

	public static IMapView getMapView() {
		synchronized (shortLock) {
			return theMapView;
		}
	}

	/**
	 * Reads soundPlayer, which onCreate assigns from getSoundInstance.
	 */
	public static int getSoundStream() {
		synchronized (shortLock) {
		    return soundPlayer.mSoundStream;
		}
	}

	private static TTSSpeaker mTtsSpeaker = null;
	/**
	 * Created lazily under shortLock, so concurrent callers share one speaker instance.
	 */
	public static TTSSpeaker getTTSSpeaker() {
		synchronized (shortLock) {
			if (mTtsSpeaker == null) {
				mTtsSpeaker = TTSSpeakerFactory.newInstance();
			}
			return mTtsSpeaker;
		}
	}

	public static AudioManager getAudioManager() {
		synchronized (shortLock) {
			if (mAudioManager == null) {
				mAudioManager = (AudioManager)anApplication.getSystemService(Context.AUDIO_SERVICE);
			}
			return mAudioManager;
		}
	}

	/**
	 * Creation is posted to the UI thread and not awaited, so the first call returns null; later
	 * calls return the recognizer once the UI thread has built it.
	 */
	public static ASRRecognizer getASRRecognizer() {
		if (mAsrRecognizer == null && getIgoActivity() != null) {
			getIgoActivity().runOnUiThread(new Runnable() {
				public void run() {
					mAsrRecognizer = new ASRRecognizer(getIgoActivity());
				}
			});
		}
		return mAsrRecognizer;
	}

	protected IMutingDevice mMutingDevice = null;

	public void setMutingDevice(IMutingDevice value) {
		mMutingDevice = value;
	}

	/**
	 * Chosen once from sound.android_muting_device, which defaults to 2. 0 gives Empty, 1 gives
	 * Android, 2 gives AudioFocus using sound.android_audiofocus_gain_method (default -1), and any
	 * other value gives Empty. Later config changes take effect only through setMutingDevice.
	 */
	public IMutingDevice getMutingDevice() {
		if(mMutingDevice == null)
		{
			switch(Config.getInt("sound", "android_muting_device", 2))
			{
				case 0:
					D3(logname, "MutingDevice: Empty");
					mMutingDevice = new EmptyMutingDevice();
					break;
				case 1:
					D3(logname, "MutingDevice: Android");
					mMutingDevice = new AndroidMutingDevice();
					break;
				case 2:
					D3(logname, "MutingDevice: AudioFocus");
					mMutingDevice = new AudioFocusMutingDevice(Config.getInt("sound", "android_audiofocus_gain_method", -1));
					break;
				default:
					D2(logname, "MutingDevice: INVALID, falling back to Empty");
					D3(logname, "MutingDevice: Empty");
					mMutingDevice = new EmptyMutingDevice();
					break;
			}
		}

		return mMutingDevice;
	}

	public static void TTS_Create()
	{
		Application.getTTSSpeaker().create();
	}

	/**
	 * The boolean answers are returned as 1 or 0 ints, as the other TTS_ entry points do.
	 */
	public static int TTS_TestLanguageAndVoice(String language, String voice)
	{
		return Application.getTTSSpeaker().testLanguageAndVoice(language, voice) ? 1 : 0;
	}

	public static int TTS_SetLanguageAndVoice(String language, String voice)
	{
		return Application.getTTSSpeaker().setLanguageAndVoice(language, voice) ? 1 : 0;
	}

	public static void TTS_SetSpeed(int speed)
	{
		Application.getTTSSpeaker().setSpeed(speed);
	}
	
	public static void TTS_SetSampleRate(int sampleRate)
	{
		Application.getTTSSpeaker().setSampleRate(sampleRate);
	}

	public static void TTS_Say(int header, String toSay)
	{
		Application.getTTSSpeaker().say(header, toSay);
	}

	public static void TTS_Stop()
	{
		Application.getTTSSpeaker().stop();
	}

    /**
     * Goes through getMutingDevice, so the first mute or unmute also picks the device from config.
     */
    public static void Mute()
    {
        Application.anApplication.getMutingDevice().Mute();
    }

    public static void Unmute()
    {
        Application.anApplication.getMutingDevice().Unmute();
    }

	public static void TTS_Destroy()
	{
		Application.getTTSSpeaker().destroy();
	}

	public static HttpUtility getHttpUtility() {
		synchronized (shortLock) {
			if (httpUtility == null) {
				httpUtility = new HttpUtility();
			}
			return httpUtility;
		}
	}

	/**
	 * The instance is detached under shortLock but closed outside it, so close() never runs while
	 * holding the short lock. The next getHttpUtility builds a fresh one.
	 */
	public static void dropHttpUtility() {
		HttpUtility hu = null;
		synchronized (shortLock) {
			hu = httpUtility;
			httpUtility = null;
		}
		if (hu != null) {
			hu.close();
		}
	}

	public static AntHttpUtility getAntHttpUtility() {
		synchronized (shortLock) {
			if (antHttpUtility == null) {
				antHttpUtility = new AntHttpUtility();
			}
			return antHttpUtility;
		}
	}

	public static Sound getSoundInstance() {
		synchronized (shortLock) {
			return Sound.getInstance();
		}
	}

	/**
	 * A resume that arrives before the creator exists is parked in these two fields and replayed
	 * by setAOAChannelCreator.
	 */
	private static AOAChannelCreatorAndroid mAOAChannelCreator = null;
	private static boolean mAOAChannelCreatorResumed = false;
	private static Intent mAOAChannelCreatorIntent = null;

	/**
	 * Replays a parked resume with its saved intent, then clears the flag so it runs only once.
	 */
	public static void setAOAChannelCreator(AOAChannelCreatorAndroid aoa) {
		mAOAChannelCreator = aoa;
		if (mAOAChannelCreatorResumed)
		{
			mAOAChannelCreator.onResume(mAOAChannelCreatorIntent);
			mAOAChannelCreatorResumed = false;
		}
	}

	public static void aoaChannelCreatorOnResume(Intent intent) {
		if (mAOAChannelCreator != null)
		{
			mAOAChannelCreator.onResume(intent);
		}
		else
		{
			mAOAChannelCreatorIntent = intent;
			mAOAChannelCreatorResumed = true;
		}
	}
	
	/**
	 * Same detach-then-close pattern as dropHttpUtility.
	 */
	public static void dropAntHttpUtility() {
		AntHttpUtility hu = null;
		synchronized (shortLock)
		{
			hu = antHttpUtility;
			antHttpUtility = null;
		}
		if (hu != null) {
			hu.close();
		}
	}

	public static void setInsertSDCard(InsertSDCard is) {
		synchronized (shortLock) {
			theInsertSDCard = is;
		}
	}

	public static InsertSDCard getInsertSDCard() {
		synchronized (shortLock) {
			return theInsertSDCard;
		}
	}

	public static void setBootTime(long t) {
		synchronized (shortLock) {
			bootTime = t;
		}
	}
	public static long getBootTime() {
		synchronized (shortLock) {
			return bootTime;
		}
	}

	/**
	 * MemFree in /proc/meminfo is given in kB, and the shift by 10 turns it into bytes: 512000 kB
	 * gives 524288000. A value of 2097152 kB or more does not fit in an int and gives
	 * Integer.MAX_VALUE. If MemFree is absent, replaceFirst returns the whole text, parseInt throws, and
	 * the free Java heap is returned instead.
	 */
	public static int freeMemory() {
		InputStream fd = null;
		try {
			D4(logname, "Trying to open /proc/meminfo fd");
			fd = new FileInputStream("/proc/meminfo");
			String s = new String(StreamUtility.readInputStream(fd, 2000));
			// (?s) lets .* span newlines, so the replacement collapses the whole file to just the
			// captured MemFree digits.
			String s_digits = s.replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1");
			return (int) Math.min(Long.parseLong(s_digits) << 10, Integer.MAX_VALUE);
		} catch (Exception e) {
			D2(logname, "/proc/meminfo", e);
			return (int)Runtime.getRuntime().freeMemory();
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					D2(logname,"Couldn't close stream?");
				}
			}
		}
	}

	/**
	 * Runs only when gps.sensors_on is true; the sensor utility is created on first use.
	 */
	public static void startSensors() {
		if (Config.getBool("gps", "sensors_on", false)) {
			getSensorUtility().startSensors();
		}
	}

	/**
	 * Does not create the utility, so it is a no-op if sensors were never started. stopSensors is
	 * called outside shortLock.
	 */
	public static void stopSensors() {
		SensorUtility sensors = null;
		synchronized (shortLock) {
			sensors =theSensorUtility;
		}
		if (sensors != null) {
			sensors.stopSensors();
		}
	}

	private static SensorUtility getSensorUtility() {
		synchronized (shortLock) {
			if (theSensorUtility == null) {
				theSensorUtility = new SensorUtility();
			}
			return theSensorUtility;
		}
	}

	/**
	 * Starting a scan records the current elapsedRealtime. Ending one resets the timestamp to 0
	 * and wakes every waiter in waitMediaScanning.
	 */
	public static void setMediaScanning(boolean scanning) {
		synchronized (shortLock) {
			mediascanning_timestamp = scanning?SystemClock.elapsedRealtime():0;
		}
		if (!scanning) {
			synchronized (mediascanning_event) {
				mediascanning_event.notifyAll();
			}
		}
	}

	/**
	 * Waits at most for what remains of android.mediascanning_timeout (default 20000 ms), counted
	 * from the scan's start. For example, a scan started at 5000 ms and checked at 12000 ms allows
	 * up to 13000 ms. Once the timeout has elapsed, tout is 0 or less and the method returns at
	 * once. An interrupt or wakeup returns early.
	 */
	public static void waitMediaScanning() {
		long tout = 0;
		synchronized (shortLock) {
			long now = SystemClock.elapsedRealtime();
			if (mediascanning_timestamp > 0) {
				int smax = Config.getInt("android", "mediascanning_timeout", 20000);
				// remaining time until the scan timeout expires
				tout = (mediascanning_timestamp+smax)-now;
			}
		}
		if (tout > 0) {
			synchronized (mediascanning_event) {
				try {
					// a scan that ended since tout was taken has already notified
					boolean scanning;
					synchronized (shortLock) {
						scanning = mediascanning_timestamp > 0;
					}
					if (scanning)
						mediascanning_event.wait(tout);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Does nothing unless android.setup_audio_path is true. bt_route defaults to A2DP. bt_sco_on
	 * defaults to true when the route has the A2DP or SCO bit, and speakerphone_on defaults to the
	 * ROUTE_SPEAKER bit.
	 */
	public static void setupAudioPath(AudioManager audioManager) {
		if (Config.getBool("android", "setup_audio_path", false)) {
			int bt_route = Config.getInt("android", "bt_route", AudioManager.ROUTE_BLUETOOTH_A2DP);
			boolean bt_sco_on = Config.getBool("android", "bt_sco_on", (bt_route&(AudioManager.ROUTE_BLUETOOTH_A2DP|AudioManager.ROUTE_BLUETOOTH_SCO))!=0);
	
			boolean speakerphone_on = Config.getBool("android", "speakerphone_on", (bt_route&AudioManager.ROUTE_SPEAKER)!=0);
	
			audioManager.setMode(AudioManager.MODE_NORMAL);
	
			D3(logname, "SCO BT before: "+audioManager.isBluetoothScoOn());
			if (bt_sco_on) {
				// SCO is started before setBluetoothScoOn(true), and stopped only after it has
				// been set to false.
				audioManager.startBluetoothSco();
			}
			audioManager.setBluetoothScoOn(bt_sco_on);
			if (!bt_sco_on) {
				audioManager.stopBluetoothSco();
			}
			D3(logname, "SCO BT after: "+audioManager.isBluetoothScoOn());
	
			D3(logname, "Speakerphone before: "+audioManager.isSpeakerphoneOn());
			audioManager.setSpeakerphoneOn(speakerphone_on);
			D3(logname, "Speakerphone after: "+audioManager.isSpeakerphoneOn());
		}
	}

	/**
	 * Created lazily on first use and then reused.
	 */
	public static Geocoder getGeocoder()
	{
		if (theGeocoder == null )
		{
			theGeocoder = new Geocoder(anApplication);
		}
		return theGeocoder;
	}

	/**
	 * True only when the bundled raw sentinel and serverFolder's sentinel.txt compare equal. A
	 * missing file or any failure gives false. Both streams are closed in the finally block.
	 */
	public static boolean sentinelMatch(final Resources res) {
		boolean result = false;
		InputStream bin = null;
		InputStream rin = null;
		try {
			try {
				bin = res.openRawResource(R.raw.sentinel);
				rin = new FileInputStream(Config.serverFolder + "sentinel.txt");
				result = StreamUtility.compareFiles(bin, rin);
			} catch (FileNotFoundException fnfe) {
				D3(logname, "sentinelMatch: false");
			} catch (Exception e) {
				D1(logname, "sentinelMatch:", e);
			}
		} finally {
			try {
				if (bin != null) {
					bin.close();
				}
				if (rin != null) {
					rin.close();
				}
			} catch (IOException e) {
				D2(logname, e.getMessage());
			}
		}
		return result;
	}

	public static void sentinelLog(final Resources res) {
		InputStream bin = null;
		try {
			bin = res.openRawResource(R.raw.sentinel);
			D3(logname, "sentinelLog:\n"
				+ new String(StreamUtility.readInputStream(bin, 4096)));
		} catch (Exception e) {
			D2(logname, "sentinelLog: " + e.getMessage());
		} finally {
			try {
				if (bin != null) {
					bin.close();
				}
			} catch (IOException e) {
				D2(logname, e.getMessage());
			}
		}
	}


	/*
		returns: Map[zip_name] -> Map[resource_name] -> time
	 */
	public static Map<String, Map<String, Long>> getContentsOfZips(final Resources res )
	{
		// Reads the raw sentinel line by line. A line matching the zip tag opens a new map; the
		// following path/time lines fill it until the closing tag, and any other line is skipped.
		// For example, a zip tag with name a.zip followed by a path line with path x/y and time 12
		// gives {a.zip: {x/y: 12}}. A repeated zip name replaces its earlier map.
		Map<String, Map<String, Long>> ret = new HashMap<String, Map<String, Long>>();
		// This pattern has no leading \s*, so an indented zip start line is not recognised.
		final Pattern zip_start = Pattern.compile("<\\s*zip\\s+name\\s*=\\s*\"([^\"]+)\"\\s*>");
		final Pattern zip_end = Pattern.compile("\\s*<\\s*/zip\\s*>");
		final Pattern zip_resource = Pattern.compile("\\s*<\\s*path\\s*=\\s*\"([^\"]+)\"\\s+time\\s*=\\s*\"(\\d+)\"\\s*>");
		BufferedReader rin = null;
		try
		{
			rin = new BufferedReader( new InputStreamReader(res.openRawResource(R.raw.sentinel)) );
			String line = rin.readLine();
			while ( line != null )
			{
				Matcher zs = zip_start.matcher( line );
				if ( zs.matches() ) // Zip start
				{
					ret.put( zs.group(1), new HashMap<String, Long>() );
					Map<String, Long> newzip = ret.get( zs.group(1) );
					line = rin.readLine();
					while ( line!=null )
					{
						zs = zip_resource.matcher( line );
						if ( zs.matches() ) // Resource
						{
							newzip.put( zs.group(1), Long.parseLong(zs.group(2)) );
						}
						else if ( zip_end.matcher( line ).matches() ) // Zip end
						{
							break;
						}
						// otherwise(comment, unknown text), just stepping to the next line
						line = rin.readLine();
					} // Zip processing loop.
				} // If this an zip resource references. (<zip....>)
				line = rin.readLine();
			} // reading proccess loop.
		} // try
		catch (Exception e)
		{
			// On a read or parse failure, such as a time too long for a long, the maps collected
			// so far are still returned.
			D3(logname, "sentinelMatch: " + e.getMessage());
		}
		finally
		{
			try {
				if (rin != null) {
					rin.close();
				}
			} catch (IOException e) {
				D3(logname, e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * Example: "en_US" yields the key for "en_US" and, after a comma, the key for "en". Whichever
	 * of the two is found alone is returned by itself, and if neither is found the result is
	 * "english US".
	 */
	public static String getOSLanguageKeys() {
		String locale = Application.getOSLocale();
		String lang = locale2LanguageKey(locale);
		int j = locale.indexOf('_');
		String shortlang = j>=0? locale2LanguageKey(locale.substring(0, j)): null;
		if (lang != null) {
			if (shortlang != null) {
				lang += ","+shortlang;
			}
		} else {
			if (shortlang != null) {
				lang = shortlang;
			} else {
				lang = "english US";
			}
		}
		D5(logname, "getOSLanguageKeys: "+locale+" => "+lang);
		return lang;
	}

	public static boolean saveCurrentLocale() {
		savedOSLocale = Application.getOSLocale();
		return true;
	}

	/**
	 * Returns false until saveCurrentLocale has been called.
	 */
	public static boolean localeHasBeenChanged() {
		return savedOSLocale == null ? false : !(savedOSLocale.equals(Application.getOSLocale()));
	}

	// e.g. "en" or "en_US"
	public static String getOSLocale() {
		// Locale.toString form; falls back to "en_US" when resources are not available.
		String locale = "en_US";
		try {
			locale = Application.anApplication.getResources().getConfiguration().locale.toString();
		} catch (final Exception e) {
			D2(logname, "Locale is not available, returning default");
		}
		D5(logname, "getOSLocale: "+locale);
		return locale;
	}

	/**
	 * On the first call, or after reInit, loads the built-in table and the optional override from
	 * sdcardDir, after running NNG.reInit if it is not fully loaded. The override is checked
	 * first, then the built-in table, and the result is null when neither has the locale.
	 */
	private static String locale2LanguageKey(String locale)
	{
		if (oslangcodes_ini_builtin == null) {
			if (!NNG_FullyLoaded) {
				NNG.reInit();
			}
			try
			{
				oslangcodes_ini_builtin = StreamUtility.readFile(Application.anApplication, R.raw.oslangcodes);
			} catch (final Exception e) {
				D1(logname, "locale2LanguageKey", e);
			}
			try
			{
				// Reset before reading, so a missing override file leaves "" and never matches.
				oslangcodes_ini_content = "";
				oslangcodes_ini_content = StreamUtility.readFile(Config.sdcardDir+"content/config/oslangcodes.ini");
			} catch (final Exception e)
			{
				D5(logname, "locale2LanguageKey: content/config/oslangcodes.ini not found, using defaults");
			}
		}
		// The placeholder is replaced by the \Q...\E-quoted locale, with backslashes doubled
		// because replaceFirst treats them specially in its replacement. Group 1 captures an
		// optional opening quote and \1 requires the same closing one, so both en_US="english US"
		// and en_US=english US yield english US.
		final Pattern langkey = Pattern.compile("^\\s*aLanguage\\s*=\\s*(\"?)([^\"\\r\\n]*)\\1".replaceFirst("aLanguage", Pattern.quote(locale).replace("\\", "\\\\")), Pattern.MULTILINE);
		final Matcher master_result = langkey.matcher(oslangcodes_ini_content);
		String languageKey;
		if( master_result.find() ) {
			languageKey = master_result.group(2);
		} else {
			final Matcher fallback_result = langkey.matcher(oslangcodes_ini_builtin);
			if( fallback_result.find() ) {
				languageKey = fallback_result.group(2);
			} else {
				languageKey = null;
			}
		}
		D5(logname, "locale2LanguageKey: " + locale + " = " + languageKey);
		return(languageKey);
	}

	/**
	 * Keeps the caller's array itself and notifies ServerRunner outside shortLock.
	 */
	public static void setSatellites(int[] sats) {
		synchronized (shortLock) {
			satellites=sats;
		}
		ServerRunner.onSatellitesChanged();
	}

	public static void clearSatellites() {
		synchronized (shortLock) {
			satellites = new int[0];
		}
		ServerRunner.onSatellitesChanged();
	}

	/**
	 * Returns a copy, so callers cannot change the shared snapshot.
	 */
	public static int[] getSatellites() {
		synchronized (shortLock) {
			int[] ret = new int[satellites.length];
			System.arraycopy(satellites, 0, ret, 0, satellites.length);
			return ret;
		}
	}

	public static void logBuild() {
		D3(logname+":logBuild", "BOARD = " + Build.BOARD);
		D3(logname+":logBuild", "BRAND = " + Build.BRAND);
		D3(logname+":logBuild", "DEVICE = " + Build.DEVICE);
		D3(logname+":logBuild", "DISPLAY = " + Build.DISPLAY);
		D3(logname+":logBuild", "FINGERPRINT = " + Build.FINGERPRINT);
		D3(logname+":logBuild", "HOST = " + Build.HOST);
		D3(logname+":logBuild", "ID = " + Build.ID);
		D3(logname+":logBuild", "MODEL = " + Build.MODEL);
		D3(logname+":logBuild", "PRODUCT = " + Build.PRODUCT);
		// Build.SERIAL exists only from API level 9 (GINGERBREAD).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			D3(logname+":logBuild", "SERIAL = " + Build.SERIAL);
		D3(logname+":logBuild", "TAGS = " + Build.TAGS);
		D3(logname+":logBuild", "TIME = " + Build.TIME);
		D3(logname+":logBuild", "TYPE = " + Build.TYPE);
		D3(logname+":logBuild", "USER = " + Build.USER);
		D3(logname+":logBuild", "VERSION.INCREMENTAL = " + Build.VERSION.INCREMENTAL);
		D3(logname+":logBuild", "VERSION.RELEASE = " + Build.VERSION.RELEASE);
		D3(logname+":logBuild", "VERSION.SDK = " + Build.VERSION.SDK_INT);
	}

	/**
	 * Builds a prefix such as "12:03:04.567 (th=7) "; each part is present only when its Config
	 * flag is set.
	 */
	private static final String logDate() {
		String dateStr = "";
		if (Config.logcat_date) {
			synchronized (logDateFormat_lock) {
				dateStr = logDateFormat.format(new Date());
			}
		}
		dateStr += Config.logcat_thread?("(th="+NNGThread.getCurrentThreadId()+") "):"";
		return dateStr;
	}

	/**
	 * Creates a new formatter on each call, so it needs no shared lock.
	 */
	public static void DebugLoggerMsg(int id, String threadRole, String msg) {
		String date = new SimpleDateFormat("{HH:mm:ss SSS} ").format(new Date());
		AndroidGo.getInstance().callIgo("other.android_utils.debug_logger_msg", null,id, threadRole, date+msg);
	}

	/**
	 * Does nothing unless Config.logcat_file is set, and strips one trailing newline. With
	 * logcat_file_delay > 0, writes go through the queue to one lazily started loggerThread, which
	 * sleeps that many ms before each entry. That means each write waits at least the delay and
	 * entries leave the queue no faster than one per delay. Otherwise the write happens on the
	 * caller's thread.
	 */
	private static void DFile(final String prio, final String tag, final String msg, final Throwable tr )
	{
		if ( Config.logcat_file != null )
		{
			// strip a single trailing line end
			final String msgFed = msg.endsWith("\n")?msg.substring(0,msg.length()-1):msg;
			final String line = prio + "/" + tag + Config.logcat_pid + msgFed;
			if (Config.logcat_file_delay > 0) {
				synchronized (DFile_lock) {
					if (DFile_thread == null) {
						DFile_thread = new Thread( new Runnable() {
							public void run() {
								try {
									while (true) {
										Thread.sleep(Config.logcat_file_delay);
										DFile_queue.take().run();
									}
								} catch (InterruptedException e) {/* Thread end */}
							}
						}, "loggerThread" );
						
						DFile_thread.start();
					}
					
					try {
						DFile_queue.put(new Runnable() {
							public void run() {
								DFile_body(line, tr);
							}
						});
					} catch (InterruptedException e) {/* Hey! we dont want to be interrupted... */}
				}
			} else {
				DFile_body(line, tr);
			}
		}
	}

	/**
	 * The file is opened lazily in append mode as UTF-8, with a header on the first open and after
	 * each closeLog. Every line is flushed. On an error the printer is closed, so the next call
	 * reopens the file.
	 */
	private static void DFile_body(final String line, final Throwable tr)
	{
		synchronized (DFile_lock) {
			try {
				if (DFile_printer == null) {
					FileOutputStream fos = new FileOutputStream(Config.translatePath(Config.logcat_file), true);
					final OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
					DFile_printer = new PrintWriter(osw);
					DFile_printer.println();
					DFile_printer.println("================= [Log started at " + new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format( new java.util.Date() ) + "] =================");
					DFile_printer.println();
				}
				DFile_printer.println(line);
				if (tr != null) {
					tr.printStackTrace(DFile_printer);
				}
				DFile_printer.flush();
			} catch (Exception e) {
				Log.e("iGO.Application", e.getMessage());
				try {
					Application.closeLog();
				} catch (Exception ex) {
					Log.e("iGO.Application", ex.getMessage());
				}
			}
		}
	}

	/**
	 * Logged at every level from 1 upward, always at error priority and with the throwable.
	 */
	public static void D1(String my_class, String message, Throwable tr)
	{
		if (Config.logcat_level >= 1 ) {
			final String line = logDate() + my_class + ":" + message;
			final String str_tag = Config.logcat_tag;
			Log.e(str_tag, line, tr);
			DFile("E", str_tag, line, tr);
		}
	}

	public static void D2(String my_class, String message)
	{
		if (Config.logcat_level >= 2) {
			final String line = logDate() + my_class + ":" + message;
			final String str_tag = Config.logcat_tag;
			Log.e(str_tag, line);
			DFile("E", str_tag, line, null);
		}
	}

	public static void D2(String my_class, String message, Throwable tr)
	{
		if (Config.logcat_level >= 2) {
			final String line = logDate() + my_class + ":" + message;
			final String str_tag = Config.logcat_tag;
			Log.e(str_tag, line, tr);
			DFile("E", str_tag, line, tr);
		}
	}

	/**
	 * logcat_level decides whether a message is logged at all, and logcat_oslevel decides its
	 * Android priority. When oslevel is too low, the call moves to the next lower Dn, which has a
	 * higher priority. Example with level 5 and oslevel 3: D5 goes to D4, then to D3, and ends as
	 * Log.w with "W" in the file.
	 */
	public static void D3(String my_class, String message)
	{
		if (Config.logcat_level >= 3) {
			if (Config.logcat_oslevel >= 3) {
				final String line = logDate() + my_class + ":" + message;
				final String str_tag = Config.logcat_tag;
				Log.w(str_tag, line);
				DFile("W", str_tag, line, null);
			} else {
				D2(my_class, message);
			}
		}
	}

	public static void D4(String my_class, String message)
	{
		if (Config.logcat_level >= 4) {
			if (Config.logcat_oslevel >= 4) {
				final String line = logDate() + my_class + ":" + message;
				final String str_tag = Config.logcat_tag;
				Log.i(str_tag, line);
				DFile("I", str_tag, line, null);
			} else {
				D3(my_class, message);
			}
		}
	}

	public static void D5(String my_class, String message)
	{
		if (Config.logcat_level >= 5) {
			if (Config.logcat_oslevel >= 5) {
				final String line = logDate() + my_class + ":" + message;
				final String str_tag = Config.logcat_tag;
				Log.d(str_tag, line);
				DFile("D", str_tag, line, null);
			} else {
				D4(my_class, message);
			}
		}
	}

	/**
	 * Ignores logcat_level. logcat_oslevel picks the priority, and values outside 1 to 5 skip
	 * logcat. The file always gets the line as "D" whenever a log file is configured.
	 */
	public static void DIGO(final String message) {
		final String line = logDate() + "iGO:" + message;
		final String str_tag = Config.logcat_tag;

		switch (Config.logcat_oslevel) {
		case 5:
			Log.d(str_tag, line);
			break;
		case 4:
			Log.i(str_tag, line);
			break;
		case 3:
			Log.w(str_tag, line);
			break;
		case 2:
		case 1:
			Log.e(str_tag, line);
			break;
		default:
			break;
		}
		DFile("D", str_tag, line, null);
	}

	/**
	 * The printer is detached under DFile_lock and closed outside it; the next write reopens the
	 * file. Later timestamps drop their milliseconds.
	 */
	public static void closeLog() {
		PrintWriter toClose = null;
		synchronized (DFile_lock) {
			toClose = DFile_printer;
			DFile_printer = null;
		}
		if (toClose != null) {
			toClose.close();
		}
		synchronized (logDateFormat_lock) {
			logDateFormat = new SimpleDateFormat("HH:mm:ss ");
		}
	}

	/**
	 * Order: package-name check, sentinel log, a silent SD check, sound instance, optional
	 * debugger wait, AOA contexts, screen sizes, and then super.onCreate.
	 */
	@Override
	public void onCreate() {

		D3(logname, "onCreate");
        if ( !this.getPackageName().equals( Config.packageName ) ) {
            D1(logname,"Config.packageName is invalid. "
                +"getPackageName():"+this.getPackageName()+" "
                +"Config.packageName:"+Config.packageName,
            null);
        }

		Application.sentinelLog(getResources());

		Application.checkForSDCard(false);

		// instantiate sound for igo start
		soundPlayer = Application.getSoundInstance();

		// Native code is loaded before gdbserver attaches to this process's pid. onCreate then
		// blocks for android.wait_for_gdbserver ms (default 60000), and any failure is only
		// logged.
		if (Config.gdb) {
			try {
				DataInstaller.unpackDebugger(getResources());
				killOldDebugger();
				D3(logname, "native load start");

				if (!Application.NNG_FullyLoaded) {
					NNG.reInit();
				}
				D3(logname, "native load done, waiting for debugger...");
				Runtime.getRuntime().exec(
					new String[] { Config.serverFolder + "gdbserver", ":1234", "--attach", "" + android.os.Process.myPid() });
				Thread.sleep(Config.getInt("android", "wait_for_gdbserver", 60000));
				D3(logname, "debugger wait done");
			} catch (Exception e) {
				D3(logname, e.getMessage());
			}
		}

		Context appContext = getApplicationContext();
		AOAChannelCreatorAndroid.setContext(appContext);
		AOAChannelAndroid.setContext(appContext);

		resetScreenSizes();
		super.onCreate();
	}
	
	/**
	 * Integer division and % truncate toward zero, and abs makes both parts positive. For example,
	 * -330 gives "GMT-05:30", 90 gives "GMT+01:30", and -30 gives "GMT-00:30".
	 */
	public void sendCurrentTimeZone(final int gmt_in_mins) {
		final int hour = Math.abs(gmt_in_mins / 60); // implicit(?) round toward 0
		final int mins = Math.abs( gmt_in_mins % 60 );
		final char sign = gmt_in_mins<0?'-':'+';
		final String gmt = "GMT" + sign + String.format("%02d", hour) + ":" + String.format("%02d", mins);
		D3(logname, "Setting timeZone to \"" + gmt + "\"");
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.setTimeZone(gmt);
	}
    
    /**
     * Native code is called synchronously while the lock is held, and only after
     * onGuiSurfaceCreated. The size is recorded either way, so getSurfaceSize returns it later.
     */
    public void surfaceSizeChanged(final int x, final int y) {
        synchronized (surfaceSizeTransferLockObj) {
			if (guiSurfaceCreated) {
				AndroidGo.getInstance().callIgoSync("android.surface_size_changed", x, y);
			}

			lastSurfaceWidth = x;
			lastSurfaceHeight = y;
		    surfacePresent = true;
		}
    }

	/**
	 * surfacePresent is cleared even before the GUI surface exists; native code is told only after
	 * onGuiSurfaceCreated.
	 */
	public void surfaceDestroyed() {
		synchronized (surfaceSizeTransferLockObj) {
			surfacePresent = false;

			if (!guiSurfaceCreated) {
				return;
			}
			
			AndroidGo.getInstance().callIgoSync("android.surface_destroyed");
		}
	}

	/**
	 * Clearing the cache makes the next locale2LanguageKey reload both language tables. Config is
	 * reloaded before NNG.reInit.
	 */
	public static void reInit()
	{
	    oslangcodes_ini_builtin = null;
	    oslangcodes_ini_content = "";
		Config.reload(1);
	    NNG.reInit();
	}

	/**
	 * true stops the server and false suspends it. In both cases the attached activity is finished
	 * on its UI thread.
	 */
	public static void exit(boolean _exit) {
		exitOnDestroy = _exit;
		if (exitOnDestroy) {
			ServerRunner.stopServer();
		} else {
			ServerRunner.suspendServer();
		}
		final IgoActivity ma = getIgoActivity();
		if (ma != null) {
			ma.runOnUiThread(new Runnable() {
				public void run() {
					ma.finish();
					NNG_shouldMessageBoxOnRebuildDataDirFailure = true;
				}
			});
		}
	}

	/**
	 * With newthread true, the work runs on a new thread named dropServices and the call returns
	 * at once.
	 */
	public static void dropServices(boolean newthread) {
		if (newthread) {
			D5(logname, "dropServices: request queued");
			new Thread(new Runnable() {
				public void run() {
					dropServices(false);
				}
			}, "dropServices").start();
		} else {
			D5(logname, "dropServices: dropHttpUtility");
			dropHttpUtility();
			D5(logname, "dropServices: dropAntHttpUtility");
			dropAntHttpUtility();
		}
	}

	/**
	 * Sleeps only when Config.debug is set; an interrupt ends the sleep early without notice.
	 */
	public static void debugSleep(int ms) {
		if (Config.debug) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Only MUTED and UNMUTED change the TTS and sound muting. Every value, including others, is passed to
	 * NNG.
	 */
	public static void setMuted(int muted) {
		boolean android_unmuted = (muted == IMutingDevice.MUTED);
		switch(muted){
		case IMutingDevice.UNMUTED:
		case IMutingDevice.MUTED:
			getTTSSpeaker().setMuted(!android_unmuted);
			soundPlayer.setMuted(!android_unmuted);
			break;
		default:
			break;
		}
		// NNG receives the raw value, including values outside the two handled cases.
		NNG.SetIsMuted(muted);
	}

	/**
	 * The listFiles filter is used only to visit each /proc entry. Names that are not numbers fail
	 * parseInt and are skipped by the catch. cmdline is NUL-separated, so its first field is the
	 * program, and processes whose program ends in gdbserver are killed.
	 */
	private void killOldDebugger() {
		final FilenameFilter check = new FilenameFilter() {
			public boolean accept(File dir, String apid) {
				try {
					int ipid = Integer.parseInt(apid);
					File cmdlineFile = new File(new File(dir, apid), "cmdline");
					String cmdline = StreamUtility.readFile(cmdlineFile.getPath());
					int term = cmdline.indexOf('\0');
					if (term >= 0) {
						cmdline = cmdline.substring(0, term);
						if (cmdline.endsWith("gdbserver")) {
							D2(logname,"killing old debugger. pid = " + ipid);
							android.os.Process.killProcess(ipid);
						}
					}
				} catch (Exception e) {}
				return false; // 'accept' should not pass files back
			}
		};
		new File("/proc").listFiles(check);
	}
	
	
	
	/**
	 * Registers functors, then waits for setMainService. It waits in 10 ms slices, so a notify
	 * sent before the wait began is still noticed, and logs after every 100 slices. After an
	 * interrupt the service may still be null, and then its registration is skipped.
	 */
	public final void registerInterfaces() {
		D4(logname, "registerInterfaces()");
		
		registerApplicationFunctors();
		
		// wait until we have a service
		synchronized (mainServiceLock)
		{
			try
			{
				int tspent = 0;

				while (Application.theMainService == null)
				{
					if (tspent == 1000) {
						D5(logname, "registerInterfaces(): waiting for MainService");
						tspent = 0;
					}
					mainServiceLock.wait(10);
					tspent+=10;
				}
				D4(logname, "registerInterfaces(): MainService created");
			}
			catch (final InterruptedException e)
			{
				D1(logname, "wait interrupted!", e);
			}
		}
		final MainService ms = Application.theMainService;
		if( ms != null ) {
			ms.registerInterfaces();
		}
	}

	/**
	 * Clearing guiSurfaceCreated stops surface callbacks into native code. Observers and receivers
	 * are then unregistered, and AndroidGo.destroy drops the functor registrations.
	 */
	public final void unregisterInterfaces() {
		D3(logname, "unregisterInterfaces()");
		guiSurfaceCreated = false;
		anApplication.unregisterObservers(false);
		anApplication.unregisterReceivers(false);
		anApplication.unregisterFunctorCollections();	
	}

	private List<IObserver> mContentObservers = new ArrayList<IObserver>();

	/**
	 * The observer is tracked so that unregisterObservers can detach it from the same
	 * ContentResolver later.
	 */
	public final void registerObserver(IObserver observer) {
		ContentResolver contentResolver = getContentResolver();
		mContentObservers.add(observer);
		observer.registerContentObserver(contentResolver);
	}

	public final void unregisterObservers(boolean stopServerConnection) {
		ContentResolver contentResolver = getContentResolver();
		for (IObserver observer : mContentObservers) {
			observer.unregisterContentObserver(contentResolver);
		}
		mContentObservers.clear();
	}

	private List<IReceiver> mReceivers = new ArrayList<IReceiver>();

	public final void registerReceiver(IReceiver receiver) {
		mReceivers.add(receiver);
		receiver.register();
	}

	/**
	 * IllegalArgumentException is tolerated so that one receiver that was never registered does
	 * not stop the rest. The list is emptied afterwards.
	 */
	public final void unregisterReceivers(boolean stopServerConnection) {
		for (IReceiver receiver : mReceivers) {
			try {
				receiver.unregister();
			} catch (IllegalArgumentException iae) {
				// Receiver not registered, do nothing.
			}
		}
		mReceivers.clear();
	}

	/**
	 * The network receiver is optional. The current phone state is processed right after
	 * registering, so it applies without waiting for a broadcast. The synctool command receiver is
	 * skipped when Config.is_synctool or Config.is_toolbox is set.
	 */
	public final void registerCommonReceivers() {
		if (Config.getBool("android", "notify_network_status", Config.def_notify_network_status)) {
			registerReceiver(NetworkStatusReceiver.instance);
		}
		registerReceiver(PhoneIntentReceiver.instance);
		PhoneIntentReceiver.processState(PhoneIntentReceiver.getState());
		registerReceiver(TimeReceiver.instance);
		registerReceiver(Sound.instance);
		registerReceiver(BatteryStatusReceiver.INSTANCE);
		if (!(Config.is_synctool || Config.is_toolbox)) {
			registerReceiver(SynctoolCommandReceiver.instance);
		}
	}

	public final void registerFunctorCollection(IFunctorCollection func) {
		func.registerFunctors();
	}

	public final void unregisterFunctorCollections() {
		AndroidGo.destroy();
	}
}
