/*
 * Robolectric test that drives the main activity with view intents and checks, through the engine
 * log, which android_utils jump call each intent produces and with what arguments. It seeds a test
 * contacts provider with a structured postal row and an old-style row, launches the activity, then
 * feeds intents through jump. Before each delivery, jump clears the log so the wait finds only
 * that intent's call. EngineHost's state is torn down after the test.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** J34: intents to navigate reach the engine's jump calls */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
	/**
	 * Set by the test before jump is used; jump delivers every intent through it.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	private Object[] jump(Intent intent, String call) {
		// Clearing first means the wait below cannot match a call left over from an earlier
		// intent.
		ShadowLog.clear();
		controller.newIntent(intent);
		// The call name gets the engine's other.android_utils prefix; the returned array holds the
		// decoded arguments of that call.
		return EngineHost.waitForCallIgo("other.android_utils." + call, true);
	}

	private static void assertPosition(double lat, double lon, Object position) {
		// The engine gets a position as one "lat,lon" string; each half is compared within 1e-6,
		// so "47.5,19.04" passes for (47.5, 19.04).
		String[] parts = ((String) position).split(",");
		assertEquals(lat, Double.parseDouble(parts[0]), 1e-6);
		assertEquals(lon, Double.parseDouble(parts[1]), 1e-6);
	}

	private static Intent view(String uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// With a MIME type the intent goes through setDataAndType, as the contact rows below need;
		// without one only the URI is set.
		if (type == null)
			intent.setData(Uri.parse(uri));
		else
			intent.setDataAndType(Uri.parse(uri), type);
		return intent;
	}

	@Test
	public void navigationIntentsReachTheEngine() throws Exception {
		// Registered under both authorities: the structured row is read through the newer one and
		// the contact_methods row through the older one.
		Robolectric.setupContentProvider(TestContactsProvider.class, "contacts");
		Robolectric.setupContentProvider(TestContactsProvider.class, "com.android.contacts");
		ContentValues postal = new ContentValues();
		postal.put("_id", 5);
		postal.put("mimetype", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		postal.put(CommonDataKinds.StructuredPostal.STREET, "Fo utca 1");
		postal.put(CommonDataKinds.StructuredPostal.CITY, "Budapest");
		postal.put(CommonDataKinds.StructuredPostal.COUNTRY, "Hungary");
		postal.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, "Fo utca 1\nBudapest");
		// The null region and postcode come back as empty strings in the structured call below.
		postal.putNull(CommonDataKinds.StructuredPostal.REGION);
		postal.putNull(CommonDataKinds.StructuredPostal.POSTCODE);
		Application.anApplication.getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts/3/data"), postal);
		ContentValues old = new ContentValues();
		old.put("_id", 7);
		// The old-style row carries its position as a GPS[lat,lon] marker; the contact_methods
		// intent further down expects 47.5, 19.04 from it.
		old.put("data", " Fo utca 1 GPS[47.5,19.04]");
		Application.anApplication.getContentResolver().insert(Uri.parse("content://contacts/raw_contacts/4/data"), old);

		// an intent that came through onNewIntent before the engine ran is handled once
		controller = EngineHost.launch();
		// Delivered before startPrimo, so the activity has to hold the intent until the engine
		// runs.
		controller.newIntent(view("geo:47.5,19.04", null));
		controller.get().startPrimo();
		EngineHost.waitFor("engine running", () -> com.cyvotor.igo.javaclient.ServerRunner.isEngineRunning());
		assertPosition(47.5, 19.04, EngineHost.waitForCallIgo("other.android_utils.goto_location_pos", true)[0]);
		// Idling lets any second handling of the held intent reach the log before the count is
		// taken.
		EngineHost.idle();
		assertEquals(1, EngineHost.engineLog().stream().filter(line -> line.startsWith("callIgo other.android_utils.goto_location_pos")).count());

		assertArrayEquals(new Object[] { "Fo utca 1, Budapest" }, jump(view("geo:0,0?q=Fo utca 1, Budapest", null), "goto_location"));
		assertPosition(47.5, 19.04, jump(view("http://maps.google.com/maps?q=47.5,19.04", null), "goto_location_pos")[0]);
		assertArrayEquals(new Object[] { "Fo utca 1 Budapest" }, jump(view("https://maps.google.com/maps?daddr=Fo+utca+1+Budapest", null), "goto_location"));
		// The postal-address_v2 type and the older postal-address type over the same row give the
		// same six fields: country, empty region, city, street, empty postcode, and the formatted
		// address with its newline turned into a space.
		assertArrayEquals(new Object[] { "Hungary", "", "Budapest", "Fo utca 1", "", "Fo utca 1 Budapest" },
				jump(view("content://com.android.contacts/data/5", "vnd.android.cursor.item/postal-address_v2"), "start_structured_address_resolving"));
		assertArrayEquals(new Object[] { "Hungary", "", "Budapest", "Fo utca 1", "", "Fo utca 1 Budapest" },
				jump(view("content://com.android.contacts/data/5", "vnd.android.cursor.item/postal-address"), "start_structured_address_resolving"));
		assertPosition(47.5, 19.04, jump(view("content://contacts/contact_methods/7", "vnd.android.cursor.item/postal-address"), "goto_location_pos")[0]);

		// an intent none of them matches is left alone
		ShadowLog.clear();
		controller.newIntent(view("http://example.com/", null));
		// The pause gives a wrongly dispatched jump time to appear in the engine log before the
		// log is checked.
		Thread.sleep(300);
		EngineHost.idle();
		assertFalse(EngineHost.engineLog().toString().contains("android_utils"));
	}
}
