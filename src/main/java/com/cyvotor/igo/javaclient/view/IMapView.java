package com.cyvotor.igo.javaclient.view;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

/**
 * The map view that the engine paints into, as NNG, IgoActivity and CommonMapView use it.
 */
public interface IMapView {
	View asView();

	void onPause();

	void onResume();

	int get_Width();

	int get_Height();

	PointF mapMousePoints(float x, float y);

	boolean superonKeyDown(int keyCode, KeyEvent event);

	boolean superonKeyUp(int keyCode, KeyEvent event);

	void onPaintCallback(int a, int b, int c, int d, int e, int f);

	boolean OpenGL_CreateBuffers();

	boolean BeginPaint();

	void EndPaint(int width, int height);

	boolean OpenGL_DeleteBuffers();
}
