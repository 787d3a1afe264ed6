/*
 * Robolectric tests of the expansion-file flow. The test binds the app's downloader service,
 * starts a download through the activity, and feeds download states and progress into the
 * activity's downloader-client callbacks. It checks each state against the dashboard texts,
 * visibility and buttons. A completed download must start the engine. The test then checks the OBB
 * file-name functors and that the alarm receiver starts the downloader service again.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.googleplay.ExpansionFileAlarmReceiver;
import com.cyvotor.igo.javaclient.googleplay.ExpansionFileDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J35: the expansion-file download screen, the file-name functors and the downloader's alarm */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesTest {
	@After
	public void tearDown() {
		// Cleanup after every test is left to EngineHost.tearDown.
		EngineHost.tearDown();
	}

	/**
	 * Reads the text of the TextView with the given id.
	 */
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadScreenFollowsTheDownloadAndThenStartsTheApp() {
		// the system's download service, bound as the device binds it
		ExpansionFileDownloaderService downloader = Robolectric.buildService(ExpansionFileDownloaderService.class).create().get();
		Intent bind = new Intent(Application.anApplication, ExpansionFileDownloaderService.class);
		shadowOf(Application.anApplication).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(Application.anApplication, ExpansionFileDownloaderService.class), downloader.onBind(bind));
		MainActivity activity = EngineHost.launch().get();

		// where an allowed licence leads: the expansion file is not on disk
		ReflectionHelpers.callInstanceMethod(activity, "downloadExpansionFiles");
		Intent service = shadowOf(Application.anApplication).getNextStartedService();
		assertEquals(ExpansionFileDownloaderService.class.getName(), service.getComponent().getClassName());

		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		assertEquals(activity.getString(R.string.state_downloading), text(activity, R.id.statusText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
		assertEquals(activity.getString(R.string.text_button_pause), text(activity, R.id.pauseButton));
		// Total 4 MiB and progress 1 MiB give 25% and "1.00MB / 4.00MB". 90000 ms remaining gives
		// "1:30". A speed of 500 gives 500 * 1000 / 1024 = 488.28 kB/s.
		activity.onDownloadProgress(new DownloadProgressInfo(4L << 20, 1L << 20, 90000, 500f));
		assertEquals("25%", text(activity, R.id.progressAsPercentage));
		assertEquals("1.00MB / 4.00MB", text(activity, R.id.progressAsFraction));
		assertEquals(activity.getString(R.string.time_remaining, "1:30"), text(activity, R.id.progressTimeRemaining));
		assertEquals(activity.getString(R.string.kilobytes_per_second, "488.28"), text(activity, R.id.progressAverageSpeed));

		// Needing cellular permission shows the approval panel instead of the dashboard and turns
		// the pause button into resume.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.approveCellular).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
		assertEquals(activity.getString(R.string.text_button_resume), text(activity, R.id.pauseButton));
		// Approving cellular hides the panel; after the main looper runs, the service reports
		// downloading again.
		activity.findViewById(R.id.resumeOverCellular).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
		EngineHost.idle();
		assertEquals(activity.getString(R.string.state_downloading), text(activity, R.id.statusText));

		// pause and resume reach the download service, which answers with its state
		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		((Button) activity.findViewById(R.id.pauseButton)).performClick();
		EngineHost.idle();
		assertEquals(activity.getString(R.string.state_paused_by_request), text(activity, R.id.statusText));
		((Button) activity.findViewById(R.id.pauseButton)).performClick();
		EngineHost.idle();
		assertEquals(activity.getString(R.string.state_downloading), text(activity, R.id.statusText));

		// A failed download hides the dashboard.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
		assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());

		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		// Completion is the point where the app goes on to start the engine.
		EngineHost.waitFor("engine running", ServerRunner::isEngineRunning);

		String pkg = activity.getPackageName();
		// The main file name is built from version 1 and the package name under Android/obb.
		assertTrue(((String) EngineHost.call("android.googleplay.get_main_exp_filename")[0]).endsWith("/Android/obb/" + pkg + "/main.1." + pkg + ".obb"));
		// The patch file name takes its version from Config.play_patch_exp_version, here 7.
		Config.play_patch_exp_version = 7;
		assertTrue(((String) EngineHost.call("android.googleplay.get_patch_exp_filename")[0]).endsWith("/patch.7." + pkg + ".obb"));

		new ExpansionFileAlarmReceiver().onReceive(Application.anApplication, new Intent());
		// The receiver can start more than one service, so started services are skipped until the
		// downloader appears; if it never appears, the loop fails with an exception.
		Intent restarted = shadowOf(Application.anApplication).getNextStartedService();
		while (!restarted.getComponent().getClassName().equals(ExpansionFileDownloaderService.class.getName()))
			restarted = shadowOf(Application.anApplication).getNextStartedService();
	}
}
