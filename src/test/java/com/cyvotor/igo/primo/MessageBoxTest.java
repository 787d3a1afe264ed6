/*
 * Robolectric test of NNG.MessageBox, the blocking call with which the engine shows a dialog and
 * learns which button was pressed. A shadow of Activity makes showDialog(id, args) create dialogs
 * through the two-argument onCreateDialog and keeps one per id until removeDialog dismisses it.
 * messageBox runs the call on its own thread, waits for the dialog, clicks a button and returns
 * the code the call gave back.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.NNG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/** J5: a message box the engine asks for */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageBoxTest.AndroidManagedDialogs.class)
public class MessageBoxTest {
	/**
	 * The host's managed dialogs as Android runs them: showDialog(id, args) creates the dialog
	 * through onCreateDialog(id, args). (Robolectric's own shadow calls the one-argument form.)
	 */
	@Implements(Activity.class)
	public static class AndroidManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;
		/**
		 * Managed dialogs by id; a dialog is created once and shown again on later showDialog
		 * calls until it is removed.
		 */
		private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// Reflection reaches the activity's protected onCreateDialog with the Bundle, so
				// each request's arguments reach the dialog that is built.
				dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				dialogs.put(id, dialog);
			}
			dialog.show();
			return true;
		}

		@Implementation
		protected void removeDialog(int id) {
			// Removing also forgets the dialog, so the next showDialog with that id builds a fresh
			// one.
			Dialog dialog = dialogs.remove(id);
			if (dialog != null)
				dialog.dismiss();
		}
	}

	private static int messageBox(final int opts, final int button) throws Exception {
		final int[] result = { -1 };
		// The call blocks until a button is pressed, so it cannot run on the test thread that does
		// the clicking.
		Thread engine = new Thread(() -> result[0] = NNG.MessageBox("message", "caption", opts));
		engine.start();
		EngineHost.waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		// Idling runs the click's work on the main looper, which lets the engine thread return;
		// the join waits at most five seconds.
		EngineHost.idle();
		engine.join(5000);
		// Resetting makes the next wait see only a newly shown dialog.
		ShadowDialog.reset();
		return result[0];
	}

	@Test
	public void messageBoxReturnsThePressedButton() throws Exception {
		EngineHost.launch();
		// Options 1 give 1 or 2 for positive or negative; options 2 give 3, 4 or 5 for negative,
		// neutral or positive.
		assertEquals(1, messageBox(1, AlertDialog.BUTTON_POSITIVE));
		assertEquals(2, messageBox(1, AlertDialog.BUTTON_NEGATIVE));
		assertEquals(3, messageBox(2, AlertDialog.BUTTON_NEGATIVE));
		assertEquals(4, messageBox(2, AlertDialog.BUTTON_NEUTRAL));
		assertEquals(5, messageBox(2, AlertDialog.BUTTON_POSITIVE));
		// Options 4 match neither case: the call returns 3 at once without a dialog, so it can run
		// on the test thread.
		assertEquals(3, NNG.MessageBox("neither bit", "caption", 4));

		// two boxes of one kind asked at once are shown one after the other
		final int[] results = { -1, -1 };
		Thread first = new Thread(() -> results[0] = NNG.MessageBox("first", "caption", 1));
		Thread second = new Thread(() -> results[1] = NNG.MessageBox("second", "caption", 1));
		first.start();
		second.start();
		EngineHost.waitFor("first dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowDialog.reset();
		EngineHost.waitFor("second dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		EngineHost.idle();
		first.join(5000);
		second.join(5000);
		// One call got 1 and the other 2, whichever showed first, so the sum is 3 only if both
		// dialogs appeared in turn.
		assertEquals(3, results[0] + results[1]);
	}
}
