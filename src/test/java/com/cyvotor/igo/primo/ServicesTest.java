/*
 * Robolectric tests of the services the engine calls into: one-shot and streaming HTTP against a
 * local server, reading and inserting contacts in a test provider, and the telephony, NavFusion,
 * web page and exit functors. Results are read either from the values EngineHost.call returns or
 * from engine calls written to the engine log; statusCallbacks parses the status callbacks in that
 * log back into arguments. The HTTP tests start their own HttpServer on a free port and stop it in
 * finally.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * J20-J23 and J25-J27: the services the engine calls. (J24 is MessagingTest: MailSmsContacts keeps
 * the first application of its JVM as its context.)
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	/** a web server on this machine: the body of POSTs echoed, /missing a 404 */
	private static HttpServer server() throws IOException {
		// Port 0 lets the system pick a free port, which is read back through getAddress; a
		// backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] reply = exchange.getRequestURI().getPath().equals("/missing") ? new byte[0]
					: ("reply to " + exchange.getRequestMethod() + " " + new String(body, "ISO-8859-1")).getBytes("UTF-8");
			// HttpServer's Headers stores keys with a capital first letter and the rest in lower
			// case, so the client sees X-test, as the streaming test expects.
			exchange.getResponseHeaders().add("X-Test", "yes");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200,
					reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void oneShotHttpRepliesReachTheEngine() throws Exception {
		// This request is sent before the engine runs; a failed request is reported as
		// putHttpBuffer with -1 and 0.
		NNG.SendHttpRequest("http://127.0.0.1:9/", null, "", 7);
		EngineHost.waitForEngineCall("putHttpBuffer 7 -1 0");

		HttpServer server = server();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			EngineHost.startEngine();
			NNG.SendHttpRequest(base + "/get", null, "", 1);
			NNG.SendHttpRequest(base + "/post", "q=1".getBytes("UTF-8"), "application/x-www-form-urlencoded", 2);
			NNG.SendHttpRequest(base + "/missing", null, "", 3);
			NNG.SendHttpRequest("http://127.0.0.1:9/refused", null, "", 4);
			// a body that is no UTF-8 text goes as it is: "é!" in Latin-1
			NNG.SendHttpRequest(base + "/post", new byte[] { (byte) 0xe9, '!' }, "application/octet-stream", 5);
			// The two numbers are the reply's byte count: "reply to GET " is 13 bytes including
			// the trailing space, and "reply to POST q=1" is 17.
			assertEquals("putHttpBuffer 1 13 13 reply to GET ", EngineHost.waitForEngineCall("putHttpBuffer 1 "));
			assertEquals("putHttpBuffer 2 17 17 reply to POST q=1", EngineHost.waitForEngineCall("putHttpBuffer 2 "));
			EngineHost.waitForEngineCall("putHttpBuffer 3 -1 0");
			EngineHost.waitForEngineCall("putHttpBuffer 4 -1 0");
			// The bytes e9 and '!' decode to two characters, which re-encode to three UTF-8 bytes;
			// 14 bytes of prefix plus 3 give 17.
			assertTrue(EngineHost.waitForEngineCall("putHttpBuffer 5 ").startsWith("putHttpBuffer 5 17 17 "));
		} finally {
			server.stop(0);
		}
	}

	private static List<Integer> statusCallbacks(int id) {
		List<Integer> statuses = new ArrayList<Integer>();
		// The whole engine log is scanned, so callbacks for other requests are filtered out by the
		// id in the first argument.
		for (String line : EngineHost.engineLog())
			if (line.startsWith("callIgo other.http_status_callback ")) {
				// The prefix "callIgo other.http_status_callback " is 35 characters long, and what
				// follows it is the hex-encoded argument list.
				Object[] args = EngineHost.decode(hex(line.substring(35)), true);
				if (args[0].equals(id))
					statuses.add((Integer) args[1]);
			}
		return statuses;
	}

	private static byte[] hex(String text) {
		// Two hex digits make one byte, so "0aff" gives 10 and -1; an odd trailing digit is
		// dropped by the halving.
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	@Test
	public void streamingHttpFunctorsRunARequest() throws Exception {
		HttpServer server = server();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			EngineHost.startEngine();
			// createRequest returns the new request's id, which every later call on the request
			// uses.
			int id = (Integer) EngineHost.call("android.http.createRequest", base + "/stream", "POST")[0];
			EngineHost.call("android.http.addHeader", id, "Content-Type", "text/plain");
			EngineHost.call("android.http.addContentPiece", id, "part one,".getBytes("UTF-8"), false);
			// The last piece is flagged true, which ends the body; the server echoes both pieces
			// joined.
			EngineHost.call("android.http.addContentPiece", id, " part two".getBytes("UTF-8"), true);
			// The test waits for status 5 before reading the status code, reply and headers, and 5
			// is also the last status callback.
			EngineHost.waitFor("response ready", () -> EngineHost.call("android.http.getRequestStatus", id)[0].equals(5));
			assertEquals(200, EngineHost.call("android.http.getStatusCode", id)[0]);
			assertEquals("reply to POST part one, part two", new String((byte[]) EngineHost.call("android.http.getReply", id)[0], "UTF-8"));
			assertTrue(((String) EngineHost.call("android.http.getHeaderKeys", id)[0]).contains("X-test,"));
			// The header blob is read as an int count, then for each header a UTF name, an int
			// value count and that many UTF values; nothing may be left after that.
			DataInputStream headers = new DataInputStream(new ByteArrayInputStream((byte[]) EngineHost.call("android.http.getAllHeader", id)[0]));
			int count = headers.readInt();
			boolean found = false;
			for (int i = 0; i < count; i++) {
				String name = headers.readUTF();
				int values = headers.readInt();
				for (int j = 0; j < values; j++)
					found |= headers.readUTF().equals("yes") && name.equals("X-test");
			}
			assertTrue(found);
			assertEquals(0, headers.available());
			EngineHost.waitFor("callbacks", () -> statusCallbacks(id).size() >= 3);
			List<Integer> statuses = statusCallbacks(id);
			// The first status the engine is told of is 3; the list was awaited until at least
			// three had arrived.
			assertEquals(Integer.valueOf(3), statuses.get(0));
			assertEquals(Integer.valueOf(5), statuses.get(statuses.size() - 1));

			// an error status with no body ends in ERROR
			int missing = (Integer) EngineHost.call("android.http.createRequest", base + "/missing", "GET")[0];
			// An empty last piece still ends the request, which the server answers with a 404 and
			// no body.
			EngineHost.call("android.http.addContentPiece", missing, new byte[0], true);
			EngineHost.waitFor("error", () -> EngineHost.call("android.http.getRequestStatus", missing)[0].equals(6));

			int killed = (Integer) EngineHost.call("android.http.createRequest", base + "/get", "GET")[0];
			// Killing a request right after it is created sets status 7 at once, with no wait.
			EngineHost.call("android.http.killRequest", killed);
			assertEquals(7, EngineHost.call("android.http.getRequestStatus", killed)[0]);
		} finally {
			server.stop(0);
		}
	}

	private static void contact(long rawId, String family, String given, String street, String city) {
		ContentValues name = new ContentValues();
		name.put("mimetype", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(CommonDataKinds.StructuredName.FAMILY_NAME, family);
		name.put(CommonDataKinds.StructuredName.GIVEN_NAME, given);
		// One name row and one home postal row go to the same raw contact id, and a null argument
		// is stored as null.
		name.put(CommonDataKinds.StructuredName.DISPLAY_NAME, given + " " + family);
		Application.anApplication.getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts/" + rawId + "/data"), name);
		ContentValues postal = new ContentValues();
		postal.put("mimetype", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		postal.put(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_HOME);
		postal.put(CommonDataKinds.StructuredPostal.STREET, street);
		postal.put(CommonDataKinds.StructuredPostal.CITY, city);
		postal.put(CommonDataKinds.StructuredPostal.COUNTRY, "Hungary");
		Application.anApplication.getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts/" + rawId + "/data"), postal);
	}

	private static String utf8(DataInputStream in) throws IOException {
		// Strings come as a 16-bit length followed by that many UTF-8 bytes, not in readUTF's
		// modified UTF-8.
		byte[] text = new byte[in.readShort()];
		in.readFully(text);
		return new String(text, "UTF-8");
	}

	@Test
	public void contactsAreReadForTheEngine() throws Exception {
		Robolectric.setupContentProvider(TestContactsProvider.class, "com.android.contacts");
		EngineHost.startEngine();
		contact(1, "Kovacs", "Anna", "Fo utca 1", "Budapest");
		// The second contact has no given name and no street, and these come back as empty
		// strings.
		contact(2, "Nagy", null, null, "Szeged");

		DataInputStream names = new DataInputStream(new ByteArrayInputStream((byte[]) EngineHost.call("android.contact.getAllNames")[0]));
		// The names stream holds a contact count, then for each contact its id, family name and
		// given name; the display name follows them in the first case.
		assertEquals(2, names.readInt());
		assertEquals(1, names.readInt());
		assertEquals("Kovacs", utf8(names));
		assertEquals("Anna", utf8(names));
		assertEquals("Anna Kovacs", utf8(names));
		assertEquals(2, names.readInt());
		assertEquals("Nagy", utf8(names));
		assertEquals("", utf8(names));

		DataInputStream addresses = new DataInputStream(new ByteArrayInputStream((byte[]) EngineHost.call("android.contact.getAllAddr")[0]));
		assertEquals(2, addresses.readInt());
		// Eight bytes before each address go unchecked; country, city, an empty field and street
		// follow them.
		addresses.skipBytes(8);
		assertEquals("Hungary", utf8(addresses));
		assertEquals("Budapest", utf8(addresses));
		assertEquals("", utf8(addresses));
		assertEquals("Fo utca 1", utf8(addresses));
		addresses.skipBytes(8);
		assertEquals("Hungary", utf8(addresses));
		assertEquals("Szeged", utf8(addresses));
		assertEquals("", utf8(addresses));
		assertEquals("", utf8(addresses));

		assertArrayEquals(new Object[] { "Kovacs", "Anna" }, EngineHost.call("android.contact.getDetailsCached", 1));
		// Cached address fields come as street, city, two empty fields and country; once the
		// cached addresses run out, every field is empty.
		assertArrayEquals(new Object[] { "Fo utca 1", "Budapest", "", "", "Hungary" }, EngineHost.call("android.contact.getNextCachedAddress"));
		assertArrayEquals(new Object[] { "", "", "", "", "" }, EngineHost.call("android.contact.getNextCachedAddress"));
	}

	private static Object[] insert(String family) {
		return EngineHost.call("android.contact.insert", family, "Anna", "Fo utca 1", "Budapest", "1011", "", "Hungary",
				"", "", "", "", "", "", "", "", "", "");
	}

	@Test
	public void insertedContactIsKeptOrDeletedByTheEditScreen() throws Exception {
		Robolectric.setupContentProvider(TestContactsProvider.class, "com.android.contacts");
		MainActivity activity = EngineHost.startEngine().get();
		ShadowActivity shadow = shadowOf(activity);

		// The insert returns the new raw contact id and opens the edit screen for a result.
		long kept = (Long) insert("Kovacs")[0];
		assertTrue(TestContactsProvider.rawContacts.contains(kept));
		assertEquals(2, TestContactsProvider.data.size());
		ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
		assertEquals(1249, edit.requestCode);
		// An OK result keeps the raw contact; a cancel deletes it along with its data rows, so the
		// row count stays at two.
		shadow.receiveResult(edit.intent, Activity.RESULT_OK, null);
		assertTrue(TestContactsProvider.rawContacts.contains(kept));

		long dropped = (Long) insert("Nagy")[0];
		edit = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		assertFalse(TestContactsProvider.rawContacts.contains(dropped));
		assertEquals(2, TestContactsProvider.data.size());

		// the engine's settings choose the contacts-provider insert: its coordinates row holds only its own values
		ReflectionHelpers.setField(MailSmsContacts.INSTANCE, "oldInsertContactMethod", false);
		EngineHost.call("android.insertContact", "Anna Kovacs", "Fo utca 1, Budapest", "Hungary", "", "Budapest", "Fo utca", "1",
				"1011", "[N 47.5 E 19.05]", "", "");
		ContentValues coordinates = TestContactsProvider.data.get(TestContactsProvider.data.size() - 1);
		assertEquals("vnd.android.cursor.item/motonav_gcoor", coordinates.getAsString("mimetype"));
		// The latitude is parsed out of the bracketed N/E text.
		assertEquals("47.5", coordinates.getAsString("data1"));
		// the provider adds the raw contact and contact ids
		assertEquals(5, coordinates.size());
		assertTrue(TestContactsProvider.rawContacts.size() >= 2);
	}

	@Test
	public void telephonyNavfusionWebPageAndExitFunctors() {
		EngineHost.startEngine();
		TelephonyManager phone = (TelephonyManager) Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a SIM the operator call answers SIM_NA, and on a CDMA phone the network call
		// answers NOT_GSM; with a ready SIM on GSM, both return the operator codes.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("SIM_NA", EngineHost.call("android.telephony.getSimOperator")[0]);
		assertEquals("NOT_GSM", EngineHost.call("android.telephony.getGsmNetworkOperator")[0]);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(phone).setSimOperator("21630");
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(phone).setNetworkOperator("21670");
		assertEquals("21630", EngineHost.call("android.telephony.getSimOperator")[0]);
		assertEquals("21670", EngineHost.call("android.telephony.getGsmNetworkOperator")[0]);

		assertTrue(EngineHost.call("android.navfusion.get_interface_addresses")[0] instanceof String);
		// The friendly name is read from the Bluetooth adapter, and the connect permission is
		// granted before it.
		shadowOf(Application.anApplication).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter.getDefaultAdapter().setName("Car kit");
		assertEquals("Car kit", EngineHost.call("android.navfusion.get_friendly_name")[0]);
		WifiManager wifi = (WifiManager) Application.anApplication.getSystemService(Context.WIFI_SERVICE);
		EngineHost.call("android.navfusion.set_multicast_lock", true);
		// A true call takes the multicast lock and a false call releases it, so the active count
		// goes to 1 and then back to 0.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		EngineHost.call("android.navfusion.set_multicast_lock", false);
		assertEquals(0, shadowOf(wifi).getActiveLockCount());

		EngineHost.call("android.open_webpage", "www.example.com");
		Intent page = shadowOf(Application.anApplication).getNextStartedActivity();
		// A bare host gets the http scheme, and the intent carries FLAG_ACTIVITY_NEW_TASK because
		// it is started from the application, not from an activity.
		assertEquals("http://www.example.com", page.getDataString());
		assertNotEquals(0, page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// The debug logcat_level is raised before the exit functor runs, and its onExitPressed
		// line is then looked for under the iGO tag.
		EngineHost.settings("[debug]\nlogcat_level = 5\n");
		EngineHost.call("android.on_exit_pressed");
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("iGO"))
			logged |= item.msg.contains("IgoEvents:onExitPressed");
		assertTrue(logged);
	}
}
