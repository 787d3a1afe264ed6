/*
 * Plays a client app against the SLAPI service under Robolectric. It binds the service to get its
 * Messenger, sends requests whose replyTo is a local Messenger, and checks the engine calls they
 * cause through EngineHost's call log. It then calls the service's static send methods as the
 * engine would, and reads the replies gathered in the received list. The key is refused before the
 * client has sent anything and accepted after its requests. A message box request is followed
 * through the alert activity and its button click back to the client as a reply.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.Button;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.javaclient.SLAPIService;
import com.cyvotor.igo.javaclient.WarnerBrothers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J30: the SLAPI service for other apps, with a test playing the other app */
@RunWith(RobolectricTestRunner.class)
public class SlapiTest {
	/**
	 * Copies of the replies delivered to the client Messenger, in arrival order; last() reads the
	 * newest.
	 */
	private final List<Message> received = new ArrayList<Message>();
	/**
	 * The handler runs on the main looper, so replies arrive only when EngineHost.idle runs that
	 * looper.
	 */
	private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) takes a copy because the looper recycles the delivered message
			// once handleMessage returns.
			received.add(Message.obtain(msg));
		}
	});
	private Messenger server;

	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	/**
	 * Sends one request as this client: replyTo links the message to the client's key, and idle
	 * lets the service handle it before the caller checks the engine log.
	 */
	private void send(int what, int arg1, int arg2, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what, arg1, arg2);
		msg.replyTo = client;
		if (data != null)
			msg.setData(data);
		server.send(msg);
		EngineHost.idle();
	}

	/**
	 * Runs the main looper, then returns the newest reply; it throws IndexOutOfBoundsException
	 * when nothing has arrived yet.
	 */
	private Message last() {
		EngineHost.idle();
		return received.get(received.size() - 1);
	}

	@Test
	public void otherAppsTalkToTheEngineThroughTheService() throws Exception {
		EngineHost.startEngine();
		SLAPIService service = Robolectric.buildService(SLAPIService.class).create().get();
		// onBind returns the binder of the service's Messenger, as a bound client would receive
		// it.
		server = new Messenger(service.onBind(new Intent("com.cyvotor.igo.javaclient.SLAPI_SERVER")));
		// The expected engine calls below identify the client by this hashCode, and the static
		// send methods take the same value.
		int key = client.hashCode();

		// an unregistered client gets nothing
		assertFalse(SLAPIService.sendSimpleMessage2SLAPIClient(key, 300, 1, 2));
		// a message with no reply messenger belongs to no client, and the service goes on
		server.send(Message.obtain(null, 1, 0, 0));
		EngineHost.idle();
		// After this first request with a replyTo, sends to key return true instead of false.
		send(1, 0, 0, null);
		EngineHost.waitForEngineCall("sendSimpleSLAPIMessage2iGO " + key + " 1 0 0");
		send(105, 3, 4, null);
		EngineHost.waitForEngineCall("sendSimpleSLAPIMessage2iGO " + key + " 105 3 4");
		Bundle address = new Bundle();
		address.putInt("PlanMode", 2);
		address.putString("Address", "Budapest, Fo utca 1");
		send(205, 0, 0, address);
		// PlanMode shows up as 2, the fields the Bundle lacks show up as zeros, floats are printed
		// with six decimals, and the address comes last.
		EngineHost.waitForEngineCall("sendComplexSLAPIMessage2iGO " + key + " 205 2 0 0 0.000000 0.000000 Budapest, Fo utca 1");
		Bundle bytes = new Bundle();
		bytes.putByteArray("Bytes", new byte[] { 1, 2, (byte) 0xff });
		send(209, 0, 0, bytes);
		// A byte payload reaches the engine as its length, 3, followed by the lowercase hex of
		// each byte, so 0xff becomes ff.
		EngineHost.waitForEngineCall("sendBytesSLAPIMessage2iGO " + key + " 209 3 0102ff");

		// the engine's replies
		assertTrue(SLAPIService.sendSimpleMessage2SLAPIClient(key, 300, 1, 2));
		assertEquals(300, last().what);
		assertEquals(2, last().arg2);
		assertTrue(SLAPIService.sendStringMessage2SLAPIClient(key, 325, "9.1"));
		assertEquals("9.1", last().getData().getString("Version"));
		assertTrue(SLAPIService.sendUTCTimeMessage2SLAPIClient(key, 320, 2026, 12, 3, 16, 18, 5, 30, 250));
		assertEquals(2026, last().getData().getInt("Year"));
		assertTrue(SLAPIService.sendGPSStatusMessage2SLAPIClient(key, 319, 3, 7, 9, 1.2f, 2026, 12, 3, 16, 18, 5, 30, 250,
				47.5f, 19.05f, 120, 90, 50));
		assertEquals(47.5f, last().getData().getFloat("Latitude"), 0);
		assertTrue(SLAPIService.sendErrorMessage2SLAPIClient(key, 318, 205, 4, "no route"));
		assertEquals("no route", last().getData().getString("ErrorMessage"));
		assertTrue(SLAPIService.sendBytesMessage2SLAPIClient(key, 324, new byte[] { 7 }, 1));
		assertArrayEquals(new byte[] { 7 }, last().getData().getByteArray("Bytes"));
		// The reply to route info carries what 322, whatever the first arguments are.
		assertTrue(SLAPIService.sendRouteInfo2SLAPIClient(key, 1, 1, new float[] { 47.5f, 19.05f, 0, 0 }));
		assertEquals(322, last().what);

		// the reserved id broadcasts hello and bye to everyone
		assertTrue(SLAPIService.sendSimpleMessage2SLAPIClient(-1330787753, 2, 0, 0));
		// Broadcasts are sent through the application context, so its shadow records them; only
		// the newest one is checked.
		List<Intent> broadcasts = shadowOf(Application.anApplication).getBroadcastIntents();
		assertEquals("com.cyvotor.igo.javaclient.SLAPI_SERVER_HELLO", broadcasts.get(broadcasts.size() - 1).getAction());

		// a message box request opens the alert screen, and its button comes back as 326
		Bundle box = new Bundle();
		box.putString("Message", "Continue?");
		box.putString("Button1", "Yes");
		box.putString("Button2", "No");
		send(220, 0, 0, box);
		// The service starts the alert activity; building it from that same Intent gives the
		// activity the message and button texts.
		Intent alert = shadowOf(Application.anApplication).getNextStartedActivity();
		WarnerBrothers warner = Robolectric.buildActivity(WarnerBrothers.class, alert).setup().get();
		((Button) warner.findViewById(R.id.warner_button2)).performClick();
		// The click's reply passes through the main looper, so the test polls until a 326 arrives;
		// warner_button2 reports Button 2.
		EngineHost.waitFor("button reply", () -> last().what == 326);
		assertEquals(2, last().getData().getInt("Button"));
	}
}
