/*
 * Robolectric tests for the alert screen (WarnerBrothers) and the missing storage screen
 * (InsertSDCard). Each test calls Application, then looks at the activity it started, the views on
 * that screen and the broadcasts the screen sends. The warner helper takes one entry off the
 * shadow application's queue of started activities, so every alert must be taken this way before
 * the next one is read. The lastBroadcast helper reads the newest broadcast, and each check reads
 * it again, so a newer broadcast would replace it.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvotor.igo.primo.EngineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/** J32 the alert screen, J33 the missing SD card */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Each call takes the next started intent off the queue, fails unless it carries the default
	 * action, and builds the screen from that same intent through create, start and resume.
	 */
	private static ActivityController<WarnerBrothers> warner() {
		Intent started = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(WarnerBrothers.ACTION_DEFAULT, started.getAction());
		return Robolectric.buildActivity(WarnerBrothers.class, started).setup();
	}

	private static Intent lastBroadcast() {
		List<Intent> broadcasts = shadowOf(Application.anApplication).getBroadcastIntents();
		// With no broadcast sent yet, the index is -1 and get throws.
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void alertScreenShowsButtonsAndReportsTheChoice() throws Exception {
		// The second label is empty, so button 2 is hidden (GONE, as checked below). The first
		// button carries "Go".
		Application.anApplication.alert("Route ready", 42, "com.example.ALERT", 0, "Go", "", "Later");
		WarnerBrothers screen = warner().get();
		assertEquals("Route ready", ((TextView) screen.findViewById(R.id.warner_message)).getText().toString());
		Button first = screen.findViewById(R.id.warner_button1);
		assertEquals("Go", first.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.warner_button2).getVisibility());
		// The click broadcasts the alert's own action with ClientId 42 and Button 1, and the
		// screen finishes.
		first.performClick();
		assertEquals("com.example.ALERT", lastBroadcast().getAction());
		assertEquals(42, lastBroadcast().getIntExtra("ClientId", 0));
		assertEquals(1, lastBroadcast().getIntExtra("Button", -1));
		assertTrue(screen.isFinishing());

		// without labels one dismiss button; the timeout answers button 0
		Application.anApplication.alert("Waiting", 43, "com.example.ALERT", 1);
		WarnerBrothers timed = warner().get();
		assertEquals("Dismiss", ((Button) timed.findViewById(R.id.warner_button1)).getText().toString());
		// The test never clicks this screen, so the broadcast for client 43 can only come from the
		// timeout. waitFor runs the looper for up to 20 s and fails if that broadcast never
		// arrives.
		EngineHost.waitFor("timeout", () -> lastBroadcast().getIntExtra("ClientId", 0) == 43);
		assertEquals(0, lastBroadcast().getIntExtra("Button", -1));

		// CLEAR closes the screen
		Application.anApplication.alert("Another");
		ActivityController<WarnerBrothers> cleared = warner();
		// CLEAR reaches the running screen through newIntent, the path an already open activity
		// takes for a second intent.
		cleared.newIntent(new Intent(WarnerBrothers.ACTION_CLEAR));
		assertTrue(cleared.get().isFinishing());

		Application.anApplication.startupTimeoutPopup();
		WarnerBrothers timeout = warner().get();
		// The startup timeout popup reuses the alert screen, with its text taken from the
		// startup_timeout resource.
		assertEquals(Application.anApplication.getString(R.string.startup_timeout),
				((TextView) timeout.findViewById(R.id.warner_message)).getText().toString());
	}

	@Test
	public void missingSdCardOpensTheInsertScreen() {
		// With storage reported removed, MainActivity finishes during create and starts
		// InsertSDCard instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(InsertSDCard.ACTION_DEFAULT, started.getAction());
		InsertSDCard screen = Robolectric.buildActivity(InsertSDCard.class, started).setup().get();
		screen.findViewById(R.id.insert_sd_card_button).performClick();
		assertTrue(screen.isFinishing());

		// While the card is still missing, checkForSDCard(true) sets the SD notification flag.
		// Creating the screen with CLEAR resets that flag.
		Application.checkForSDCard(true);
		assertTrue(Application.isThereSDNotification());
		Robolectric.buildActivity(InsertSDCard.class, new Intent(InsertSDCard.ACTION_CLEAR)).create();
		assertFalse(Application.isThereSDNotification());

		// the card comes back: the open screen closes
		InsertSDCard open = Robolectric.buildActivity(InsertSDCard.class, new Intent(InsertSDCard.ACTION_DEFAULT)).setup().get();
		// Once the card folder exists, the check returns true and the InsertSDCard screen that is
		// still open finishes.
		new File(Config.sdcardDir).mkdirs();
		assertTrue(Application.checkForSDCard(false));
		assertTrue(open.isFinishing());
	}
}
