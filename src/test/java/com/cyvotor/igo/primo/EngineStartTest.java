package com.cyvotor.igo.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.program.ProgramPhases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** J2 data install, J3 engine start and map screen, J4 engine stop */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	@Test
	public void firstStartInstallsDataAndShowsTheMap() throws Exception {
		MainActivity activity = EngineHost.startEngine().get();

		// J2: the install
		for (String file : new String[] { "sys.txt", "sentinel.txt", "kuka_logger.txt", "monkey.txt" })
			assertTrue(file, new File(Config.serverFolder + file).isFile());
		try (InputStream sentinel = activity.getResources().openRawResource(R.raw.sentinel)) {
			assertArrayEquals(sentinel.readAllBytes(), Files.readAllBytes(new File(Config.serverFolder + "sentinel.txt").toPath()));
		}
		for (String link : new String[] { "android_linked_root", "content", "license", "debug" })
			assertTrue(link, Files.isSymbolicLink(new File(Config.serverFolder + link).toPath()));
		assertTrue(Application.NNG_FullyLoaded);
		assertTrue(Application.sentinelMatch(activity.getResources()));

		// J3: the engine runs and the map is the content view
		assertTrue(ServerRunner.isEngineRunning());
		assertTrue(ProgramPhases.getInstance().getPhase().getCode() >= ProgramPhases.Phase.STARTUP.getCode());
		EngineHost.waitFor("map view shown", () -> Application.getMapView() != null
				&& activity.findViewById(android.R.id.content) != null
				&& ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) == Application.getMapView().asView());
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		// a second start finds the install current: nothing is installed again
		Files.write(new File(Config.serverFolder + "sys.txt").toPath(), "[android]\n".getBytes());
		Application.reInit();
		assertEquals("[android]\n", new String(Files.readAllBytes(new File(Config.serverFolder + "sys.txt").toPath())));
	}

	/** J4: exit stops the engine and finishes the activity */
	@Test
	public void exitStopsTheEngineAndFinishes() {
		MainActivity activity = EngineHost.startEngine().get();
		Application.exit(true);
		EngineHost.waitForEngineCall("StopEngine");
		EngineHost.waitForEngineCall("EngineStatus 800");
		EngineHost.waitFor("activity finishing", activity::isFinishing);
		// the engine logs its status before the Java side takes it
		EngineHost.waitFor("engine stopped", () -> !ServerRunner.isEngineRunning());
	}

	/** J4: the system's shutdown waits until the engine has stopped */
	@Test
	public void shutdownBroadcastReturnsOnceTheEngineStopped() {
		EngineHost.startEngine();
		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		EngineHost.idle();
		assertTrue(EngineHost.engineLog().contains("EngineStatus 800"));
	}
}
