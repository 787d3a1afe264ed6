/*
 * Tests what the boot broadcast does, depending on start_on_boot in sys.txt. When it is on, the
 * boot time is recorded and the app starts the main service and then the SLAPI server. The test
 * creates MainService as the system would, and the engine starts and then suspends because there
 * is no activity. With locked_to set to device_id, a restart without an activity shows the
 * imei_error alert and the engine stops. When start_on_boot is off, only the boot time is
 * recorded.
 */
package com.cyvotor.igo.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.MainService;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.javaclient.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** J12: start on boot */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
	private static String nextStartedServiceAction() {
		Intent service = shadowOf(Application.anApplication).getNextStartedService();
		// Each call takes one entry off the queue of started services, and gives null once the
		// queue is empty.
		return service == null ? null : service.getAction();
	}

	@Test
	public void bootStartsTheEngineAndSuspendsItWithoutAnActivity() {
		Settings.Secure.putString(Application.anApplication.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0c0ffee12345");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EngineHost.settings("[android]\nstart_on_boot = 1\n");

		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		EngineHost.idle();
		assertTrue(Application.getBootTime() >= 0);
		// The services start in order: MAINSERVICE first, then SLAPI_SERVER.
		assertEquals("com.cyvotor.igo.javaclient.MAINSERVICE", nextStartedServiceAction());
		assertEquals("com.cyvotor.igo.javaclient.SLAPI_SERVER", nextStartedServiceAction());
		// the system creates the started service
		Robolectric.buildService(MainService.class).create();

		EngineHost.waitForEngineCall("StartEngine");
		// With no activity present, the engine suspends right after it starts.
		EngineHost.waitForEngineCall("Suspend");
		assertTrue(ServerRunner.isEngineRunning());

		// locked to the activity's id, a start without an activity has no id: it alerts and exits
		ServerRunner.stopServer();
		// The old engine must be fully stopped before new settings are written and the server is
		// started again.
		EngineHost.waitFor("engine stopped", () -> ServerRunner.tryGetStatusThread() == null);
		EngineHost.settings("[android]\nlocked_to = device_id\n");
		ServerRunner.startServer();
		String noId = Application.anApplication.getString(R.string.imei_error);
		// Each poll takes one started activity off the queue. Starts that do not carry the
		// imei_error text as EXTRA_TEXT are passed over.
		EngineHost.waitFor("no device id alert", () -> {
			Intent alert = shadowOf(Application.anApplication).getNextStartedActivity();
			return alert != null && noId.equals(alert.getStringExtra(Intent.EXTRA_TEXT));
		});
		// After the alert, the engine stops by itself.
		EngineHost.waitFor("engine stopped", () -> ServerRunner.tryGetStatusThread() == null);
	}

	@Test
	public void bootWithoutStartOnBootOnlyRecordsTheTime() {
		EngineHost.settings("[android]\nstart_on_boot = 0\n");
		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		EngineHost.idle();
		assertTrue(Application.getBootTime() >= 0);
		// No service was started.
		assertNull(nextStartedServiceAction());
	}
}
