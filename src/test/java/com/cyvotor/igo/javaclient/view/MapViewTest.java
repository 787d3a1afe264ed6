/*
 * Renders the engine's frames in native graphics mode into a bitmap that the test can read. The
 * DisplaySurfaces shadow gives each SurfaceView its own BitmapHolder. The holder hands out a
 * Canvas over its bitmap, reports its surface as valid, and its create method builds the bitmap
 * and calls the view's callbacks as a display would. The test first shows that input to a MapView
 * is not passed on while the engine is unloaded. It then starts the engine, creates the surface at
 * the view's size and has the engine set up its buffer. After that it paints frames and checks
 * pixels, checks that touches and keys arrive in the engine log, and checks that keys still reach
 * the map view after a pause and resume.
 */
package com.cyvotor.igo.javaclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.cyvotor.igo.javaclient.MainActivity;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.primo.EngineHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/** J42: the map view draws the engine's frame and hands it touches and keys */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapViewTest.DisplaySurfaces.class)
public class MapViewTest {
	/** the device's display: each surface view draws into a bitmap of its own */
	@Implements(SurfaceView.class)
	public static class DisplaySurfaces extends ShadowSurfaceView {
		/**
		 * One holder per shadow gives each surface view its own bitmap.
		 */
		private final BitmapHolder holder = new BitmapHolder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	static class BitmapHolder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<Callback>();
		/** a surface the display has made valid */
		final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return true;
			}
		};
		/**
		 * This stays null until create, so getSurfaceFrame and lockCanvas can only be used after
		 * create.
		 */
		Bitmap bitmap;

		public void addCallback(Callback callback) { callbacks.add(callback); }
		public void removeCallback(Callback callback) { callbacks.remove(callback); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Canvas lockCanvas() { return new Canvas(bitmap); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		/**
		 * Nothing needs posting: a canvas draws straight into the bitmap, so pixels can be read
		 * right after a paint.
		 */
		public void unlockCanvasAndPost(Canvas canvas) {}
		public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		public Surface getSurface() { return surface; }

		void create(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The callbacks are run from a copy, so a callback may add or remove callbacks without
			// breaking the loop. Each callback gets surfaceCreated and then surfaceChanged, with
			// the size and RGBA_8888.
			for (Callback callback : new ArrayList<Callback>(callbacks)) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}
	}

	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	private static void touch(MapView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time equals the event time, and the meta state is 0.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** a key as the system delivers it */
	private static KeyEvent systemKey(int action, int code) {
		long now = SystemClock.uptimeMillis();
		// The key is marked FLAG_FROM_SYSTEM, with repeat, meta state, device id and scan code all
		// 0.
		return new KeyEvent(now, now, action, code, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM);
	}

	@Test
	public void engineFrameIsDrawnAndInputReachesTheEngine() {
		// launch does not start the engine, so a touch and a key sent to an early view must leave
		// the engine log empty. The tear down that follows lets the real start begin on a new
		// screen.
		EngineHost.launch();
		MapView early = new MapView(Application.getIgoActivity());
		touch(early, MotionEvent.ACTION_DOWN, 10, 10);
		early.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, systemKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertFalse(Application.NNG_FullyLoaded);
		assertTrue(EngineHost.engineLog().isEmpty());
		EngineHost.tearDown();

		ActivityController<MainActivity> controller = EngineHost.startEngine();
		MapView view = (MapView) Application.getMapView();
		EngineHost.idle();
		// Layout has given the view its size only after idle has run the looper.
		int w = view.getWidth(), h = view.getHeight();
		assertTrue(w > 0 && h > 0);
		BitmapHolder surface = (BitmapHolder) view.getHolder();
		surface.create(w, h);

		// the engine asks for its buffer, paints a frame into it and reports it
		assertTrue(NNG.BeginPaint());
		// The buffer is sized in pixels. For example, a 480 by 320 view gives "setBuffer888
		// 153600".
		EngineHost.waitForEngineCall("setBuffer888 " + (w * h));
		int[] frame = Application.bufferB_ARGB8888;
		for (int i = 0; i < w * h; i++)
			frame[i] = i < w * (h / 2) ? Color.RED : Color.BLUE;
		NNG.callOnPaintCallback(w, h, 0, 0, w, h);
		assertEquals(Color.RED, surface.bitmap.getPixel(w / 2, h / 4));
		assertEquals(Color.BLUE, surface.bitmap.getPixel(w / 2, 3 * h / 4));
		// a frame for the other orientation is blanked to black while the device turns
		com.cyvotor.igo.javaclient.Config.upside_down_bug = true;
		NNG.callOnPaintCallback(h, w, 0, 0, h, w);
		assertEquals(Color.BLACK, surface.bitmap.getPixel(w / 2, h / 4));
		com.cyvotor.igo.javaclient.Config.upside_down_bug = false;
		NNG.callOnPaintCallback(w, h, 0, 0, w, h);

		ShadowLog.clear();
		touch(view, MotionEvent.ACTION_DOWN, 120, 80);
		// A down touch at (120, 80) is logged with 4 and an up touch with 5. The direction pad's
		// up key arrives as key 38.
		assertTrue(EngineHost.waitForEngineCall("SendTouch 120 80 4 0 ").length() > 0);
		touch(view, MotionEvent.ACTION_UP, 121, 81);
		EngineHost.waitForEngineCall("SendTouch 121 81 5 0 ");
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, systemKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		EngineHost.waitForEngineCall("KeyDown 38");
		view.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, systemKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		EngineHost.waitForEngineCall("KeyUp 38");

		// after a pause and resume, the window's keys still go to the map view
		controller.pause();
		// A pause suspends the engine. The resume is complete once the map view is visible again.
		EngineHost.waitForEngineCall("Suspend");
		controller.resume();
		EngineHost.waitFor("map view shown", () -> view.getVisibility() == View.VISIBLE);
		controller.get().dispatchKeyEvent(systemKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		EngineHost.waitForEngineCall("KeyDown 4");
		controller.get().dispatchKeyEvent(systemKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		EngineHost.waitForEngineCall("KeyUp 4");
		// The back key goes to the engine as key 4 and does not finish the activity.
		assertFalse(controller.get().isFinishing());
	}
}
