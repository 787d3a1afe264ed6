/*
 * A started and bindable Service that publishes itself through Application.setMainService for its
 * lifetime. onStartCommand reads the startForeground extra to enter the foreground with an ongoing
 * notification that reopens MainActivity, or to leave it; START_STICKY asks the system to recreate
 * the service after it is killed. onBind returns a Service1 stub whose function1 echoes the text
 * with the package name. registerInterfaces hands the application the receivers, observers and
 * functor collections the engine uses, two of them only when Config enables them.
 */
package com.cyvotor.igo.javaclient;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvotor.igo.javaclient.functors.BrowserFunctors;
import com.cyvotor.igo.javaclient.functors.GPSFunctors;
import com.cyvotor.igo.javaclient.functors.IgoEvents;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.functors.NavfusionFunctors;
import com.cyvotor.igo.javaclient.functors.TelephonyFunctors;
import com.cyvotor.igo.javaclient.googleplay.ExpansionFileHelpers;
import com.cyvotor.igo.javaclient.observer.OSDateFormatChangeObserver;
import com.cyvotor.igo.javaclient.observer.OSTimeFormatChangeObserver;
import com.cyvotor.igo.javaclient.store.IgoStore;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.synctool.IgoKillerAndLauncher;

/**
 * The service for action MAINSERVICE: it keeps the process alive while the engine runs, carries
 * the background notification when start_service_foreground is set, and registers the engine's
 * receivers, observers and functors.
 */
public class MainService extends Service {
	private static final String logname = "MainService";

	@Override
	public void onCreate() {
		super.onCreate();
		Application.D4(logname, "onCreate");
		Application.setMainService(this);
	}

	@Override
	public void onDestroy() {
		Application.D4(logname, "onDestroy");
		// Cleared before super.onDestroy, so from here on Application no longer holds this
		// instance.
		Application.setMainService(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Service1.Stub() {
			public boolean function1(String text, String[] reply) {
				// reply must hold at least two elements: index 0 gets the text back and index 1
				// the package name.
				reply[0] = text;
				reply[1] = getPackageName();
				return true;
			}
		};
	}

	/**
	 * The boolean extra "startForeground" puts the service into the foreground with the background
	 * notification, or takes it out again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; it, like an intent without the extra, leaves
		// the foreground state as it is.
		if (intent != null && intent.hasExtra("startForeground")) {
			if (intent.getBooleanExtra("startForeground", false)) {
				Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
				notificationIntent.setClassName(this, Config.packageName + ".MainActivity");
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// SINGLE_TOP reuses a MainActivity already on top instead of stacking another one.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Newer Android releases require a mutability flag on pending intents.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
				Notification notification = NotificationCreator.create(this, getString(R.string.app_name), "",
						Application.STATUS_BAR_ICON_ID, contentIntent);
				// The assignment replaces whatever flags NotificationCreator set, and the
				// notification cannot be cleared by the user.
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				startForeground(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND, notification);
			} else {
				// Also removes the notification.
				stopForeground(STOP_FOREGROUND_REMOVE);
			}
		}
		return START_STICKY;
	}

	/**
	 * Registers what the engine needs from the system once it starts.
	 */
	public void registerInterfaces() {
		Application app = Application.anApplication;
		app.registerCommonReceivers();
		app.registerReceiver(new ShutdownReceiver());
		app.registerObserver(new OSDateFormatChangeObserver());
		app.registerObserver(new OSTimeFormatChangeObserver());
		app.registerFunctorCollection(new GPSFunctors(this));
		app.registerFunctorCollection(new TelephonyFunctors());
		app.registerFunctorCollection(MailSmsContacts.INSTANCE);
		app.registerFunctorCollection(new BrowserFunctors(this));
		app.registerFunctorCollection(new IgoEvents());
		app.registerFunctorCollection(new NavfusionFunctors());
		app.registerFunctorCollection(Sound.instance);
		app.registerFunctorCollection(Application.getAntHttpUtility());
		app.registerFunctorCollection(new ExpansionFileHelpers());
		// Both flags default to false in Config, so these functors are left out unless that is
		// changed.
		if (Config.inAppShopEnabled) {
			app.registerFunctorCollection(IgoStore.INSTANCE);
		}
		if (Config.is_synctool) {
			IgoKillerAndLauncher.instance.registerFunctors();
		}
	}
}
