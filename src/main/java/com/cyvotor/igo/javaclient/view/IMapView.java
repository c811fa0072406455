/*
 * Contract a map view implements so CommonMapView can delegate to it: map touch coordinates, fall
 * back to the view's own key handling, paint through the begin, end and callback hooks, and expose
 * its View and CommonMapView.
 */
package com.cyvotor.igo.javaclient.view;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

public interface IMapView {
	PointF mapMousePoints(float x, float y);
	void onPause();
	void onResume();
	/**
	 * Returns whether the view's default handling consumed the key; CommonMapView passes this
	 * value back to Android.
	 */
	boolean superonKeyUp(int keyCode, KeyEvent event);
	boolean superonKeyDown(int keyCode, KeyEvent event);
	void onPaintCallback(int paintedFrameIndex, int x, int y, int paintWidth,
			int paintHeight, int format);
	boolean BeginPaint();
	void EndPaint();
	CommonMapView getCommonInterface();
	View asView();
	int get_Width();
	int get_Height();
}
