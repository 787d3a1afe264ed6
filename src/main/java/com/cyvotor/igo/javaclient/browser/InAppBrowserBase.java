/*
 * Opens a BrowserActivityBase subclass for a URL and relays its events, each wrapped in a CString,
 * to a named callback through AndroidGo's callUI or callIgo. show starts the activity, which then
 * calls setBrowser; close and loadUrl need that registered browser. close clears the browser after
 * finishing it manually, so the later onDestroy reports no CANCELLED.
 */
package com.cyvotor.igo.javaclient.browser;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

import java.util.ArrayList;

public class InAppBrowserBase {
	private final static String logname = "InAppBrowserBase";

	protected static final String CANCELLED = "CANCELLED";

	/**
	 * The list is put into the Intent when show runs, so only buttons added before show appear.
	 */
	protected ArrayList<BrowserActivityBase.ButtonData> mButtonData = new ArrayList<BrowserActivityBase.ButtonData>();

	protected String mUrl = null;
	protected String mCallbackFunc = null;
	protected Boolean mUICall = true;

	protected BrowserActivityBase mCurrentBrowser = null;
	/**
	 * The activity class that show starts; a subclass must set it.
	 */
	protected Class mBrowserActivityClass = null;

	public void loadUrl(final String iUrl) {
		// webView stays null until the activity's onCreate has run.
		if (mCurrentBrowser == null || mCurrentBrowser.webView == null) {
			throw new IllegalStateException("No browser to load");
		}

		// the browser of this call, which a close before the task runs no longer clears
		final BrowserActivityBase browser = mCurrentBrowser;
		browser.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				browser.webView.loadUrl(iUrl);
			}
		});
	}

	public void show(final String iUrl, final String iCallbackFunc)
			throws IllegalStateException {

		if (iUrl == null)
			throw new NullPointerException("Url parameter can't be null");

		if (iUrl.length() == 0)
			throw new IllegalArgumentException("Url can't be empty !");

		mUrl = iUrl;

		if (iCallbackFunc == null || iCallbackFunc.length() == 0) {
			throw new IllegalArgumentException(
					"openPageCallback must be supplied !");
		}

		mCallbackFunc = iCallbackFunc;

		// By default it's an implementation callback
		mUICall = false;
		// For example, "ui.onPage" goes to callUI as "onPage", while a plain "onPage" goes to
		// callIgo.
		if (mCallbackFunc.startsWith("ui.")) {
			mCallbackFunc = mCallbackFunc.substring("ui.".length());
			mUICall = true;
		}

		Intent intent = new Intent(Application.getIgoActivity(),
				mBrowserActivityClass);
		intent.putExtra("buttonData", mButtonData);

		Application.getIgoActivity().startActivity(intent);
	}

	public String getUrl() {
		return mUrl;
	}

	public String getCallbackFunc() {
		return mCallbackFunc;
	}

	void onBrowserCancelled() {
		// After the browser is cleared, close and loadUrl throw until a new browser registers.
		callOpenPageCallback(CANCELLED);
		mCurrentBrowser = null;
	}

	public void close() throws IllegalStateException {
		if(mCurrentBrowser == null) {
			throw new IllegalStateException("No browser to close");
		}

		Application.D4(logname, "Closing browser");

		// finishBrowser marks the close as manual, so onDestroy does not send CANCELLED as well.
		mCurrentBrowser.finishBrowser();
		mCurrentBrowser = null;
	}

	public void addButton(int positionId, final String buttonText, final String callbackId) {

		mButtonData.add(new BrowserActivityBase.ButtonData(positionId, buttonText, callbackId));
	}

	public void removeButtons() {
		mButtonData.clear();
	}

	void onButtonPressed(String buttonCallbackId) {
		callOpenPageCallback(buttonCallbackId);
	}

	void setBrowser(BrowserActivityBase b) {
		mCurrentBrowser = b;
	}

	void callOpenPageCallback(final String iMessage) {
		AndroidGo androidGo = AndroidGo.getInstance();

		if(mUICall) {
			androidGo.callUI(mCallbackFunc, null, new CString(iMessage));
		} else {
			androidGo.callIgo(mCallbackFunc, null, new CString(iMessage));
		}
	}
}
