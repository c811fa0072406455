package com.cyvotor.igo.javaclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView whose surface is a picture of the screen, as the device's display would be
 * (Robolectric's own holder has no surface to draw on). The OS's part is to create the surface
 * and tell of its size: {@link #show(SurfaceView)}.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewOnScreen extends ShadowSurfaceView {

	private final Screen mScreen = new Screen();

	/** The holder over a bitmap: what is posted to the surface is what the screen shows. */
	public static class Screen extends FakeSurfaceHolder {
		private final Surface mSurface = new Surface() {
			@Override
			public boolean isValid() {
				return bitmap != null;
			}
		};
		public volatile Bitmap bitmap;

		@Override
		public Surface getSurface() {
			return mSurface;
		}

		@Override
		public Canvas lockCanvas() {
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return mScreen;
	}

	/** The OS creates the view's surface at the view's size and tells the view of it. */
	public static Screen show(SurfaceView view) {
		Screen screen = ((ShadowSurfaceViewOnScreen) Shadow.extract(view)).mScreen;
		screen.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
			callback.surfaceCreated(screen);
		}
		screen.emitSurfaceChanged(PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
		return screen;
	}
}
