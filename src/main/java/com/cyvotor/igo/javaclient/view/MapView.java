/*
 * Shows a pixel buffer filled by native code on a SurfaceView, drawing in software, while surface
 * lifecycle, touch and key events go to a CommonMapView helper. BeginPaint reports whether the
 * surface can be drawn and grows the shared int buffer in Application, passing it to NNG.
 * onPaintCallback then records the buffer size and calls fullRedraw, which locks the canvas and
 * has doDraw copy the buffer onto it. doDraw rotates the canvas when the view and buffer
 * orientations disagree, or shows blank frames for a while instead, and mapMousePoints uses the
 * matrices it stores. The OpenGL methods only log and return false.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.NNG;

public class MapView extends SurfaceView implements SurfaceHolder.Callback, IMapView {
	private static final String logname = "MapView";
	/**
	 * Created in init, which every constructor calls, so it is set before any holder callback can
	 * arrive.
	 */
	private CommonMapView mCommon;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	public View asView() { return this; }
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCommon.surfaceCreated(holder);
	}

	/**
	 * Surface size from the latest surfaceChanged; both stay 0 until then, so BeginPaint allocates
	 * no buffer before the first size is known.
	 */
	private int mSurfaceWidth=0;
	private int mSurfaceHeight=0;
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		mCommon.surfaceChanged(holder, format, width, height);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCommon.surfaceDestroyed(holder);
	}
	
	@Override
	public boolean BeginPaint() {
		boolean ret = false;
		SurfaceHolder h = getHolder();
		// Returns true whenever painting is active and the surface is valid, even while the
		// surface size is still 0 and no buffer exists.
		if (mCommon.paintTaskActive == true && h.getSurface()!=null && h.getSurface().isValid()) {
			ret = true;
			int newsize = mSurfaceWidth * mSurfaceHeight;
			if (newsize > 0) {
				// The buffer only grows: 480x800 needs 384000 ints, and a later 800x480 or smaller
				// surface reuses that array. NNG is given the array only when a new one is
				// allocated.
				if (Application.bufferB_ARGB8888 == null
				 || newsize > Application.bufferB_ARGB8888.length) {
					Application.D5("MapView", "Reallocating buffer");
					Application.bufferB_ARGB8888 = new int[newsize];
					NNG.setBuffer888(Application.bufferB_ARGB8888);
			    }
			}
		}
		return ret;
	}
	
	@Override
	public void EndPaint(int w, int h) {
		// we do the redraw in onPaintCallback()
	}
	
	/**
	 * Registers this view as its holder's callback before mCommon.init runs.
	 */
	private synchronized void init() {
		Application.D3(logname, "init()");
		mCommon = new CommonMapView(this);
		getHolder().addCallback(this);
		mCommon.init();
	}
	
	@Override
	public void onPaintCallback(int w, int h, int x, int y, int rw, int rh) {
		// Buffer dimensions used by doDraw as row stride, draw size and orientation test.
		width565 = w;
		height565 = h;
		if (onDrawDetectedRotation) {
			onDrawDetectedRotation = false;
		}
		fullRedraw();
	}
	
	@Override
	public boolean OpenGL_CreateBuffers() {
		Application.D2(logname, "OpenGL_CreateBuffers: should not be called");
		return false;
	}

	public boolean OpenGL_PrepareBuffers() {
		Application.D2(logname, "OpenGL_PrepareBuffers: should not be called");
		return false;		
	}
	
	public void OpenGL_SwapBuffers(int postedWidth565, int postedHeight565) {
		Application.D2(logname, "OpenGL_SwapBuffers: should not be called");
	}
	
	@Override
	public boolean OpenGL_DeleteBuffers() {
		Application.D2(logname, "OpenGL_DeleteBuffers: should not be called");
		return false;		
	}
	
	/**
	 * Returns early when painting is inactive, the view is hidden, or NNG.javaPainting shows a
	 * redraw already running. The finally block clears the flag and posts the canvas only if one
	 * was locked.
	 */
	private void fullRedraw() {
		if (mCommon.paintTaskActive==false)
			return;
		if (isShown()==false)
			return;
		if (NNG.javaPainting) {
			Application.D3(logname, "Skipping fullRedraw because we are already doing a fullRedraw");
			return;
		}
		NNG.javaPainting = true;
		SurfaceHolder h = getHolder();
		Canvas c = null;
		try {
			c = h.lockCanvas();
			if (c!=null) {
				synchronized (h) {
					doDraw(c);
				}
			} else {
				// A null canvas means nothing can be drawn, so the activity is asked to rebuild
				// the surface.
				Application.D2(logname, "Returned Canvas object null!!!!!");
				// no canvas available: let the activity recreate the drawable surface
				Application.getIgoActivity().refreshDrawableSurface();
			}
		} finally {
			if (c != null)
				h.unlockCanvasAndPost(c);
			NNG.javaPainting = false;
		}
	}
	
	/**
	 * doDraw replaces matrix888 with the view's matrix each frame; mMouseMatrix gets that matrix's
	 * inverse only when mouse_matrix_hack is 3.
	 */
	volatile Matrix matrix888=new Matrix();
	volatile Matrix mMouseMatrix = new Matrix();

	/**
	 * -1 until the first frame whose view and buffer orientations agree.
	 */
	private int lastOrientation=-1;
	private boolean renderBlack = false;
	private long renderBlack_started_at;
	private boolean renderBlack_had_timed_out = false;
	private volatile boolean onDrawDetectedRotation = false;

	public long log_fps_counter=0;
	public long log_fps_counter_logged=0;
	public long log_fps_tick_start=0;
	public long log_fps_tick=0;
	public long log_fps_tick_logged=SystemClock.elapsedRealtime();

	/**
	 * Starting at 1x1 makes the buffer count as portrait until onPaintCallback reports its real
	 * size.
	 */
	private volatile int width565 = 1;
	private volatile int height565 = 1;
	
	protected void doDraw(Canvas canvas) {

		// Frames since the last log divided by the elapsed milliseconds, times 1000; 30 frames
		// over 1000 ms logs 30. Config.log_fps is the logging interval in milliseconds.
		if (Config.log_fps>0) {
			long now=SystemClock.elapsedRealtime();
			++log_fps_counter;
			if (now-log_fps_tick_logged>=Config.log_fps) {
				Application.D3(logname, String.format("log_fps: Java   FPS =%5g",(log_fps_counter-log_fps_counter_logged)*1000.0/(now-log_fps_tick_logged)));
				log_fps_counter_logged=log_fps_counter;
				log_fps_tick_logged=now;
			}
		}

		matrix888 = getMatrix();

		try {

			// set while the frame has to stay blank during an orientation change
			boolean render_black_frame = false;

			// Mapping the origin through the view matrix yields its translation, rounded up from
			// .5, so 12.6 becomes 13. Modes 1 to 5 use it as the bitmap offset; the default case
			// resets it to 0.
			float pts[] = new float[]{0f, 0f};
			matrix888.mapPoints(pts);
			int canvas_move_x = (int)(pts[0]+.5);
			int canvas_move_y = (int)(pts[1]+.5);

			switch (Config.canvas_matrix_hack) {
			case 1: {
				// Set a NULL Matrix
				canvas.setMatrix(null);
			} break;
			case 2: {
				// Set an identity Matrix
				canvas.setMatrix(new Matrix());
			} break;
			case 3: {
				// Set the inverse Matrix
				Matrix i = new Matrix();
				boolean ok = matrix888.invert(i);
				if (ok)
					canvas.setMatrix(i);
				else
					Application.D2(logname, "onDraw: invert failed");
			} break;
			case 4:
			case 5: {
				// modify the inverse matrix
				Matrix i = new Matrix();
				boolean ok = matrix888.invert(i);
				if (ok) {
					float values[] = new float[9];
					i.getValues(values);
					switch (Config.canvas_matrix_hack) {
					// Indices 2 and 5 are the x and y translation terms of the 3x3 matrix; mode 4
					// negates them and mode 5 clears them.
					case 4: values[2] = -values[2]; values[5] = -values[5]; break;
					default: values[2] = 0f; values[5] = 0f; break;
					}
					i.setValues(values);
					canvas.setMatrix(i);
				} else
					Application.D2(logname, "onDraw: invert failed");
			} break;
			default: {
				canvas_move_x = 0;
				canvas_move_y = 0;
			} break;
			}

			int w = getWidth();
			int h = getHeight();

			synchronized (this) {

				int angle = 0;
				// True when the view is portrait or square; w565 tests the buffer the same way. If
				// they differ, the buffer was rendered for the other orientation.
				boolean ww = w<=h;
				boolean w565 = width565 <= height565;
				int pre_move_x = 0;
				int pre_move_y = 0;
				int post_move_x = 0;
				int post_move_y = 0;
				int rotation = ((WindowManager) Application.getIgoActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
				// Example: a 480x800 view showing an 800x480 buffer takes the 90 degree branch.
				// Translate (-800,-480), rotate, then translate (0,800): buffer point (0,0) lands
				// at (480,0) and (800,480) at (0,800), filling the view.
				if (ww && !w565) {
					// On four-way devices, turning from 270 to 0 or from 90 to 180 uses the
					// opposite angle and offsets.
					if (Config.fourway_orientable_device
					&& (lastOrientation == Surface.ROTATION_270 && rotation == Surface.ROTATION_0
					 || lastOrientation == Surface.ROTATION_90 && rotation == Surface.ROTATION_180)) {
						Application.D5(logname, "landscape -> portrait transition: reversed");
						angle = -90;
						post_move_x = 0;
						post_move_y = -height565;
						pre_move_x = w;
					} else {
						Application.D5(logname, "landscape -> portrait transition");
						angle = 90;
						post_move_x = -width565;
						post_move_y = -height565;
						pre_move_x = 0;
					}
					pre_move_y = h;
					Application.D5(logname, "angle="+angle+" w="+w+" h="+h);
				} else if (!ww && w565) {
					if (Config.fourway_orientable_device
					&& (lastOrientation == Surface.ROTATION_0 && rotation == Surface.ROTATION_270
					 || lastOrientation == Surface.ROTATION_180 && rotation == Surface.ROTATION_90)) {
						Application.D5(logname, "portrait -> landscape transition: reversed");
						angle = 90;
						post_move_x = -width565;
						post_move_y = -height565;
						pre_move_x = 0;
					} else {
						Application.D5(logname, "portrait -> landscape transition");
						angle = -90;
						post_move_x = 0;
						post_move_y = -height565;
						pre_move_x = w;
					}
					pre_move_y = h;
					Application.D5(logname, "angle="+angle+" w="+w+" h="+h);
				} else {
					// view and buffer agree: remember the current display rotation
					lastOrientation = rotation;
				}

				// Marks the rotation so onPaintCallback can clear the flag on its next call.
				if (angle != 0) {
					onDrawDetectedRotation = true;
					// Instead of rotating, frames stay black until orientationchange_timeout
					// milliseconds have passed since the first mismatched frame. After that the
					// buffer is drawn unrotated.
					if (Config.upside_down_bug) {
						long now = SystemClock.elapsedRealtime();
						if (!renderBlack) {
							Application.D5(logname, "onDraw: renderBlack BEGIN");
							renderBlack = true; 
							renderBlack_started_at = now;
							renderBlack_had_timed_out = false;
							render_black_frame = true;
						} else {
							if (now > renderBlack_started_at + Config.orientationchange_timeout) {
								Application.D5(logname, "onDraw: renderBlack TIMEOUT");
								if (!renderBlack_had_timed_out) {
									renderBlack_had_timed_out = true;
								}
								render_black_frame = false;
							} else {
								Application.D5(logname, "onDraw: renderBlack BLACK");
								render_black_frame = true;
							}
						}
					} else {
						canvas.translate(pre_move_x, pre_move_y);
						canvas.rotate(angle,0,0);
						canvas.translate(post_move_x, post_move_y);
					}
				} else {
					// Orientations agree again: blanking ends and the canvas is cleared to
					// transparent.
					if (renderBlack) {
						Application.D5(logname, "onDraw: renderBlack END");
						renderBlack = false; 
						renderBlack_had_timed_out = false;
						canvas.drawColor(Color.TRANSPARENT);
					}
				}

				switch (Config.mouse_matrix_hack) {
				case 3: {
					Matrix inv = getMatrix();
					inv.invert(mMouseMatrix);
				} break;
				}

				int[] bufferB = Application.bufferB_ARGB8888;
				// With no buffer yet, a transparent frame is drawn.
				if (render_black_frame || bufferB==null) {
					canvas.drawColor(render_black_frame ? Color.BLACK : Color.TRANSPARENT);
				} else {
					// Copies width565 x height565 ints from the array, reading rows width565
					// apart, with alpha ignored.
					canvas.drawBitmap( bufferB, 0, width565, canvas_move_x, canvas_move_y, width565, height565, false, null );
				}
			}

		} catch (Exception ex) {
			Application.D1(logname,  "onDraw: unexpected exception: ", ex);
			Application.D5(logname,"onDraw: was:  matrix888 = "+matrix888);
		}
	}
	
	/**
	 * Hiding the view makes isShown false, so fullRedraw skips frames until onResume.
	 */
	@Override public synchronized void onPause() {
		Application.D5(logname,"onPause");
		setVisibility(View.GONE);
	}

	@Override public synchronized void onResume() {
		Application.D5(logname,"onResume");
		setVisibility(View.VISIBLE);
	}

	@Override
	protected synchronized void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mCommon.onDetachedFromWindow();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mCommon.onTouchEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mCommon.onKeyUp(keyCode, event);
	}
	
	/**
	 * Lets mCommon fall back to the default SurfaceView key handling.
	 */
	@Override
	public boolean superonKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mCommon.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean superonKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public PointF mapMousePoints(float x, float y) {
		// Maps both the origin and the point, then subtracts: the translation cancels and only
		// scaling and rotation affect the result. In every mode except 3 the point is returned
		// unchanged.
		float pts[] = new float[]{0f, 0f, x, y};
		
		switch (Config.mouse_matrix_hack) {
		case 1: break;
		case 2: break;
		case 3: mMouseMatrix.mapPoints(pts); matrix888.mapPoints(pts); break;
		case 4: break;
		case 5: break;
		default: break;
		}

		return new PointF( pts[2] - pts[0], pts[3] - pts[1] );
	}

	@Override
	public int get_Width() {
		return getWidth();
	}

	@Override
	public int get_Height() {
		return getHeight();
	}

}
