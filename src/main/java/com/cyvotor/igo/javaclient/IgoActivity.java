/*
 * Hosts the navigation map view and ties the Android activity lifecycle to the engine started
 * through ServerRunner and the bound main service. onCreate makes this the single live instance,
 * destroying any older one first, then sets the orientation, creates the keyguard lock and
 * registers functors so the engine can call menu, orientation and map-size methods here by name.
 * startLoaderThread runs the blocking startup off the UI thread and then processes either the
 * newest intent from onNewIntent or the launch intent, under mIntentLock. MessageBox blocks its
 * calling thread until a dialog button reaches endDialog, and onDestroy wakes any such waiter
 * before deciding whether to keep the server running or stop it. startInForeground brings the
 * activity back and, through INTENT_STARTLOCKS and processIntent, disables the keyguard.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.intentprocessers.IIntentProcesser;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MapView;
import com.cyvotor.program.ProgramPhases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class IgoActivity extends Activity {
    
    /**
     * Extra that onNewIntent puts on every intent it receives, so the loader thread, which reads
     * the latest intent again, does not process the same intent a second time.
     */
    static final String INTENT_HANDLED = "com.cyvotor.igo.javaclient.INTENT_HANDLED";

    /**
     * Extra set by startInForeground; processIntent acts on it only while mStartLocksRequested is
     * also true.
     */
    static final String INTENT_STARTLOCKS = "com.cyvotor.igo.javaclient.STARTLOCKS";

    /**
     * Tag passed to every Application log call in this class.
     */
    private static final String logname = "IgoActivity";

    /**
     * listeners notified when the activity is recreated
     */
    private static List<OnActivityRecreatedListener> mOnRecreatedListeners = new ArrayList<OnActivityRecreatedListener>();

    /**
     * The one live activity; onCreate calls onDestroy on any instance still stored here, and only
     * the final path of onDestroy sets it back to null.
     */
    private static IgoActivity INSTANCE = null;

    /**
     * set by startInForeground() when it launches the activity with INTENT_STARTLOCKS
     */
    private static final AtomicBoolean mStartLocksRequested = new AtomicBoolean(false);

    /**
     * keeps the intent processer engines
     */
    private List<IIntentProcesser> mIntentProcessers = new ArrayList<IIntentProcesser>();

    /**
     * Keyed by the request code each handler reports, so registering a second handler for the same
     * code replaces the first.
     */
    private Map<Integer, IActivityResultHandler> mActivityResultHandlers = new HashMap<Integer, IActivityResultHandler>();

    /**
     * Each listener is called once in the first onDestroy, after which the list is cleared.
     */
    private List<OnActivityDestroyedListener> mOnDestroyedListeners = new ArrayList<OnActivityDestroyedListener>();

    /**
     * Monitor guarding mKeyguardLock and mKeyguardLockAcquired in createLocks, startLocks and
     * stopLocks.
     */
    private final String shortLock = new String("shortLock");

    /**
     * Serializes onNewIntent with the loader thread's intent check, so mLatestReceivedIntent and
     * getIntent() are read as a consistent pair.
     */
    final String mIntentLock = "IntentLock";

    /**
     * Created lazily by getMapView and cleared on the final path of onDestroy.
     */
    private IMapView mapView = null;

    /**
     * Set by the first onDestroy; later onDestroy calls return early, and MessageBox returns 0
     * without showing anything.
     */
    private boolean destroyed = false;

    /**
     * When true, setScreenSizes pins the orientation, and lockCurrentOrientation,
     * releaseFixedOrientation and requestOrientation do nothing.
     */
    private boolean mFixedOrientation = false;

    /**
     * When true, onDestroy never calls System.exit, even when configured to.
     */
    public boolean mNoSystemExit = false;

    /**
     * Newest intent from onNewIntent; the loader thread prefers it over getIntent().
     */
    private Intent mLatestReceivedIntent = null;

    /**
     * Called from onPause and from refreshDrawableSurface; does nothing before the map view
     * exists.
     */
    void pauseMapView() {
        if (mapView != null)
            mapView.onPause();
    }
    
    /**
     * Besides resuming, gives the view focus again and re-registers it with Application.
     */
    void resumeMapView() {
        if (mapView != null) {
            mapView.onResume();
            mapView.asView().requestFocus();
            Application.setMapView(mapView);
        }
    }

    /***************************************************************
     * Getting and setting options menu
     **************************************************************/

    public class optionsMenuItem {
        /**
         * Text of the menu item built in onPrepareOptionsMenu.
         */
        String title = "";

        String icon = "";

        /**
         * Toggled by setOptionsMenuItemProperties and applied on the next menu preparation.
         */
        boolean enabled = true;

        boolean visible = true;
    }

    /**
     * Menu model filled through functors; an item's index here is its menu item id, both in
     * onPrepareOptionsMenu and in the id forwarded by onOptionsItemSelected.
     */
    private Vector<optionsMenuItem> mOptionsMenuItems = new Vector<optionsMenuItem>();

    /**
     * Hook called from the loader thread when NNG reports that the intro has ended; empty here.
     */
    protected void onIgoStarted() {
    }

    public void SetPlatformID() {
    }

    /**
     * Returns null here; subclasses may override.
     */
    public String getDeviceId_2() {
        return null;
    }

    /**
     * Created in createLocks; startLocks disables the keyguard through it and stopLocks re-enables
     * it.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * True while the keyguard is disabled, so repeated startLocks or stopLocks calls act only
     * once.
     */
    private boolean mKeyguardLockAcquired;

    private ServiceRunner serviceRunner;

    /**************************************************************************
     * \brief constructor
     */
    public IgoActivity() {
        Application.D5(logname, "IgoActivity");

        // Built in the constructor, before onCreate, from the application object; the loader
        // thread binds and onDestroy unbinds through it.
        serviceRunner = new ServiceRunner(Application.anApplication);
    }

    /**
     * Processers are tried in insertion order by processIntent, and the first one that matches and
     * succeeds ends the search.
     */
    public final void addIntentProcesser(IIntentProcesser processer) {
        mIntentProcessers.add(processer);
    }

    public final void addActivityResultHandler(IActivityResultHandler handler) {
        // A handler registered later for the same request code replaces the earlier one.
        mActivityResultHandlers.put(handler.getHandledRequestCode(), handler);
    }
    
    /**
     * This and the following deprecated members only forward to the application object.
     */
    @Deprecated
    public final void registerObserver(IObserver observer) {
        Application.anApplication.registerObserver(observer);
    }

    @Deprecated
    public final void registerReceiver(IReceiver receiver) {
        Application.anApplication.registerReceiver(receiver);
    }
    
    @Deprecated
    protected final void registerCommonReceivers() {
        Application.anApplication.registerCommonReceivers();
    }
    
    @Deprecated
    public final void registerFunctorCollection(IFunctorCollection collection) {
        Application.anApplication.registerFunctorCollection(collection);
    }
    
    @Deprecated
    public final void unregisterReceivers(boolean start) {
        Application.anApplication.unregisterReceivers(start);
    }

    @Deprecated
    public final void unregisterObservers(boolean start) {
        Application.anApplication.unregisterObservers(start);
    }

    /**
     * Listeners are called and then dropped in the first onDestroy of this instance.
     */
    public final void registerOnActivityDestroyedListener(OnActivityDestroyedListener listener) {
        mOnDestroyedListeners.add(listener);
    }

    /**
     * The list is static, so listeners outlive this instance; the next onCreate calls each once
     * and then clears it.
     */
    public final void registerOnActivityRecreatedListener(OnActivityRecreatedListener listener) {
        mOnRecreatedListeners.add(listener);
    }

    /**
     * Only the first call decides the view type; later calls return the same object until
     * onDestroy clears it.
     */
    protected final IMapView getMapView() {
        if (mapView == null) {
            // create map view
            String driver = Config.getString("rawdisplay", "driver", "").toUpperCase();
            // The driver string is compared upper-cased: empty or e.g. "gles2" (becoming "GLES2")
            // gives a GLMapView if GLES2 is supported, while "SOFT" or missing GLES2 support gives
            // a MapView.
            if ((driver.isEmpty() || driver.contains("GLES")) && Application.anApplication.is_gles2_supported()) {
                mapView = new GLMapView(this);
            } else {
                mapView = new MapView(this);
            }
        }
        return mapView;
    }

    protected final void setMapViewAsContentView() {
        // Posted even on the UI thread: when the engine already runs, onCreate calls this before
        // a subclass's onCreate has requested its window features, which must come first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // create application's map view
                IMapView mapView = getMapView();
                View mapViewAsView = mapView.asView();
                // A view can have only one parent, so it is detached from any previous group
                // before becoming the content view again; setContentView would fail on a view that
                // still has a parent.
                ViewParent viewParent = mapViewAsView.getParent();
                if (viewParent != null && viewParent instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) viewParent;
                    group.removeView(mapViewAsView);
                }
                // set main activity content view as the map view
                setContentView(mapViewAsView);
                mapView.asView().requestFocus(); //TODO: move this to the individual MapView?
            }
        });
    }

    /**
     * Runs a pause/resume pair on the UI thread, and the resume also restores focus and the
     * Application registration.
     */
    public final void refreshDrawableSurface() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pauseMapView(); // pause and resume are called in pairs on the UI thread
                resumeMapView();
            }
        });
    }

    /***************************************************************
     * Method used to inform implementors that the loading of natives is
     * finished.
     * 
     * Subclasses should implement this method as necessary.
     **************************************************************/
    protected void onLoadingFinished(boolean success) {
    }

    /***************************************************************
     * lifecycle
     **************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Application.D4(logname, "onCreate");

        super.onCreate(savedInstanceState);
        // The old instance's onDestroy is called directly; it marks that instance destroyed, so
        // the system's own later onDestroy on it returns early.
        if (INSTANCE != null) { //if singleton instance exists
            Application.D2(logname, "onCreate: INSTANCE is not null, destroying the old one. value = " + INSTANCE);
            IgoActivity.INSTANCE.onDestroy(); //destroy the old one
        }
        INSTANCE = this; //save instance

        // By configuration, optionally blocks in ServerRunner.waitForClosingIgo before any other
        // setup.
        if (Config.getBool("android", "wait_for_closing_igo", Config.def_wait_for_closing_igo))
            ServerRunner.waitForClosingIgo();

        Sound.instance.init(this);
        // Cleared so a new activity does not inherit an exit request; onDestroy reads it to decide
        // whether to stop the server.
        Application.exitOnDestroy = false;

        Application.D5(logname, "onCreate:10");

        Application.setIgoActivity(this);

        Application.D5(logname, "onCreate:20");

        // The startup timeout is cancelled by the loader thread when startup completes, by
        // onDestroy, or by the finally block below when the activity is already finishing.
        Application.anApplication.setStartupTimeout();
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            ResumeHandler.INSTANCE.start(this);

            Config.reload(3);

            // Check the sdcard for errors
            if (!Application.checkForSDCard(false)) {
                InsertSDCard.show();
                Application.exit(true);
                return;
            }
            Application.D5(logname, "onCreate:100");

            // Must run before any startLocks call, since startLocks uses the lock created here.
            createLocks();

            Application.D5(logname, "onCreate:120");

            registerFunctors();

            // Set proper orientation and make a fullscreen

            setScreenSizes();

            if (Config.fullscreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            Application.D5(logname, "onCreate:200");

            // Copy first and then clear, so a listener that registers again during its callback is
            // kept for the next recreation instead of changing the list being iterated.
            List<OnActivityRecreatedListener> tmpcopy = new ArrayList<OnActivityRecreatedListener>(mOnRecreatedListeners);
            mOnRecreatedListeners.clear();
            for (OnActivityRecreatedListener listener : tmpcopy) {
                listener.onActivityRecreated(this);
            }

            // onLoadingFinished(true) is run through ProgramPhases once the STARTUP phase is
            // reached.
            ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP, false, new Runnable() {
                @Override
                public void run() {
                    onLoadingFinished(true);
                }
            });
        } finally {
            // Covers every exit of the try, including the early return after the SD card check.
            if (isFinishing()) {
                Application.anApplication.cancelStartupTimeout();
            }
        }
    }

    /**
     * Resets the cached screen sizes first, so the orientation decision uses the current ones.
     */
    private void setScreenSizes() {
        
        Application.anApplication.resetScreenSizes();
	    
        final Application.ScreenSizes screenSizes = Application.anApplication.getScreenSizes();
        mFixedOrientation = screenSizes.isOrientationFixed();
        int orientation;
        // Config value 1 gives sensor portrait, 0 gives sensor landscape, and any other value
        // except -1 gives free sensor rotation. With -1, sizes decide: e.g. 800x480 is wider than
        // tall and gives landscape, and either size pair being wider than tall is enough.
        if (mFixedOrientation) {
            int default_screen_orientation = Config.getInt("rawdisplay", "orientation", -1);
            if (default_screen_orientation != -1) {
                switch (default_screen_orientation) {
                case 1: // portrait
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    break;
                case 0: // landscape
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    break;
                }
            } else if (screenSizes.mSize_x > screenSizes.mSize_y || screenSizes.mSize_x2 > screenSizes.mSize_y2)
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            else
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            Application.D3(logname, "setScreenSizes() mFixedOrientation orientation:" + orientation);
            setRequestedOrientation(orientation);
        } else {
            // Without a fixed orientation nothing is requested here; the current one is only
            // logged.
            Application.D3(logname, "setScreenSizes() !mFixedOrientation orientation:" + getCurrentOrientation());
        }
    }

    /** returns 0 for landscape, 1 for portrait */
    public int getCurrentOrientation() {
        int orientation;
        // Anything but landscape, including portrait and undefined, is reported as 1; the engine
        // also reads this through a registered functor.
        int tmp = getResources().getConfiguration().orientation;
        if (tmp == Configuration.ORIENTATION_LANDSCAPE)
            orientation = 0;
        else
            orientation = 1;
        return orientation;
    }

    /***************************************************************
     * startLoaderThread
     **************************************************************/
    protected void startLoaderThread() {
        /* Do the startup phase in non-UI thread - can be blocking and hard to control */
        new Thread() {
            @Override
            public void run() {
                /*
                 * Initialize the applications and tell the Server runner class
                 * that we are up.
                 */
                boolean intentHandled = false;

                Application.logBuild();

                Application.TTS_Create();

                NNG.reInit();

                if (NNG.IsIntroEnded())
                    onIgoStarted();

                // Without the native code, the loader reports failure and exits before binding the
                // service or starting the server.
                if (!Application.NNG_FullyLoaded) {
                    // the native code is not loaded, no
                    // reason to continue
                    onLoadingFinished(false);
                    Application.D1(logname, "! NNG_FullyLoaded", new Exception("error loading NNG"));
                    Application.exit(true);
                    return;
                }
                // Tells ResumeHandler the natives are in, after the check above has passed.
                ResumeHandler.INSTANCE.nativeLoaded();

                Application.D5(logname, "onCreate:300.100");

                Application.D5(logname, "onCreate:300.200");

                serviceRunner.bindMainService(true);

                Application.D5(logname, "onCreate:300.300");

                /*
                 * Depending on if the media scan is done, start the server now, or
                 * wait for the media scan.
                 */
                ServerRunner.startServerAfterMediaScan(false);

                Application.D5(logname, "onCreate:300.400");

                // With a default location configured, ServerRunner gets a location change with no
                // location object.
                if (Config.useDefaultLocation()) {
                    Application.D5(logname, "onCreate:300.410");
                    ServerRunner.onLocationChanged(null);
                    Application.D5(logname, "onCreate:300.420");
                }
                Application.D5(logname, "onCreate:300.500");

                // Pushes the current configuration orientation to the server now that it is
                // starting.
                ServerRunner.setOrientation(getResources().getConfiguration().orientation);

                Application.D5(logname, "onCreate:300.600");

                Application.D5(logname, "onCreate:300.700");

                // An intent delivered by onNewIntent before this point was already handled there
                // and carries INTENT_HANDLED, so here it is skipped; normally only the launch
                // intent, which lacks the flag, is processed.
                synchronized (mIntentLock) {
                    //now when the engine is running
                    Intent intent = null;
    
                    //first check if any intent received by onNewIntent()
                    if (mLatestReceivedIntent != null) {
                        intent = mLatestReceivedIntent;
                    } else {
                        //if no intent received by onNewIntent(), use the intent used to start the Activity
                        intent = getIntent();
                    }
                    
                    if (intent != null) {
                        intentHandled = intent.getBooleanExtra(INTENT_HANDLED, false);
                    }
                    
                    Application.D3(logname, String.format("StartloaderThread intent check: action = %s, handled = %b, flags = %d", intent.getAction(), intentHandled, intent.getFlags()));
                    // The processing result only leads to a log line; startup continues either
                    // way.
                    if (intent != null && !intentHandled && !processIntent(intent, true)) {
                        Application.D5(logname, "onCreate:300.710");
                    }
                }
                /*
                 * Set audio path
                 */
                Application.setupAudioPath((AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE));
                Application.D5(logname, "onCreate:300.1000");

                Application.D5(logname, "onCreate:300.1100");

                // Assume the loading is finished and now the system
                // may be used
                Application.anApplication.cancelStartupTimeout();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        Application.D5(logname, "onDestroy");

        // A second call only runs the framework's onDestroy; this happens after onCreate of a
        // newer instance has destroyed this one directly.
        if (destroyed) {
            Application.D2(logname, "onDestroy: this instance is already destroyed, exiting...");
            super.onDestroy();
            return;
        }
        destroyed = true;

        // Wakes every MessageBox caller blocked in wait; each returns its untouched ret[0], which
        // is 0. toArray gives a snapshot, since the callers remove themselves from the set as they
        // wake.
        for (Object stuckWaiter : mStuckWaiters.toArray()) {
            Application.D3(logname, "onDestroy: releasing stuck dialog box");
            synchronized (stuckWaiter) {
                stuckWaiter.notify(); //release stuck dialog box
            }
            Application.D3(logname, "onDestroy: released  stuck dialog box");
        }
        
        Application.anApplication.cancelStartupTimeout();
        
        hideLoadAnimation();

        ResumeHandler.INSTANCE.stop();
        // Tell others that our activity's onDestroy() is called
        for (OnActivityDestroyedListener listener : mOnDestroyedListeners) {
            listener.onActivityDestroyed(this);
        }
        mOnDestroyedListeners.clear();

        unregisterReceivers(true);

        unregisterObservers(true);

        // Removes the background notification or asks the service runner to hide it.
        showBGNotification(false);

        // Re-enables the keyguard on a separate thread if it was disabled.
        stopLocks(true);

        Application.setIgoActivity(null);

        // With destroy_with_activity set, functors, GPS and NMEA listeners, the log player and TTS
        // are shut down with the activity.
        if (Config.destroy_with_activity) {
            Application.anApplication.unregisterFunctorCollections();
            LocationListenerImpl.stopGpsLogPlayer();
            LocationListenerImpl.setLocationListenerBody(false);
            NmeaListenerImpl.setNmeaListenerBody(false);
            ServerRunner.setGpsListener(false);
            Application.TTS_Destroy();
        }

        /*
         * Get the state of the applications locale. If it has been changed, don't
         * need to keep the server running.
         */
        boolean localeHasBeenChanged = Application.localeHasBeenChanged();

        Application.D5(logname, "onDestroy:100 isFinishing: " + isFinishing() + " localeHasBeenChanged=" + localeHasBeenChanged);
        // When the activity is destroyed without finishing and the locale is unchanged, only the
        // service binding is dropped and the server keeps running for the next instance.
        if (!isFinishing() && !localeHasBeenChanged) {
            /*
             * Activity is not finishing: only unbind from the service, keep igo
             * running.
             */
            Application.D5(logname, "onDestroy, but not finishing");
            serviceRunner.unbindMainService(false);
            super.onDestroy();
            return;
        }

        Application.D5(logname, "onDestroy:200");

        // A locale change always takes the exit path, so the server is stopped.
        if (localeHasBeenChanged)
            Application.exitOnDestroy = true;

        // The exit path stops the server and unbinds with true; otherwise it unbinds with false,
        // unless destroy_with_activity is set, in which case it does not unbind here.
        if (Application.exitOnDestroy) {

            Application.D5(logname, "onDestroy:300");

            // Stop server unconditionally
            ServerRunner.stopServer();

            Application.D5(logname, "onDestroy:400");

            serviceRunner.unbindMainService(Application.exitOnDestroy);
            Application.D5(logname, "onDestroy:500");
        } else if (!Config.destroy_with_activity) {
            serviceRunner.unbindMainService(false);
        }

        /*
         * If locale was changed wait for server to stop
         */
        if (localeHasBeenChanged) {
            // After a locale change, waits through ServerRunner.waitForWait for the server to stop
            // before the activity finishes.
            ServerRunner.waitForWait(-1L);
        }

        // invalidate mapView
        mapView = null;

        Application.D5(logname, "onDestroy:600");

        super.onDestroy();

        Application.D5(logname, "onDestroy:700");

        // hard exit from the application if configured and exiting
        if (!mNoSystemExit && Config.getBool("android", "callSystemExit", Config.def_callSystemExit) && Application.exitOnDestroy) {
            Application.D5(logname, "Calling System.exit(0)");
            System.exit(0);
        }

        // release log file
        Application.closeLog();

        INSTANCE = null;
    }

    @Override
    protected void onStart() {
        Application.D5(logname, "onStart called");

        super.onStart();
        // Visible again, so the background notification is removed.
        showBGNotification(false);
    }

    @Override
    protected void onRestart() {
        Application.D5(logname, "onRestart called");

        super.onRestart();
    }

    @Override
    protected void onStop() {
        Application.D5(logname, "onStop called");

        super.onStop();
        // Shown when the activity is no longer visible, unless the config turns it off; it is on
        // by default.
        showBGNotification(Config.getBool("android", "show_background_notification", true));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Application.D4(logname, "onNewIntent: " + intent);

        // Held so the loader thread cannot read the intent state while it is being replaced.
        synchronized (mIntentLock) {
            // Mark the intent so that it won't be processed twice as it is
            // also used at startup.
            intent.putExtra(INTENT_HANDLED, true);

            mLatestReceivedIntent = intent;

            Application.D3(logname, "onNewIntent");

            // Intents relaunched from the recent-apps history are stored and set but not processed
            // again.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                processIntent(intent, true);
            } else {
                Application.D4(logname, "Activity was launched from history: don't process intent");
            }

            // Makes later getIntent() calls, such as the one in onResume, see this newest intent.
            setIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Application.D4(logname, "onResume called");

        ResumeHandler.INSTANCE.resumeCalled();

        // Passes the current intent, which onNewIntent may have replaced, to
        // Application.aoaChannelCreatorOnResume.
        Application.aoaChannelCreatorOnResume(getIntent());

        Application.D4(logname, "onResume finished");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Application.D4(logname, "onPause called");

        ResumeHandler.INSTANCE.pauseCalled();
        
        // Pauses the map view after ResumeHandler has been told of the pause.
        pauseMapView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Application.D4(logname, "onConfigurationChanged: " + newConfig);

        Application.D5(logname, "onConfigurationChanged: BEGIN");
        super.onConfigurationChanged(newConfig);
        Application.D5(logname, "onConfigurationChanged: MIDDLE");
        /*
         * Tell ServerRunner the new orientation
         */
        ServerRunner.setOrientation(newConfig.orientation);

        Application.D5(logname, "onConfigurationChanged: END");
    }

    /**
     * Returns true only when a processer both matches and handles the intent; the STARTLOCKS step
     * below runs whether or not a processer handled it.
     */
    private boolean processIntent(Intent intent, boolean restoring) {

        boolean intentProcessed = false;
        
        Application.D3(logname, String.format("processIntent: %s, flags = %d, extras = %s", intent.toString(), intent.getFlags(), intent.getExtras()));
        
        // stop at the first processer that handles the intent
        Iterator<IIntentProcesser> iter = mIntentProcessers.iterator();
        while (iter.hasNext()) {
            IIntentProcesser processor = iter.next();
            if (processor.matchesIntent(intent) && processor.processIntent(intent)) {
                intentProcessed = true;
                break;
            }
        }
        
        // getAndSet(false) consumes the request, so of several intents carrying the extra, only
        // the first after a startInForeground call triggers the locks.
        if (intent.getBooleanExtra(INTENT_STARTLOCKS, false) && mStartLocksRequested.getAndSet(false)) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Waits one second before touching the keyguard; an interrupt cancels the
                        // whole step.
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        return;
                    }
                    IgoActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            Application.D5(logname, "executing INTENT_STARTLOCKS");

                            startLocks(true);

                            KeyguardManager myKM = (KeyguardManager) Application.anApplication.getSystemService(Context.KEYGUARD_SERVICE);
                            // Asks the system to dismiss the keyguard; the result is only logged.
                            myKM.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
                                public void onKeyguardExitResult(boolean success) {
                                    Application.D4(logname, "onKeyguardExitResult: success = " + success);
                                }
                            });

                            ResumeHandler.INSTANCE.retest(1000L);
                        }
                    });
                }
            }, "INTENT_STARTLOCKS").start();
        }
        
        Application.D3(logname, String.format("processIntent success: %b", intentProcessed));

        return intentProcessed;
    }

    /**
     * keyguard lock
     */
    private void createLocks() {
        // Creating a new lock resets the acquired flag, so the next startLocks will disable the
        // keyguard again.
        synchronized (shortLock) {

            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            Application.D5(logname, "Creating mKeyguardLock");
            mKeyguardLock = km.newKeyguardLock("iGO");
            mKeyguardLockAcquired = false;
        }
    }

    public void startLocks(boolean keyguard) {
        synchronized (shortLock) {
            // Does nothing when the keyguard is already disabled or keyguard is false.
            if (!mKeyguardLockAcquired && keyguard) {
                Application.D3(logname, "Acquiring mKeyguardLock");
                mKeyguardLock.disableKeyguard();
                mKeyguardLockAcquired = true;
            }
        }
    }

    public void stopLocks(final boolean keyguard) {
        synchronized (shortLock) {
            if (mKeyguardLockAcquired && keyguard) {
                // Re-enabling runs on a new thread; the flag is checked again under the lock
                // because another stopLocks thread may already have released it.
                new Thread(new Runnable() {
                    public void run() {
                        synchronized (shortLock) {
                            if (mKeyguardLockAcquired && keyguard) {
                                Application.D3(logname, "Releasing mKeyguardLock");
                                mKeyguardLock.reenableKeyguard();
                                mKeyguardLockAcquired = false;
                            }
                        }
                    }
                }, "Releasing mKeyguardLock").start();
            }
        }
    }

    /***************************************************************
     * \brief shows a progress dialog while the engine is not running
     **************************************************************/
    private ProgressDialog progressDialog = null;

    protected void showLoadAnimation() {
        // Does nothing once the engine runs. Window features must be requested before content is
        // set, which is why setMapViewAsContentView posts its work.
        if (ServerRunner.isEngineRunning()) return;

        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        progressDialog = new ProgressDialog(this);

        // Text depends on Application.sentinelMatch: the loading message on a match, the
        // installing message otherwise.
        String dialogText = Application.sentinelMatch(getResources()) ?
                        getResources().getString(R.string.loading_motonav)
                        : getResources().getString(R.string.installing_motonav);
        
        Application.D5(logname, "showLoadAnimation: " + dialogText);
        progressDialog.setMessage(dialogText);

        progressDialog.setIndeterminate(true);
        // Not cancelable by the user; it goes away only through hideLoadAnimation, which onDestroy
        // also calls.
        progressDialog.setCancelable(false);
        progressDialog.setOwnerActivity(this);
        progressDialog.show();
    }

    /** hides the load animation */
    public void hideLoadAnimation() {
        // Does nothing when no dialog is showing, so repeated calls are harmless.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            Application.D5(logname, "hideLoadAnimation done.");
        }
    }

    @Override
    public void onLowMemory() {
        Application.D3(logname, "onLowMemory");
        ServerRunner.onLowMemory();
    }

    // following methods used by registerFunctors()
    private void registerFunctors() {
        // Each target method is named as a string, so these strings must be kept in step with the
        // public method names below.
        AndroidGo ag = AndroidGo.getInstance();

        ag.registerFunctor("android.optionsMenu.clear", this, "clearOptionsMenu");
        ag.registerFunctor("android.optionsMenu.show", this, "showOptionsMenu");
        ag.registerFunctor("android.optionsMenu.hide", this, "hideOptionsMenu");
        ag.registerFunctor("android.optionsMenu.addItem", this, "addOptionsMenuItem");
        ag.registerFunctor("android.optionsMenu.setItemProperties", this, "setOptionsMenuItemProperties");

        ag.registerFunctor("android.getCurrentOrientation", this, "getCurrentOrientation");

        // The task-to-back and map-dimension functors are registered only when register_functors
        // is on, which is the default.
        if (Config.getBool("android", "register_functors", true)) {
            ag.registerFunctor("android.move_task_to_back", this, "uiMoveTaskToBack");
            ag.registerFunctor("android.getmapviewdimensions", this, "getMapViewDimensions");
        }
    }

    public void uiMoveTaskToBack() {
        Application.D5(logname, "uiMoveTaskToBack");
        // Checks the same switch again, so a direct call also obeys it.
        if (Config.getBool("android", "register_functors", true)) {
            moveTaskToBack(true);
        }
        return;
    }

    /**
     * dialogMsg and dialogTitle are set on the UI thread just before showDialog, and
     * onCreateDialog reads them.
     */
    private String dialogMsg;

    private String dialogTitle;

    /**
     * Result array of the current MessageBox call; endDialog writes the result into it and
     * notifies it.
     */
    private int[] dialogRet;

    private static final int DIALOG_ABORTRETRYIGNORE = 1;

    private static final int DIALOG_OK = 2;

    private static final int DIALOG_OKCANCEL = 3;

    /**
     * All three dialog kinds use the same icon.
     */
    private static final int ICON_ABORTRETRYIGNORE = R.drawable.appicon;

    private static final int ICON_OK = R.drawable.appicon;

    private static final int ICON_OKCANCEL = R.drawable.appicon;

    /**
     * Shows a dialog on the UI thread and blocks until it is ended.
     */
    public int MessageBox(final String msg, final String title1, int mb_opts) {
        // A null title becomes the application name.
        String title = title1;

        if (title == null) title = getResources().getString(R.string.app_name);

        Application.D3(logname, "MessageBox: [" + title + "] " + msg);

        // Must not run on the UI thread, which has to show the dialog while this thread waits.
        // mb_opts 0 gives OK; bit 2 wins over bit 1 (3 gives Abort-Retry-Ignore); 1 gives
        // OK-Cancel; anything else, e.g. 4, is logged and returns 3 without a dialog.
        int id = 0;
        if (mb_opts == 0) { //Ok
            id = DIALOG_OK;
        } else if ((mb_opts & 2) != 0) { //Abort-Retry-Ignore
            id = DIALOG_ABORTRETRYIGNORE;
        } else if ((mb_opts & 1) != 0) { //Ok-Cancel
            id = DIALOG_OKCANCEL;
        } else {
            Application.D2(logname, "MessageBox: mb_opts = " + mb_opts);
            return 3;
        }

        final int f_id = id;
        final String f_title = title;
        // Per-call result slot, also used as the monitor for wait and notify; 0 stays in it if
        // onDestroy wakes the caller.
        final int[] ret = new int[1];

        // One message box at a time: the dialog fields and dialogRet serve a single caller, so a
        // second caller waits here until the first one's dialog has ended.
        synchronized (messageBoxLock) {
            // After destroy, 0 is returned at once and no dialog is shown.
            if (destroyed) {
                return 0;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    dialogMsg = msg;
                    dialogTitle = f_title;
                    dialogRet = ret;
                    Application.D5(logname, "MessageBox.showDialog");
                    showDialog(f_id);
                }
            });
            // Registering in mStuckWaiters lets onDestroy wake this wait; the finally removes it
            // on every way out, and an interrupt returns 4.
            synchronized (ret) {
                try {
                    mStuckWaiters.add(ret);
                    ret.wait();
                } catch (InterruptedException e) {
                    return 4;
                } finally {
                    mStuckWaiters.remove(ret);
                }
                Application.D5(logname, "MessageBox returns " + ret[0]);

                return ret[0];
            }
        }
    }

    /**
     * Held for the whole show-and-wait, so concurrent callers queue here one after another.
     */
    private final Object messageBoxLock = new Object();
    /**
     * A synchronized set, since callers add and remove entries on their own threads while
     * onDestroy takes a snapshot on the UI thread.
     */
    private Set<Object> mStuckWaiters = Collections.synchronizedSet(new HashSet<Object>());

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    public int MessageBox(final int msg_id, final String title1, final int mb_opts) {
        return MessageBox(getResources().getString(msg_id), title1, mb_opts);
    }

    /**
     * endDialog removes the dialog after each use, so every showDialog rebuilds it here from the
     * current dialogMsg and dialogTitle.
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        Application.D5(logname, "onCreateDialog");

        Dialog dialog = null;

        switch (id) {
        case DIALOG_OK:

            // OK returns 1; cancelling with back returns 2, the same value as Cancel in the
            // OK-Cancel dialog.
            dialog = new AlertDialog.Builder(this).setIcon(ICON_OK).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    endDialog(d, id, 2);
                }
            }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    endDialog(d, id, 1);
                }
            }).setMessage(dialogMsg).setTitle(dialogTitle).create();
            break;

        case DIALOG_OKCANCEL: /* Ok-Cancel */
            dialog = new AlertDialog.Builder(this).setIcon(ICON_OKCANCEL).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    endDialog(d, id, 1);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    endDialog(d, id, 2);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    endDialog(d, id, 2);
                }
            }).setMessage(dialogMsg).setTitle(dialogTitle).create();
            break;

        // ABORT returns 3, RETRY 4, and both IGNORE and cancelling return 5.
        case DIALOG_ABORTRETRYIGNORE:
            dialog = new AlertDialog.Builder(this).setIcon(ICON_ABORTRETRYIGNORE).setNegativeButton("ABORT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    endDialog(d, id, 3);
                }
            }).setNeutralButton("RETRY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    endDialog(d, id, 4);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    endDialog(d, id, 5);
                }
            }).setPositiveButton("IGNORE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int i) {
                    endDialog(d, id, 5);
                }
            }).setMessage(dialogMsg).setTitle(dialogTitle).create();
            break;

        default:
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    /**
     * this will be called from dialog's onClick
     * 
     * @param result
     *            result code returned by MessageBox
     */

    protected void endDialog(DialogInterface d, int id, int result) {
        // Writes the result and notifies under the array's monitor, so the woken caller reads the
        // new value.
        Application.D5(logname, "endDialog");
        // dialogRet is the array of the most recent MessageBox call; notifying it wakes that
        // caller with the result.
        synchronized (dialogRet) {
            dialogRet[0] = result;
            dialogRet.notify();
        }
        // Discards the managed dialog, so the next MessageBox builds a fresh one.
        removeDialog(id);
    }

    /**
     * A positive delay sleeps on a new thread and then calls again with 0, on the UI thread of the
     * activity captured at call time, or on that thread when there is none; zero or a negative
     * delay brings the activity forward at once.
     */
    public static void startInForeground(final int delay) {
        final IgoActivity igoActivity = Application.getIgoActivity();

        if (delay > 0) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }

                    if (igoActivity != null) igoActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            startInForeground(0);
                        }
                    });
                    else
                        startInForeground(0);
                }
            }).start();
        } else {
            Application.D5(logname, "coming back really");
            // Closes system dialogs such as the notification shade, so the activity is visible
            // when it comes forward.
            Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            Intent i = null;
            try {
                // The target activity class is looked up by name at run time.
                i = new Intent(Application.anApplication, Class.forName("com.cyvotor.igo.javaclient.MainActivity"));
            } catch (ClassNotFoundException e) {
                Application.D1(logname, "MainActivity not found", e);
            }
            i.setAction(Intent.ACTION_MAIN);
            // SINGLE_TOP delivers the intent to a running instance through onNewIntent instead of
            // creating another one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            i.putExtra(INTENT_STARTLOCKS, true);

            PowerManager pm = (PowerManager) Application.anApplication.getSystemService(POWER_SERVICE);

            Application.D5(logname, "Creating tmpWakeLock");
            // A temporary wake lock that turns the screen on around startActivity;
            // ON_AFTER_RELEASE keeps the screen on for a while after release.
            PowerManager.WakeLock tmpWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "iGO");

            Application.D5(logname, "Acquiring tmpWakeLock");
            tmpWakeLock.acquire();
            // Set before startActivity, so the request is pending when processIntent sees the
            // INTENT_STARTLOCKS extra.
            mStartLocksRequested.set(true);
            Application.anApplication.startActivity(i);
            Application.D5(logname, "Releasing tmpWakeLock");
            tmpWakeLock.release();
        }
    }

    /**
     * show or hide the background notification
     */
    private void showBGNotification(boolean show) {
        // Shows only when no SD-card notification exists; with start_service_foreground set, the
        // service runner shows and hides it instead.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (show && !Application.isThereSDNotification()) {
            if (!Config.start_service_foreground) {
                Context ctx = getApplicationContext();
                String title = getString(R.string.app_name);
                String details = "";
                int icon = R.drawable.sbicon;
                Intent notificationIntent = new Intent(this, getClass());
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
                // Tapping the notification relaunches this activity class as the launcher entry,
                // brought to the front.
                PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

                Notification notification = NotificationCreator.create(ctx, title, details, icon, contentIntent);

                // Ongoing and not clearable, so only the cancel below removes it.
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                // The id must match the cancel call below, or the ongoing notification is never
                // removed.
                nm.notify(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND, notification);
            } else
                serviceRunner.showBGNotification(true);
        } else {
            if (!Config.start_service_foreground)
                nm.cancel(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND);
            else
                serviceRunner.showBGNotification(false);
        }
    }

    // mapView dimensions

    public OutArgs getMapViewDimensions() {
        // Returns 0 by 0 until the map view exists.
        return mapView == null ? new OutArgs(0, 0) : new OutArgs(mapView.get_Width(), mapView.get_Height());
    }

    /**
     * While true, requestOrientation only records the requested value without applying it.
     */
    private boolean mOrientationLocked = false;

    /**
     * Last value passed to requestOrientation, applied again on release; starts at -1, Android's
     * unspecified orientation.
     */
    private int mRequestedOrientation = -1;

    /**
     * Keeps the current orientation while still allowing sensor flips within it: current value 1
     * gives sensor portrait, 0 gives sensor landscape.
     */
    public synchronized void lockCurrentOrientation() {
        if (!mFixedOrientation) {
            mOrientationLocked = true;
            setRequestedOrientation(getCurrentOrientation() == 1
                            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public synchronized void releaseFixedOrientation() {
        if (!mFixedOrientation) {
            mOrientationLocked = false;
            // Re-applies the last requested value now that the lock is off.
            requestOrientation(mRequestedOrientation);
        }
    }

    public synchronized void requestOrientation(int orientation) {
        if (!mFixedOrientation) {
            /*
             * Allowed orientation values are -1 ... 10
             */
            if (orientation >= -1 && orientation <= 10) {
                mRequestedOrientation = orientation;
                if (!mOrientationLocked) {
                    setRequestedOrientation(orientation);
                    // Reports the configuration orientation as it stands after the request.
                    ServerRunner.setOrientation(getResources().getConfiguration().orientation);
                }
            } else
                Application.D1(logname, "", new IllegalArgumentException(String.format("orientation value: %d is out of range", orientation)));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt from the model on every preparation; ids are 0, 1, 2… in list order, matching
        // the indices setOptionsMenuItemProperties takes.
        menu.clear();
        int item_id_picker = 0;

        Iterator<optionsMenuItem> iterator = mOptionsMenuItems.iterator();
        while (iterator.hasNext()) {
            optionsMenuItem item = iterator.next();

            MenuItem menu_item = menu.add(0, item_id_picker++, 0, item.title);

            if (item.icon.length() > 0) {
                //@todo set the icon
            }
            menu_item.setEnabled(item.enabled);
            menu_item.setVisible(item.visible);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Forwards the item id, which is the model index, to the engine.
        AndroidGo.getInstance().callUI("sc_on_options_menu_item_selected", null, id);
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Forces onPrepareOptionsMenu to run again before the next opening, so model changes show
        // up.
        invalidateOptionsMenu();
        AndroidGo.getInstance().callUI("sc_on_options_menu_closed", null);
    }

    public void clearOptionsMenu() {
        mOptionsMenuItems.clear();
    }

    public void addOptionsMenuItem(String title, String icon) {
        optionsMenuItem menuitem = new optionsMenuItem();
        menuitem.title = title;
        menuitem.icon = icon;
        mOptionsMenuItems.add(menuitem);
    }

    public void setOptionsMenuItemProperties(int menu_item_id, int enabled, int visible) {
        // Ids at or beyond the list size are ignored; any non-zero flag means true, e.g. enabled 2
        // enables the item.
        if (menu_item_id < mOptionsMenuItems.size()) {
            optionsMenuItem item = mOptionsMenuItems.get(menu_item_id);
            item.visible = visible != 0;
            item.enabled = enabled != 0;
        }
    }

    /**
     * Posted to the UI thread, so it can be called from any thread; hideOptionsMenu does the same.
     */
    public void showOptionsMenu() {
        runOnUiThread(new Runnable() {
            public void run() {
                openOptionsMenu();
            }
        });
    }

    public void hideOptionsMenu() {
        runOnUiThread(new Runnable() {
            public void run() {
                closeOptionsMenu();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes with a registered handler are forwarded; every result first goes to
        // the framework.
        IActivityResultHandler handler = mActivityResultHandlers.get(requestCode);
        if (handler != null) {
            handler.handleActivityResult(resultCode, data);
        }
    }
}
