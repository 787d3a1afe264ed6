/*
 * Robolectric test that calls the mail, SMS, dial and contact functors and checks the intents they
 * start, the message box shown when no position is given, and the callback a picked contact sends
 * to the engine. It uses the managed-dialog shadow from MessageBoxTest because the no-position
 * case shows its dialog through showDialog.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J24: mail, SMS, dial, show contact, pick contact */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageBoxTest.AndroidManagedDialogs.class)
public class MessagingTest {
	private static long packed(double lat, double lon) {
		// Packs a position: longitude times 2^23 goes in the high 32 bits and latitude times 2^23
		// in the low 32 bits, so 47.5 gives 398458880 and 19.0 gives 159383552. The mask keeps a
		// negative latitude from filling the high half with sign bits.
		return ((long) (lon * (1 << 23)) << 32) | ((long) (lat * (1 << 23)) & 0xffffffffL);
	}

	@Test
	public void mailSmsDialAndContactScreensOpen() throws Exception {
		Robolectric.setupContentProvider(TestContactsProvider.class, "com.android.contacts");
		MainActivity activity = EngineHost.startEngine().get();
		EngineHost.call("android.sendMail", "Meet here", "Anna", "Fo utca 1", packed(47.5, 19.0), "", "");
		Intent chooser = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail goes out inside a chooser, and its text carries the position as GPS[lat,lon].
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("GPS[47.5,19.0]"));

		EngineHost.call("android.sendSms", "Anna", "Fo utca 1", packed(47.5, 19.0), "", "");
		Intent sms = shadowOf(Application.anApplication).getNextStartedActivity();
		// The SMS body starts with a space and a maps link for the position, followed by the name.
		assertTrue(sms.getStringExtra("sms_body").startsWith(" http://maps.google.com/maps?q=47.5,19.0 Anna"));

		// without any position the engine's user is told so
		Thread engine = new Thread(() -> EngineHost.call("android.sendSms", "", "", packed(250, 250), "", ""));
		engine.start();
		EngineHost.waitFor("message box", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EngineHost.idle();
		engine.join(5000);

		EngineHost.call("android.call", "+3611234567");
		Intent dial = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number is put into a tel: URI for the dialer, which shows it without placing a call.
		assertEquals("tel:+3611234567", dial.getDataString());

		EngineHost.call("android.contact.show", 5L);
		assertEquals("content://com.android.contacts/contacts/5", shadowOf(Application.anApplication).getNextStartedActivity().getDataString());

		EngineHost.call("android.contact.showAll");
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// The pick is started for a result with this request code; the returned contact URI ends
		// in 9, which the engine gets as a success flag together with that id.
		assertEquals(1248, pick.requestCode);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/9")));
		assertArrayEquals(new Object[] { true, 9 }, EngineHost.waitForCallIgo("sc_contact_callback", false));
	}

}
