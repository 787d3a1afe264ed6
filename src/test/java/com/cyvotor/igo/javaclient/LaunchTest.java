package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J1: the launcher runs the licence check, which the stand-in refuses. Also the README's start
 * command: it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchEndsInNotLicensedToastAndFinishes() throws Exception {
		// the host's part: a device has an ANDROID_ID and mounted storage
		Settings.Secure.putString(Application.anApplication.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0c0ffee12345");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		long until = System.currentTimeMillis() + 15000;
		while (!activity.isFinishing() && System.currentTimeMillis() < until) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		String toast = ShadowToast.getTextOfLatestToast();
		System.out.println("Screen shows the toast: \"" + toast + "\"; activity finishing: " + activity.isFinishing());
		assertEquals(activity.getString(R.string.not_licensed), toast);
		assertTrue(activity.isFinishing());
	}
}
