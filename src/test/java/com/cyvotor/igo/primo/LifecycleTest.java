/*
 * Robolectric tests of how the activity lifecycle, screen broadcasts, the factory-reset marker,
 * the options-menu functors, orientation requests and screen-size settings reach the engine and
 * ResumeHandler. Each test starts or launches the engine through EngineHost and acts on the
 * ActivityController or calls an engine functor. It then waits for the matching engine call in the
 * log or reads ResumeHandler's state. Calling ShadowLog.clear before a step keeps a wait from
 * matching an earlier line, and EngineHost.tearDown runs after every test.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.javaclient.ResumeHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J11 foreground and background, J13 factory reset, J14 options menu, J15 orientation */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	@Test
	public void pauseSuspendsResumeResumesAndTheBackgroundShowsTheNotification() {
		ActivityController<MainActivity> controller = EngineHost.startEngine();
		// startEngine can return before the handler reaches FOREGROUND, so the pause below is only
		// issued from that state.
		EngineHost.waitFor("foreground", () -> ResumeHandler.INSTANCE.getState() == ResumeHandler.State.FOREGROUND);
		NotificationManager notifications = (NotificationManager) Application.anApplication.getSystemService(Context.NOTIFICATION_SERVICE);

		controller.pause();
		EngineHost.waitForEngineCall("Suspend");
		// A plain pause ends in BACKGROUND, unlike the screen-off pause further down.
		assertEquals(ResumeHandler.State.BACKGROUND, ResumeHandler.INSTANCE.getState());
		controller.stop();
		// The running-in-background notification is posted by the stop, not by the pause.
		assertNotNull(shadowOf(notifications).getNotification(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND));

		ShadowLog.clear();
		controller.start();
		// The notification is removed on start, before resume.
		assertNull(shadowOf(notifications).getNotification(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND));
		controller.resume();
		EngineHost.waitForEngineCall("Resume");
		assertEquals(ResumeHandler.State.FOREGROUND, ResumeHandler.INSTANCE.getState());

		// the screen going off (which also pauses the activity) pauses fully; the user coming
		// back brings the foreground again
		ShadowLog.clear();
		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		controller.pause();
		EngineHost.waitForEngineCall("Suspend");
		// The screen-off broadcast sent before the pause is what makes the state FULLY_PAUSED
		// instead of BACKGROUND.
		assertEquals(ResumeHandler.State.FULLY_PAUSED, ResumeHandler.INSTANCE.getState());
		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		controller.resume();
		// The user-present broadcast follows the resume before the Resume call is awaited.
		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		EngineHost.waitForEngineCall("Resume");
		assertEquals(ResumeHandler.State.FOREGROUND, ResumeHandler.INSTANCE.getState());
	}

	@Test
	public void withTheServiceInTheForegroundTheServiceCarriesTheNotification() {
		ActivityController<MainActivity> controller = EngineHost.startEngine();
		// with the service in the foreground, the service carries the notification
		Config.start_service_foreground = true;
		// Config is static and shared by the tests of this JVM, so the flag set just above is put
		// back to false at the end of the test.
		controller.pause().stop();
		Intent service;
		// Services started earlier are skipped until the one carrying the startForeground extra
		// turns up.
		do {
			service = shadowOf(Application.anApplication).getNextStartedService();
		} while (!service.hasExtra("startForeground"));
		assertEquals("com.cyvotor.igo.javaclient.MAINSERVICE", service.getAction());
		assertTrue(service.getBooleanExtra("startForeground", false));
		// Robolectric records started services without running them, so the intent is handed to
		// the service's onStartCommand by hand.
		EngineHost.mainService.onStartCommand(service, 0, 1);
		assertNotNull(shadowOf(EngineHost.mainService).getLastForegroundNotification());
		Config.start_service_foreground = false;
	}

	@Test
	public void backgroundShutdownPausesFullyOffTheRoad() {
		ActivityController<MainActivity> controller = EngineHost.startEngine();
		// The timeout set after start makes a pause alone go on to FULLY_PAUSED, with a Suspend
		// call to the engine.
		EngineHost.settings("[android]\nbackground_shutdown_timeout = 1000\n");
		controller.pause();
		EngineHost.waitFor("fully paused", () -> ResumeHandler.INSTANCE.getState() == ResumeHandler.State.FULLY_PAUSED);
		EngineHost.waitForEngineCall("Suspend");
	}

	@Test
	public void factoryResetMarkerDeletesTheSaveFolder() throws Exception {
		// The marker and a file in the save folder exist before the restart; the restart deletes
		// the whole save folder and the marker, and shows the factory_reset toast.
		File marker = new File(Config.translatePath(Config.def_factory_reset));
		File save = new File(Config.serverFolder + "save/settings.dat");
		save.getParentFile().mkdirs();
		save.createNewFile();
		marker.createNewFile();
		EngineHost.stopEngine();
		EngineHost.startEngine();
		assertFalse(marker.exists());
		assertFalse(save.getParentFile().exists());
		assertEquals(Application.anApplication.getString(R.string.factory_reset), ShadowToast.getTextOfLatestToast());
	}

	/** the options menu's list as the window shows it, or null */
	private static ListView shownMenu() {
		// Idling first lets window additions and removals posted to the main looper take effect
		// before the roots are scanned.
		EngineHost.idle();
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			// A shown options menu is the first child of its window's root, and the first visible
			// ListView found is taken.
			View panel = ((ViewGroup) WindowManagerGlobal.getInstance().getRootView(name)).getChildAt(0);
			if (panel instanceof ListView && panel.isShown())
				return (ListView) panel;
		}
		return null;
	}

	private static void tap(ListView menu, int position) {
		// Passing the child view, position and id runs the list's item-click listener the way a
		// real tap would.
		menu.performItemClick(menu.getChildAt(position), position, menu.getItemIdAtPosition(position));
	}

	@Test
	public void optionsMenuFunctorsBuildTheMenu() {
		EngineHost.startEngine();
		EngineHost.call("android.optionsMenu.clear");
		EngineHost.call("android.optionsMenu.addItem", "Route", "");
		EngineHost.call("android.optionsMenu.addItem", "Settings", "");
		EngineHost.call("android.optionsMenu.addItem", "Help", "");
		// The arguments are item index, enabled and visible, as the asserts bear out: index 1
		// stays shown but disabled and index 2 is hidden, which leaves two rows.
		EngineHost.call("android.optionsMenu.setItemProperties", 1, 0, 1);
		EngineHost.call("android.optionsMenu.setItemProperties", 2, 1, 0);
		// Index 5 names none of the three added items; the count of two shows it changes nothing
		// visible.
		EngineHost.call("android.optionsMenu.setItemProperties", 5, 0, 0);
		EngineHost.call("android.optionsMenu.show");
		ListView menu = shownMenu();
		assertEquals(2, menu.getCount());
		assertEquals("Route", ((MenuItem) menu.getItemAtPosition(0)).getTitle());
		assertFalse(((MenuItem) menu.getItemAtPosition(1)).isEnabled());
		tap(menu, 0);
		// The engine gets the tapped item's position, and the menu closes after a selection.
		assertEquals(0, EngineHost.waitForCallIgo("sc_on_options_menu_item_selected", false)[0]);
		EngineHost.waitForEngineCall("callIgo sc_on_options_menu_closed ");
		assertNull(shownMenu());

		// shown again, with the items as they are now
		ShadowLog.clear();
		// A later show builds the list from the current item properties, so index 1 is now
		// enabled.
		EngineHost.call("android.optionsMenu.setItemProperties", 1, 1, 1);
		EngineHost.call("android.optionsMenu.show");
		menu = shownMenu();
		assertTrue(((MenuItem) menu.getItemAtPosition(1)).isEnabled());
		tap(menu, 1);
		assertEquals(1, EngineHost.waitForCallIgo("sc_on_options_menu_item_selected", false)[0]);
		EngineHost.waitForEngineCall("callIgo sc_on_options_menu_closed ");

		ShadowLog.clear();
		EngineHost.call("android.optionsMenu.show");
		assertNotNull(shownMenu());
		// Hiding through the functor also sends the closed callback.
		EngineHost.call("android.optionsMenu.hide");
		assertNull(shownMenu());
		EngineHost.waitForEngineCall("callIgo sc_on_options_menu_closed ");
	}

	@Test
	public void orientationRequestsAndChangesReachTheEngine() {
		MainActivity activity = EngineHost.startEngine().get();
		EngineHost.call("android.activity.request_orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		EngineHost.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// This request of 11 leaves the landscape request in place.
		EngineHost.call("android.activity.request_orientation", 11);
		EngineHost.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// kept while locked, applied on release
		activity.lockCurrentOrientation();
		// While the orientation is locked, a portrait request is held back and the lock's
		// sensor-portrait stays; releasing the lock applies the held portrait request.
		activity.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		activity.releaseFixedOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		ShadowLog.clear();
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(landscape);
		// The engine gets the new orientation as a number, and landscape comes through as 1.
		EngineHost.waitForEngineCall("OrientationChanged 1");
	}

	@Test
	public void screenSizeEntriesChooseTheUsedSizes() {
		EngineHost.launch();
		// The surface size is set before the settings because the screen_xy entries are matched
		// against it.
		Application.anApplication.surfaceSizeChanged(480, 800);
		EngineHost.settings("[android]\nscreen_xy = \"0_0:800x480/480x800,1000_1000:1x1/1x1,400_400:1024x600/0x0:fullscreen\"\n");
		Application.ScreenSizes sizes = Application.anApplication.getScreenSizes();
		// portrait 480x800 is compared as 800x480: the 400_400 entry fits and has the larger area
		assertEquals(0, sizes.mSize_x);
		assertEquals(1024, sizes.mSize_x2);
		assertEquals(600, sizes.mSize_y2);
		assertTrue(sizes.isOrientationFixed());
		assertTrue(Config.fullscreen);

		// With auto the surface width is used and the orientation is not fixed.
		EngineHost.settings("[android]\nscreen_xy = \"auto\"\n");
		sizes = Application.anApplication.getScreenSizes();
		assertEquals(480, sizes.mSize_x);
		assertFalse(sizes.isOrientationFixed());
	}
}
