package com.cyvotor.igo.javaclient.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.ShadowSurfaceViewOnScreen;
import com.cyvotor.igo.javaclient.view.CommonMapView;
import com.cyvotor.igo.javaclient.view.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The engine's frames on the map view, and touches and keys from it to the engine. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	private MapView mMap;
	private ShadowSurfaceViewOnScreen.Screen mScreen;

	@After
	public void tearDown() throws Exception {
		Starter.stopEngine();
	}

	/**
	 * Waits until the activity's content holds exactly one child with a nonzero width, so the map
	 * view has been laid out before it is cast and its size is read.
	 */
	private void showMap() throws Exception {
		MainActivity activity = Starter.startBehindTheLicence().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(Starter.runUntil(() -> content.getChildCount() == 1 && content.getChildAt(0).getWidth() > 0, 10000));
		mMap = (MapView) content.getChildAt(0);
		mScreen = ShadowSurfaceViewOnScreen.show(mMap);
	}

	private boolean shows(int x, int y, int colour) throws Exception {
		return Starter.runUntil(() -> mScreen.bitmap.getPixel(x, y) == colour, 10000);
	}

	@Test
	public void surfaceSizeReachesTheEngineAndItsFrameShows() throws Exception {
		showMap();
		int w = mMap.getWidth();
		int h = mMap.getHeight();
		assertNotNull(Engine.await("android.surface_size_changed(0, " + w + ", " + h + ")", 10000));
		assertEquals(Arrays.asList(w, h, true), Engine.callFunctor("android.getSurfaceSize"));
		assertTrue(shows(w / 2, h / 2, Engine.FRAME_COLOUR));
	}

	@Test
	public void touchesAndKeysReachTheEngineAndTheFrameMarksTheTouch() throws Exception {
		showMap();
		mMap.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 40, 60, 0));
		// The third argument 0 equals ACTION_DOWN, followed by x 40, y 60 and the event time 1000.
		assertNotNull(Engine.await("NNG.touch(0, 0, 0, 40, 60, 1000)", 10000));
		assertTrue(shows(40, 60, Engine.TOUCH_COLOUR));
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 45;
		coords[0].y = 65;
		coords[1].x = 100;
		coords[1].y = 120;
		// A two-pointer move with x and y precision 1; the second pointer has id 1 and sits at
		// 100,120.
		mMap.dispatchTouchEvent(MotionEvent.obtain(1000, 1010, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		mMap.dispatchTouchEvent(MotionEvent.obtain(1000, 1020, MotionEvent.ACTION_CANCEL, 45, 65, 0));
		// The second pointer is expected with its own id 1, action 2 (ACTION_MOVE) and its own
		// coordinates. The cancel then arrives as action 3 at 45,65.
		assertNotNull(Engine.await("NNG.touch(0, 1, 2, 100, 120, 1010)", 10000));
		assertNotNull(Engine.await("NNG.touch(0, 0, 3, 45, 65, 1020)", 10000));

		KeyEvent left = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM);
		mMap.dispatchKeyEvent(left);
		mMap.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
		assertNotNull(Engine.await("NNG.key(" + CommonMapView.IGO_KEYCODE_LEFT + ", true)", 10000));
		// A dpad press arrives as IGO_KEYCODE_LEFT, and a letter arrives as its character ORed
		// with IGO_KEYCODE_UNICODE.
		assertNotNull(Engine.await("NNG.key(" + ('a' | CommonMapView.IGO_KEYCODE_UNICODE) + ", true)", 10000));

		// a held key: its third repeat is sent once
		mMap.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 3, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
		mMap.dispatchKeyEvent(left);
		// The second left press is dispatched after the repeat, so waiting for its second entry
		// gives the repeat time to be handled. Only then are the 'a' entries counted: one for the
		// first press and one for the repeat.
		assertTrue(Starter.runUntil(() -> Collections.frequency(Engine.journal(), "NNG.key(" + CommonMapView.IGO_KEYCODE_LEFT + ", true)") == 2, 10000));
		assertEquals(2, Collections.frequency(Engine.journal(), "NNG.key(" + ('a' | CommonMapView.IGO_KEYCODE_UNICODE) + ", true)"));
	}
}
