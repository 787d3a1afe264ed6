/*
 * Offers AndroidGo one call, android.open_webpage, which opens a URL in a browser through an
 * ACTION_VIEW intent started from the stored Context.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class BrowserFunctors implements IFunctorCollection {
	private Context mContext = null;

	public BrowserFunctors(Context context) {
		mContext = context;
	}

	/**
	 * Opens a webpage in the browser
	 * 
	 * @param url
	 *            - URL like "www.example.com"
	 */
	@SuppressWarnings("unused")
	public void openWebPage(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		url = url.trim();
		if (!(url.startsWith("http://") || url.startsWith("https://")))
			url = "http://" + url;
		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, "text/html");
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// needed when mContext is no activity
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	public void registerFunctors() {
		AndroidGo.getInstance().registerFunctor("android.open_webpage", this,
				"openWebPage");

	}
}
