/*
 * Tests InAppBrowserBase through the smallest pair of subclasses a caller writes. Browser names
 * the activity class to start and stores itself in a static field, and BrowserActivity picks that
 * instance up before the base onCreate runs. The test checks argument checks, the launch, the
 * button bar, callbacks that reach the engine through callIgo, posted loadUrl calls, the back key
 * reporting CANCELLED, and a load asked for just before a close.
 */
package com.cyvotor.igo.javaclient.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.primo.EngineHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** J28: the in-app browser, through the small subclass pair a caller writes */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
	/** the caller's controller: it names its browser activity */
	static class Browser extends InAppBrowserBase {
		/**
		 * Activities see only the most recently built Browser, so only one can be in use at a
		 * time.
		 */
		static Browser instance;

		Browser() {
			// The base starts this class when show is called.
			mBrowserActivityClass = BrowserActivity.class;
			instance = this;
		}
	}

	/** the caller's browser activity: it hands over its controller */
	public static class BrowserActivity extends BrowserActivityBase {
		@Override
		protected void onCreate(Bundle state) {
			// This is set before super.onCreate, so the base already has its controller while it
			// creates itself.
			inappBrowserBase = Browser.instance;
			super.onCreate(state);
		}
	}

	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	/**
	 * The message is the first decoded argument.
	 */
	private static String message(Object[] args) {
		return (String) args[0];
	}

	@Test
	public void browserShowsPagesAndReportsToItsCallback() throws Exception {
		EngineHost.startEngine();
		Browser browser = new Browser();
		// A null or empty URL is refused with any RuntimeException.
		for (String bad : new String[] { null, "" }) {
			try {
				browser.show(bad, "onPage");
				fail();
			} catch (RuntimeException refused) {
			}
		}
		try {
			// An empty callback name is refused with IllegalArgumentException.
			browser.show("http://127.0.0.1/page", "");
			fail();
		} catch (IllegalArgumentException refused) {
		}
		try {
			// loadUrl before any browser has been shown is refused with IllegalStateException.
			browser.loadUrl("http://127.0.0.1/other");
			fail();
		} catch (IllegalStateException noBrowser) {
		}

		// The button is added before show, so it is the first child of the bar when the activity
		// is created.
		browser.addButton(BrowserActivityBase.ButtonData.TopRight, "Done", "done_pressed");
		browser.show("http://127.0.0.1/page", "onPage");
		// The browser is started from the engine's activity, not from the application.
		Intent started = shadowOf(Application.getIgoActivity()).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, started).setup();
		BrowserActivity activity = controller.get();
		RelativeLayout bar = activity.findViewById(R.id.buttonBar);
		Button done = (Button) bar.getChildAt(0);
		assertEquals("Done", done.getText());
		assertEquals("http://127.0.0.1/page", shadowOf(activity.webView).getLastLoadedUrl());

		activity.webViewClient.onPageStarted(activity.webView, "http://127.0.0.1/page", null);
		assertEquals("http://127.0.0.1/page", message(EngineHost.waitForCallIgo("onPage", true)));
		ShadowLog.clear();
		activity.webViewClient.onReceivedError(activity.webView, -2, "host lookup", "http://127.0.0.1/page");
		// An error is reported as "onReceivedError;<code>;<url>;<description>", here with code -2
		// and "host lookup".
		assertEquals("onReceivedError;-2;http://127.0.0.1/page;host lookup", message(EngineHost.waitForCallIgo("onPage", true)));
		// Each log clear keeps the next wait from matching the previous onPage line.
		ShadowLog.clear();
		done.performClick();
		assertEquals("done_pressed", message(EngineHost.waitForCallIgo("onPage", true)));

		browser.loadUrl("http://127.0.0.1/next");
		// loadUrl is posted to the main looper, so the page loads only after idle runs it.
		EngineHost.idle();
		assertEquals("http://127.0.0.1/next", shadowOf(activity.webView).getLastLoadedUrl());

		// the back key with no history leaves the page: a "ui." callback gets CANCELLED through callUI
		browser.mCallbackFunc = "onPageUi";
		// With a "ui." callback chosen, leaving the page reports CANCELLED through callUI. The
		// arguments of that callUI call carry no offset table.
		browser.mUICall = true;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.destroy();
		assertEquals("CANCELLED", message(EngineHost.waitForCallIgo("onPageUi", false)));

		// a page asked for just before a close still goes to the browser that was open
		browser.show("http://127.0.0.1/page", "onPage");
		started = shadowOf(Application.getIgoActivity()).getNextStartedActivity();
		BrowserActivity closing = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
		// The load is asked for from another thread and posted before close. The following idle
		// runs both in that order, so the page still lands in the closing activity's web view.
		Thread engine = new Thread(() -> browser.loadUrl("http://127.0.0.1/last"));
		engine.start();
		engine.join();
		browser.close();
		EngineHost.idle();
		assertEquals("http://127.0.0.1/last", shadowOf(closing.webView).getLastLoadedUrl());
	}
}
