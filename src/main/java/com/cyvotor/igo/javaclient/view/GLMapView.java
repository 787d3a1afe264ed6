/*
 * Drives map painting on a GLSurfaceView through an EGL display, window surface and context that
 * the inner Renderer builds and owns itself; the GLSurfaceView renderer callbacks are left empty.
 * Callers work through the IMapView methods in this order: OpenGL_CreateBuffers builds the EGL
 * state, then each frame is BeginPaint (make the context current) followed by EndPaint (swap
 * buffers), and OpenGL_DeleteBuffers tears everything down. Surface lifecycle, touch and key
 * events go to a CommonMapView, whose paintTaskActive flag gates both context creation and every
 * paint. The height passed to EndPaint is kept so mapMousePoints can shift touch coordinates.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLMapView extends GLSurfaceView implements IMapView {

    /**
     * While false, drawTest returns at once, so the test drawing path does nothing.
     */
    private static final boolean bDrawTest = false;

    @Override
    public View asView() {
        return this;
    }

    /**
     * super.surfaceChanged is not called, so GLSurfaceView's own handling of this callback is
     * skipped and only CommonMapView is told.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mCommon.surfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCommon.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCommon.surfaceDestroyed(holder);
    }

    /**
     * Created in init before the Renderer, because the Renderer reads its paintTaskActive flag on
     * every createContext, beginPaint and endPaint.
     */
    private CommonMapView mCommon;

    /**
     * Height last passed to EndPaint, used by mapMousePoints to offset Y; it stays 0 until the
     * first EndPaint.
     */
    private int height565;

    private static final String logname ="GLMapView";

    /**
     * Both constructors call init, so the renderer and CommonMapView exist whichever one the
     * layout system uses.
     */
    public GLMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLMapView(Context context) {
        super(context);
        init();
    }

    @Override
    public void onPaintCallback(int left, int top, int right, int bottom, int color, int screenId) {
        Application.D2(logname, "onPaintCallback: should not be called");
    }

    /**
     * Returns false when there is no renderer, when the surface is invalid or painting is
     * inactive, when initGL fails, or when an InterruptedException is swallowed.
     */
    @Override
    public boolean OpenGL_CreateBuffers() {
        boolean ret = false;
        Application.D3(logname, "OpenGL_CreateBuffers");
        if (mRenderer != null) {
            try {
                ret = mRenderer.createContext(getHolder());
            } catch (InterruptedException e) {
                // ignored
            } 
        }
        return ret;
    }

    /**
     * True only when the renderer made its EGL context current on the calling thread, so drawing
     * should go ahead only on true.
     */
    @Override
    public boolean BeginPaint() {
        boolean ret=false;
        if (mRenderer == null) {
            Application.D2(logname, "No renderer present");
        }
        else {
            try {
                ret = mRenderer.my_beginPaint(getHolder());
            } catch (InterruptedException e) {
                // ignored
            } 
        }
        return ret;
    }

    /**
     * The first parameter is not read; the height is stored before the renderer check, so
     * mapMousePoints picks it up even if no swap happens.
     */
    @Override
    public void EndPaint(int dummy, int h) {
        try {
            // Hack: remember height so we can flip any screen coordinates
            // that are given to us
            height565=h;
            if (mRenderer == null) {
                Application.D2(logname, "No renderer present");
            }
            else {
                mRenderer.my_endPaint(getHolder());
            }
        }
        catch(Exception e) {
            // ignored
        }
    }

    /**
     * Returns true whenever a renderer exists, whatever state deinitGL finds, and false only when
     * there is no renderer.
     */
    @Override
    public boolean OpenGL_DeleteBuffers() {
        boolean ret=false;
        Application.D3(logname,  "OpenGL_DeleteBuffers");
        if (mRenderer == null) {
        }
        else {
            mRenderer.deinitGL();
            ret = true;
        }
        return ret;
    }

    /**
     * Registered with setRenderer, but its GLSurfaceView callbacks are empty; the real work is the
     * EGL setup, per-frame makeCurrent and swap that the outer class calls directly.
     */
    class Renderer implements GLSurfaceView.Renderer {

        private static final String logname = "GLMapView.Renderer";
        private EGLConfig eglConfig;
        private EGLSurface eglSurface;
        private EGLContext eglContext;
        private EGLDisplay eglDisplay;
        private EGL10 egl;
        private GL10 gl;
        private ByteBuffer mColorArray;
        private ShortBuffer mVertexArray;
        /**
         * Set true only at the very end of a fully successful initGL and cleared by deinitGL;
         * beginPaint refuses to paint while it is false.
         */
        private boolean inited = false;
        private boolean mTestInited = false;
        private int	mRotation = 0;

        /**
         * Needs a valid surface with painting active; the result is true only when tryInitGL
         * succeeds, after which the test hook is initialised.
         */
        public boolean createContext(SurfaceHolder holder) throws InterruptedException {
            Application.D3( logname , "createContext BEGIN");
            boolean result = false;
            if (!isSurfaceValid()) {
                Application.D2(logname, "createContext failed - there is no valid surface");
            } else {
                if (egl == null) {
                	egl = (EGL10) EGLContext.getEGL();
	            }
                if (tryInitGL()) {
                    initTest(gl);
                    result = true;
                }

            }
            return result;
        }

        /**
         * On a false result or any exception from initGL, deinitGL releases whatever was partly
         * built and nulls every EGL field, so the next createContext starts from scratch.
         */
        private boolean tryInitGL() {
            Application.D3(logname, "tryInitGL:");
            try {
                if (initGL()) {
                    Application.D2(logname, "tryInitGL succeed.");
                    return true;
                }
            } catch (Exception e) {
                // ignored
                e.printStackTrace();
            }
            Application.D2(logname, "tryInitGL failed.");
            deinitGL();
            return false;
        }
        
        /**
         * Checks the painting flag and surface before GL state; with both good, it rebinds the
         * context to the caller's thread, because an EGL context is current per thread.
         */
        public boolean my_beginPaint(SurfaceHolder holder) throws InterruptedException {
            boolean ret=false;
            if (!mCommon.paintTaskActive ||
                holder.getSurface() == null ||
                !holder.getSurface().isValid()) {
                Application.D2(logname, "my_beginPaint inactive/invalid");
                return false;
            }
            if (!inited || egl == null) {
                Application.D2(logname, "my_beginPaint GL not inited");
            }
            else {
                makeCurrentGL();
                ret=true;
            }
            return ret;
        }

        public void testPaint() {
            drawTest(gl);
        }

        /**
         * Only egl is checked here, not inited; after the swap, any EGL error is logged and
         * cleared.
         */
        public void my_endPaint(SurfaceHolder holder) {
            if (!mCommon.paintTaskActive ||
                holder.getSurface() == null ||
                !holder.getSurface().isValid()) {
                Application.D2(logname, "my_endPaint inactive/invalid");
                return;
            }
            if (egl == null) {
                Application.D2(logname, "my_endPaint GL not inited");
            } else {
                egl.eglSwapBuffers(eglDisplay, eglSurface);
                EGL_Error();
            }
        }

        /**
         * Empty, so with RENDERMODE_WHEN_DIRTY the GLSurfaceView thread draws nothing; frames come
         * only from BeginPaint and EndPaint.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        @Override
        public void onDrawFrame(GL10 gl) {
        }

        /**
         * glGetError returns one pending error flag per call, so one call logs at most one error.
         */
        private void GL_Error() {
            int iError = gl.glGetError();
            if (iError != GL10.GL_NO_ERROR) {
                switch (iError) {
                case GL10.GL_INVALID_ENUM:
                    Application.D2(logname, "GL_INVALID_ENUM");
                    break;
                case GL10.GL_INVALID_VALUE:
                    Application.D2(logname, "GL_INVALID_VALUE");
                    break;
                case GL10.GL_INVALID_OPERATION:
                    Application.D2(logname, "GL_INVALID_OPERATION");
                    break;
                default:
                    Application.D2(logname, "GL error code" + iError);
                    break;
                }
            }
        }

        /**
         * eglGetError also resets the error to EGL_SUCCESS, so each call reports only the error
         * raised since the previous check.
         */
        private void EGL_Error() {
            int iError = egl.eglGetError();
            if (iError == EGL10.EGL_SUCCESS)
                return;
            switch (iError) {
            case EGL10.EGL_NOT_INITIALIZED:
                Application.D2(logname, "EGL_NOT_INITIALIZED:");
                break;
            case EGL10.EGL_BAD_ACCESS:
                Application.D2(logname, "EGL_BAD_ACCESS:");
                break;
            case EGL10.EGL_BAD_ALLOC:
                Application.D2(logname, "EGL_BAD_ALLOC:");
                break;
            case EGL10.EGL_BAD_ATTRIBUTE:
                Application.D2(logname, "EGL_BAD_ATTRIBUTE:");
                break;
            case EGL10.EGL_BAD_CONTEXT:
                Application.D2(logname, "EGL_BAD_CONTEXT:");
                break;
            case EGL10.EGL_BAD_CONFIG:
                Application.D2(logname, "EGL_BAD_CONFIG:");
                break;
            case EGL10.EGL_BAD_CURRENT_SURFACE:
                Application.D2(logname, "EGL_BAD_CURRENT_SURFACE:");
                break;
            case EGL10.EGL_BAD_DISPLAY:
                Application.D2(logname, "EGL_BAD_DISPLAY:");
                break;
            case EGL10.EGL_BAD_SURFACE:
                Application.D2(logname, "EGL_BAD_SURFACE:");
                break;
            case EGL10.EGL_BAD_MATCH:
                Application.D2(logname, "EGL_BAD_MATCH:");
                break;
            case EGL10.EGL_BAD_PARAMETER:
                Application.D2(logname, "EGL_BAD_PARAMETER:");
                break;
            case EGL10.EGL_BAD_NATIVE_PIXMAP:
                Application.D2(logname, "EGL_BAD_NATIVE_PIXMAP:");
                break;
            case EGL10.EGL_BAD_NATIVE_WINDOW:
                Application.D2(logname, "EGL_BAD_NATIVE_WINDOW:");
                break;
            default:
                Application.D2(logname, "unknown EGL error:" + iError);
            }
        }

        /**
         * result[0] gets the count of matching configs, at most configs.length; true only when the
         * call succeeds and at least one config matches.
         */
        private boolean tryGetEGLConfig(int[] configSpec, EGLConfig[] configs, int[] result) {
            boolean chosen = egl.eglChooseConfig(eglDisplay, configSpec, configs, configs.length, result);
            if (!chosen) {
                Application.D2(logname, "initGL: No config present.");
                return false;
            }
            Application.D3(logname, "initGL:" + result[0] + " config(s) present.");
            return result[0] > 0;
        }

        /**
         * Returns true at once while inited. A failing step returns false and leaves the fields
         * partly set; tryInitGL cleans up after it.
         */
        private boolean initGL() {
            Application.D3(logname, "initGL");
            if (inited)
                return true;

            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (eglDisplay.equals(EGL10.EGL_NO_DISPLAY)) {
                Application.D2(logname, "initGL: eglGetDisplay returned EGL_NO_DISPLAY!");
                return false;
            }

            int[] version = new int[2];
            // version receives the EGL major and minor numbers, which are only logged.
            egl.eglInitialize(eglDisplay, version);
            Application.D3(logname, "EGL: ver = " + version[0] + "." + version[1]);

            // EGL treats these sizes as minimums, so a 4-bit channel request also matches 5/6/5 or
            // 8-bit configs; the second set only drops the sample-buffer entries.
            final int[][] configSpecSets = new int[][] {
                    {	// Ask for: 16-bit depth buffer, window surface, 4x multisampling, GLES2.
                            EGL10.EGL_DEPTH_SIZE, 16,
                            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                            EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4,
                            EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4,
                            EGL10.EGL_BLUE_SIZE, 4,
                            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                            EGL10.EGL_NONE
                    }, 
                    { 	// If couldn't be satisfied, go for the same configuration without multisampling.
                        EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                        EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, 
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE 
                    } 
                };

            // At most 100 matching configs are fetched; EGL drops any beyond that.
            final int maxConfigNumber = 100;
            final EGLConfig[] configs = new EGLConfig[maxConfigNumber];
            final int[] numConfigArray = new int[1];

            boolean tryResult = false;
            // try the config sets in order until one matches
            for (int i = 0; !tryResult && i < configSpecSets.length; i++) {
                // The loop stops at the first set that matches; for example, a device with no 4x
                // multisampling gets zero configs from set 0 and then takes set 1.
                if (tryGetEGLConfig(configSpecSets[i], configs, numConfigArray))
                    tryResult = true;
                else
                    Application.D2(logname, "No proper EGL config present! (ConfigSet " + i + ")");
            }

            if (!tryResult) {
                Application.D2(logname, "No proper EGL config present!");
                return false;
            }

            // Tries each match in the order EGL returned until a window surface is created;
            // eglConfig is left on the config that worked, and the context below must use that
            // same one.
            for (int i = 0; i < numConfigArray[0]; i++) {
                eglConfig = configs[i];
                eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
                EGL_Error(); // ignore error

                if (!eglSurface.equals(EGL10.EGL_NO_SURFACE))
                    break;
            }
            if (eglSurface.equals(EGL10.EGL_NO_SURFACE)) {
                Application.D3(logname, "initGL: eglCreateWindowSurface returned EGL_NO_SURFACE for all " + "configs!");
                return false;
            }

            // Client version 2 matches the GLES2 renderable bit requested in both config sets.
            final int[] ctx_attr = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, ctx_attr);
            if (eglContext.equals(EGL10.EGL_NO_CONTEXT)) {
                Application.D2(logname, "initGL: eglCreateContext returned EGL_NO_CONTEXT!");
                return false;
            }

            gl = (GL10) eglContext.getGL();
            // Binds the context to the calling thread; the gl queries and glViewport below need a
            // current context.
            boolean success = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            if (!success) {
                Application.D2(logname, "initGL: eglMakeCurrent failed: " + egl.eglGetError());
                return false;
            }

            // Confirms the bind took effect, apart from eglMakeCurrent's own return value.
            EGLContext current = egl.eglGetCurrentContext();
            if (current.equals(EGL10.EGL_NO_CONTEXT)) {
                Application.D2(logname, "initGL: eglMakeCurrent failed!");
                return false;
            }
            Application.D3(logname,"initGl D " + eglDisplay + " S " +eglSurface + " C " + eglContext);

            Application.D3(logname, "initGL: VENDOR = " + gl.glGetString(GL10.GL_VENDOR));
            Application.D3(logname, "initGL: RENDERER = " + gl.glGetString(GL10.GL_RENDERER));
            Application.D3(logname, "initGL: VERSION = " + gl.glGetString(GL10.GL_VERSION));
            Application.D3(logname, "initGL: EXTENSIONS = " + gl.glGetString(GL10.GL_EXTENSIONS));

            // The one-element buffer is reused, and each query overwrites index 0 before it is
            // logged.
            final IntBuffer iBuffer = IntBuffer.allocate(1);
            gl.glGetIntegerv(GL10.GL_RED_BITS, iBuffer);
            Application.D3(logname, "initGL: RED_BITS = " + iBuffer.get(0));

            gl.glGetIntegerv(GL10.GL_GREEN_BITS, iBuffer);
            Application.D3(logname, "initGL: GREEN_BITS = " + iBuffer.get(0));

            gl.glGetIntegerv(GL10.GL_BLUE_BITS, iBuffer);
            Application.D3(logname, "initGL: BLUE_BITS = " + iBuffer.get(0));

            gl.glGetIntegerv(GL10.GL_ALPHA_BITS, iBuffer);
            Application.D3(logname, "initGL: ALPHA_BITS = " + iBuffer.get(0));

            gl.glGetIntegerv(GL10.GL_DEPTH_BITS, iBuffer);
            Application.D3(logname, "initGL: DEPTH_BITS = " + iBuffer.get(0));

            gl.glGetIntegerv(GL10.GL_STENCIL_BITS, iBuffer);
            Application.D3(logname, "initGL: STENCIL_BITS = " + iBuffer.get(0));

            // Walks from the last index down to 0 (with 21 entries, 20 down to 0); attribsToQuery
            // and attribsToQueryNames must stay the same length and order.
            for (int queryIndex = attribsToQuery.length; queryIndex-- > 0;) {
                final int answer[] = new int[1];

                if (egl.eglGetConfigAttrib(eglDisplay, eglConfig, attribsToQuery[queryIndex], answer))
                    Application.D3(logname, "initGL: " + attribsToQueryNames[queryIndex] + " = " + answer[0]);
                else
                    Application.D3(logname, "initGL: " + attribsToQueryNames[queryIndex] + " N/A ");
            }

            // The viewport covers the whole view; inited is set only after this, so partial setups
            // never count as ready.
            gl.glViewport(0, 0, getWidth(), getHeight());
            inited = true;
            return true;
        }

        /**
         * Rebinds on each paint, then fetches gl again and resets the viewport to the view's
         * current size, so a size change shows up on the next frame.
         */
        private void makeCurrentGL() {
            if (!inited) {
                Application.D2(logname, "makecurrent called without an initGL");
                return;
            }
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            EGL_Error();
            gl = (GL10) eglContext.getGL();
            gl.glViewport(0, 0, getWidth(), getHeight());
        }

        /**
         * Only unbinds the context from the calling thread; the display, surface and context all
         * stay alive for reuse.
         */
        public void releaseContext() {
            if (eglDisplay == null)
                return;
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }

        /**
         * Handles partly built state: each object is destroyed only when it is non-null and not
         * the EGL "no" value. It unbinds first, destroys the context and surface, then terminates
         * the display.
         */
        public void deinitGL() {
            Application.D3(logname, "deinitGL");
            deinitTest();
            inited = false;

            if (eglDisplay != null && !eglDisplay.equals(EGL10.EGL_NO_DISPLAY)) {
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

                if (eglContext != null && !eglContext.equals(EGL10.EGL_NO_CONTEXT)) {
                    egl.eglDestroyContext(eglDisplay, eglContext);
                }
                if (eglSurface != null && !eglSurface.equals(EGL10.EGL_NO_SURFACE)) {
                    egl.eglDestroySurface(eglDisplay, eglSurface);
                }
                egl.eglTerminate(eglDisplay);
            }
            gl = null;
            egl = null;
            eglDisplay = null;
            eglConfig = null;
            eglSurface = null;
            eglContext = null;
        }

        /**
         * Only records that the test setup ran, so later calls return at once.
         */
        private void initTest(GL10 gl) {
            if (mTestInited)
                return;
            mTestInited = true;
        }

        private void deinitTest() {
            if (!mTestInited)
                return;
        }

        /**
         * Converts to 16.16 fixed point, e.g. 3 becomes 196608; values of 32768 or more in size
         * overflow the int.
         */
        private int FixedFromInt(int x) {
            return x << 16;
        }

        public void stepTest() {
        }

        private void drawTest(GL10 gl) {
            if (!bDrawTest)
                return;
        }
    }

    private Renderer mRenderer;

    /**
     * Parallel to attribsToQueryNames: same index, same attribute, used only to log the chosen
     * config.
     */
    private static final int[] attribsToQuery = { EGL10.EGL_RENDER_BUFFER, EGL10.EGL_LEVEL, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_RED_SIZE,
            EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BUFFER_SIZE, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID,
            EGL10.EGL_DEPTH_SIZE, EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_TYPE, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES,
            EGL10.EGL_STENCIL_SIZE, EGL10.EGL_RENDERABLE_TYPE, EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_TRANSPARENT_RED_VALUE, EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE };

    private static final String[] attribsToQueryNames = { "EGL_RENDER_BUFFER", "EGL_LEVEL", "EGL_SURFACE_TYPE", "EGL_RED_SIZE", "EGL_GREEN_SIZE", "EGL_BLUE_SIZE", "EGL_ALPHA_SIZE",
            "EGL_BUFFER_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_DEPTH_SIZE", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_TYPE", "EGL_SAMPLE_BUFFERS",
            "EGL_SAMPLES", "EGL_STENCIL_SIZE", "EGL_RENDERABLE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE" };

    /**
     * setEGLContextClientVersion has to come before setRenderer, which GLSurfaceView enforces, and
     * setRenderMode has to come after it; mCommon is built before the Renderer that reads it.
     */
    private synchronized void init() {
    	setEGLContextClientVersion(2);
    	
        mCommon = new CommonMapView(this);
        mCommon.init();

        mRenderer = new Renderer();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onPause() {
        Application.D4(logname, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Application.D4(logname, "onResume");
        super.onResume();
    }

    /**
     * False when there is no renderer, no holder or surface, an invalid surface, or when
     * CommonMapView has painting switched off.
     */
    private boolean isSurfaceValid() {
        if (mRenderer != null) {
            SurfaceHolder parent = getHolder();
            if (parent == null)
                return false;
            
            Surface surface = parent.getSurface();
            if (surface == null)
                return false;
            
            return surface.isValid() && mCommon.paintTaskActive;
        }
        return false;
    }

    /**
     * The GLSurfaceView teardown in super runs before CommonMapView is told.
     */
    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCommon.onDetachedFromWindow();
    }

    /**
     * Touch handling and its return value come wholly from CommonMapView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mCommon.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mCommon.onKeyUp(keyCode, event);
    }

    /**
     * Lets CommonMapView fall back to the default View key handling without looping back into the
     * overridden onKeyUp.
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

    /**
     * Shifts Y by the gap between the view height and the height last given to EndPaint; e.g. a
     * view 800 high with EndPaint height 600 gives an offset of 200, so y 250 maps to 50.
     */
    @Override
    public PointF mapMousePoints(float x, float y) {
        // OpenGL Y=0 is in screen bottom
        int hh = getHeight();
        float oy = hh-height565;
        return new PointF(x,y-oy);
    }

    /**
     * Live view width, 0 before layout.
     */
    @Override
    public int get_Width() {
        return getWidth();
    }

    @Override
    public int get_Height() {
        return getHeight();
    }
}
