/*
 * Shows a WebView for an InAppBrowserBase controller and reports events back to it: each page
 * start sends the URL, each load error sends a semicolon-joined string, each button press sends
 * that button's callback ID, and a close the controller did not start sends a cancellation.
 * onCreate registers the activity with the controller, takes the URL from it, builds buttons from
 * the "buttonData" intent extra, clears cookies and loads the page.
 */
package com.cyvotor.igo.javaclient.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.R;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BrowserActivityBase extends Activity
{

	private static final String logname = "BrowserActivityBase";
	WebView webView;
	/**
	 * A subclass must set this before this class's onCreate runs, or onCreate throws; every
	 * callback below dereferences it.
	 */
	protected InAppBrowserBase inappBrowserBase = null;

	protected String urlToLoad = null;

	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onLoadResource(WebView iView, String iUrl)
		{
			super.onLoadResource(iView, iUrl);
		}

		@Override
		public void onPageStarted(WebView iView, String iUrl, Bitmap iFavicon)
		{
			super.onPageStarted(iView, iUrl, iFavicon);
			Application.D4(logname, "onPageStarted " + iUrl);
			// Keeps the controller's URL in step with navigation, so getUrl reports the page that
			// is now loading.
			inappBrowserBase.mUrl = iUrl;
			notifyiGO(iUrl);
		}

		@Override
		public void onPageFinished(WebView iView, String iUrl)
		{
			super.onPageFinished(iView, iUrl);
			Application.D4(logname, "onPageFinished " + iUrl);
		}

		@Override
		public void onReceivedError(WebView iView, int iErrorCode, String iDescription, String iFailingUrl)
		{
			super.onReceivedError(iView, iErrorCode, iDescription, iFailingUrl);
			Application.D4(logname, "onReceivedError errorCode: " + Integer.toString(iErrorCode) + " " + iDescription);
			// The controller receives "onReceivedError;<code>;<url>;<description>" through
			// errorReceived, which subclasses may override.
			errorReceived(iErrorCode, iDescription, iFailingUrl);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView iView, HttpAuthHandler iHandler, String iHost, String iRealm)
		{
			super.onReceivedHttpAuthRequest(iView, iHandler, iHost, iRealm);
			Application.D4(logname, String.format("onReceivedHttpAuthRequest handler = '%s', ream = '%s'", iHandler, iRealm));
		}

	};

	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView iView, int iNewProgress)
		{
			super.onProgressChanged(iView, iNewProgress);
			Application.D4(logname, String.format("progress = %d", iNewProgress));
		}

		@Override
		public boolean onCreateWindow(WebView iView, boolean iDialog, boolean iUserGesture, Message iResultMsg)
		{
			Application.D4(logname, String.format("onCreateWindow"));
			return super.onCreateWindow(iView, iDialog, iUserGesture, iResultMsg);
		}

		@Override
		public boolean onJsAlert(WebView iView, String iUrl, String iMessage, JsResult iResult)
		{
			Application.D4(logname, String.format("onJsAlert"));
			return super.onJsAlert(iView, iUrl, iMessage, iResult);
		}

		@Override
		public boolean onJsPrompt(WebView iView, String iUrl, String iMessage, String iDefaultValue, JsPromptResult iResult)
		{
			Application.D4(logname, String.format("onJsPrompt"));
			return super.onJsPrompt(iView, iUrl, iMessage, iDefaultValue, iResult);
		}

	};

	/**
	 * Describes one bar button; it is Serializable so the list can travel as an Intent extra.
	 */
	public static class ButtonData implements Serializable
	{
		public static final int TopLeft = 1;
		public static final int TopCenter = 2;
		public static final int TopRight = 3;

		/**
		 * One of TopLeft, TopCenter or TopRight; onCreate places any other value like TopLeft.
		 */
		public final int positionID;
		public final String buttonText;
		/**
		 * Passed unchanged to the controller's page callback when the button is pressed.
		 */
		public final String callbackID;

		public ButtonData(int iPositionID, final String iButtonText, final String iCallbackID)
		{
			this.positionID = iPositionID;
			this.buttonText = iButtonText;
			this.callbackID = iCallbackID;
		}
	}

	protected final void notifyiGO(String iPageloadCallbackString)
	{
		inappBrowserBase.callOpenPageCallback(iPageloadCallbackString);
	}

	@TargetApi(8)
	private static void enablePlugins(final WebSettings iSettings)
	{
		// FROYO is API level 8, the first level where setPluginState exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			// setPluginsEnabled is only reachable through reflection on old API levels
			try
			{
				final Method setPluginsEnabledMethod = WebSettings.class.getMethod("setPluginsEnabled", boolean.class);
				setPluginsEnabledMethod.invoke(iSettings, true);
			}
			catch (Exception e)
			{
				Application.D1(logname, "can't call WebSettings.setPluginsEnabled", e);
			}
		}
		else
		{
			iSettings.setPluginState(PluginState.ON);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle iSavedInstanceState)
	{
		super.onCreate(iSavedInstanceState);

		if (inappBrowserBase == null)
			throw new NullPointerException("inappBrowserBase can't be null");

		mFinishedManually = false;

		urlToLoad = inappBrowserBase.getUrl();
		// Registering here lets the controller's close and loadUrl reach this instance.
		inappBrowserBase.setBrowser(this);

		if (urlToLoad == null)
			throw new IllegalStateException("No URL specified");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Application.D4(logname, "Url to load: " + urlToLoad);

		LayoutInflater layoutInflater = this.getLayoutInflater();
		View v  = layoutInflater.inflate(R.layout.inapp_browser, null);

		// Creates the cookie sync singleton that older WebView versions need before CookieManager
		// is used below.
		android.webkit.CookieSyncManager.createInstance(this);

		webView = (WebView)v.findViewById(R.id.webView);
		setContentView(v);

		// Together with the wide viewport setting, the smallest initial scale asks the page to
		// open zoomed out.
		webView.setInitialScale(1);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		@SuppressWarnings("unchecked")
		ArrayList<ButtonData> buttonData = (ArrayList<ButtonData>) getIntent().getSerializableExtra("buttonData");

		if (buttonData != null && buttonData.size() > 0)
		{
			RelativeLayout buttonBar = (RelativeLayout) v.findViewById(R.id.buttonBar);

			for(int i = 0; i < buttonData.size(); ++i)
			{
				ButtonData b = buttonData.get(i);

				Button button = new Button(this, null, android.R.attr.buttonStyleSmall);
				button.setText(b.buttonText);
				button.setMinimumWidth(100);
				android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 1;
				params.rightMargin = 1;
				params.topMargin = 3;
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				// Only the horizontal alignment varies; every button is aligned to the top of the
				// bar.
				switch(b.positionID)
				{
					case ButtonData.TopLeft :
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						break;
					case ButtonData.TopRight :
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						break;
					case ButtonData.TopCenter :
						break;
					default:
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						break;

				}
				button.setLayoutParams(params);
				// The tag carries the callback ID, so the click handler reads it back from the
				// clicked view instead of capturing the loop variable.
				button.setTag(b.callbackID);

				button.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						inappBrowserBase.onButtonPressed((String)v.getTag());
					}
				});

				buttonBar.addView(button);
			}
		}

		// Each browser session starts with no cookies left from earlier pages.
		CookieManager.getInstance().removeAllCookie();

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		enablePlugins(webSettings);

		String userAgent = webSettings.getUserAgentString();
		Application.D4(logname, "User agent: " + userAgent);

		// This client is what forwards page starts and load errors to the controller.
		webView.setWebViewClient(webViewClient);

		webView.loadUrl(urlToLoad);
	}

	protected void errorReceived(int iErrorCode, String iDescription, String iFailingUrl)
	{
		inappBrowserBase.callOpenPageCallback("onReceivedError;" + Integer.toString(iErrorCode) + ";" + iFailingUrl + ";" + iDescription);
	}

	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent iEvent)
	{

		// Back walks the WebView history first. Only when no history is left does the default
		// handling run, and the destruction that follows reports a cancellation from onDestroy.
		if ((iKeyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(iKeyCode, iEvent);
	}

	/**
	 * True only when finishBrowser ended the activity; onDestroy uses it to decide whether the
	 * controller hears CANCELLED.
	 */
	protected boolean mFinishedManually = false;

	void finishBrowser()
	{
		mFinishedManually = true;
		Application.D4(logname, "Finishing browser");
		// Skips finish if the activity is already closing, for example after Back.
		if (!this.isFinishing())
			this.finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Any other destruction, such as Back or the system ending the activity, counts as a
		// cancellation.
		if (!mFinishedManually)
		{
			inappBrowserBase.onBrowserCancelled();
		}
	}
}
