/*
 * A SurfaceView shows a map frame that is painted into the shared int pixel array
 * Application.bufferB_ARGB8888, and it hands surface, touch, key and focus events to a
 * CommonMapView. BeginPaint grows that array to the surface size and passes it to NNG.
 * onPaintCallback records the frame size and redraws: fullRedraw locks the canvas and doDraw
 * copies the array onto it. When the frame and view aspect ratios disagree, as during a rotation,
 * doDraw rotates the canvas or paints black for a while. doDraw also saves canvas matrices that
 * mapMousePoints later uses to convert touch coordinates.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;

public class MapView extends SurfaceView implements SurfaceHolder.Callback, IMapView {
    private final static String logname = "MapView";
	private CommonMapView mCommon;

	/**
	 * While renderBlack is set, Config.upside_down_bug is on and the frame and view disagree, so
	 * black is painted instead of the buffer. renderBlack_started_at holds the elapsedRealtime at
	 * which that began.
	 */
	private boolean renderBlack = false;
	private long renderBlack_started_at;
	private boolean renderBlack_had_timed_out = false;

	/**
	 * This is the display rotation from the last frame whose aspect matched the view. It is -1
	 * until such a frame is drawn, and it is used to detect reversed transitions on four-way
	 * devices.
	 */
	private int lastOrientation = -1;
	private volatile boolean onDrawDetectedRotation = false;

	/**
	 * doDraw sets both matrices: matrix888 to the canvas matrix before any change, and
	 * mMouseMatrix to the inverse of the final canvas matrix.
	 */
	volatile Matrix matrix888 = new Matrix();
	volatile Matrix mMouseMatrix = new Matrix();

	/**
	 * These are set by surfaceChanged and stay 0 before it runs, so BeginPaint allocates nothing
	 * until the surface size is known.
	 */
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;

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
	public CommonMapView getCommonInterface() {
		return mCommon;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCommon.surfaceCreated(holder.getSurface(), 0);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;

		mCommon.surfaceChanged(0, format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCommon.surfaceDestroyed(0);
	}

	@Override
	public boolean BeginPaint()
	{
		SurfaceHolder holder = getHolder();

		if (mCommon.paintTaskActive && holder.getSurface() != null && holder.getSurface().isValid()) {
			// Always return TRUE; the buffer is grown to the surface size when needed
			int widthXheight = mSurfaceWidth * mSurfaceHeight;
			// The array only grows. For example, 800x480 needs 384000 ints; a later 480x800
			// surface needs the same count, so no reallocation happens, and a smaller surface
			// keeps the larger array.
			if (widthXheight > 0 && (Application.bufferB_ARGB8888 == null || widthXheight > Application.bufferB_ARGB8888.length)) {
				DebugLogger.D5(logname, "Reallocating buffer");
				Application.bufferB_ARGB8888 = new int[widthXheight];
				NNG.setBuffer888(Application.bufferB_ARGB8888);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every constructor calls this. The holder callback is registered before mCommon.init runs.
	 */
	private synchronized void init() {
		DebugLogger.D3(logname, "init()");

		mCommon = new CommonMapView(this);

		getHolder().addCallback(this);
		mCommon.init();

	}

	/**
	 * These hold the size of the last frame given to onPaintCallback. The value 1x1 means no frame
	 * has arrived yet, and doDraw skips drawing in that case.
	 */
	volatile private int width565 = 1;
	volatile private int height565 = 1;

	// paint callback method
	@Override
	public void onPaintCallback(int w, int h,
		int x1, int y1, int x2, int y2)
	{
		// The dirty rectangle x1..y2 is ignored and the whole frame is redrawn.
		width565  = w;
		height565 = h;

		if (onDrawDetectedRotation) {
			onDrawDetectedRotation = false; // reset for next round
		}

		fullRedraw();
	}

	/**
	 * These OpenGL entry points only log and report failure, because this view draws through a
	 * Canvas.
	 */
	public boolean OpenGL_CreateBuffers()
	{
		DebugLogger.D2(logname, "OpenGL_CreateBuffers: should not be called");
		return false;
	}

	public boolean OpenGL_PrepareBuffers()
	{
		DebugLogger.D2(logname, "OpenGL_PrepareBuffers: should not be called");
		return false;
	}

	public void OpenGL_SwapBuffers(int backend_device, int drawingmode)
	{
		DebugLogger.D2(logname, "OpenGL_SwapBuffers: should not be called");
	}

	public boolean OpenGL_DeleteBuffers()
	{
		DebugLogger.D2(logname, "OpenGL_DeleteBuffers: should not be called");
		return false;
	}

    /**
     * doDraw counts frames here and logs a rate whenever Config.log_fps milliseconds have passed
     * since log_fps_tick_logged.
     */
    public long log_fps_counter = 0;
    public long log_fps_counter_logged = 0;
    public long log_fps_tick_start = 0;
    public long log_fps_tick = 0;
    public long log_fps_tick_logged = SystemClock.elapsedRealtime();


    private void fullRedraw()
	{
        if (! mCommon.paintTaskActive) return;

		boolean is_shown = isShown();

		if (! is_shown) return;

		if (NNG.javaPainting) {
    		DebugLogger.D3(logname, "Skipping fullRedraw because we are already doing a fullRedraw");
			return;
		}
		// This flag stops a nested redraw. The finally block clears it even when lockCanvas
		// returns null or doDraw throws.
		NNG.javaPainting = true;

		final SurfaceHolder holder = getHolder();
		Canvas c = null;
		try {
			c = holder.lockCanvas();
			if (c == null) {
	    		DebugLogger.D2(logname, "Returned Canvas object null!!!!!");
				return;
			}
			synchronized (holder) {
				doDraw(c);
			}
		}
        finally {
            if (c != null) {
                // A canvas is unlocked and posted only when lockCanvas actually returned one.
                holder.unlockCanvasAndPost(c);
            }
			NNG.javaPainting = false;
		}
	}

	protected void doDraw(Canvas canvas) {
		if (width565 == 1 && height565 == 1) {
			DebugLogger.D5(logname, "doDraw: w == h == 1, skip");
			return;
		}

		if (Config.log_fps > 0) {
			final long new_log_fps_tick = SystemClock.elapsedRealtime();
			log_fps_counter++;

			// For example, with log_fps at 2000 and 50 frames counted over 2000 ms, the rate is
			// 50*1000/2000 = 25 FPS.
			if ((new_log_fps_tick - log_fps_tick_logged) >= Config.log_fps)
			{
	       		DebugLogger.D5(logname, String.format("log_fps: Java   FPS =%5g", ((double)(log_fps_counter - log_fps_counter_logged)*1000)/((double)(new_log_fps_tick - log_fps_tick_logged))));
				log_fps_counter_logged = log_fps_counter;
				log_fps_tick_logged = new_log_fps_tick;
			}
		}

		matrix888 = canvas.getMatrix();

		try {
			float [] src = { 0.0f, 0.0f };
			matrix888.mapPoints(src);

			boolean bitblit = true;

			// rescue 0,0
			int offx = (int)(src[0] + 0.5);
			// The origin as mapped by the canvas matrix, rounded, becomes the bitmap's draw
			// offset. For example, (0, 48.6) gives (0, 49). The NONE case and the default case
			// reset it to (0, 0).
			int offy = (int)(src[1] + 0.5);

			switch (Config.canvas_matrix_hack) {
			default:
			case Config.CANVAS_MATRIX_HACK_NONE:
				offx = 0;
				offy = 0;
				break;
			case Config.CANVAS_MATRIX_HACK_NULL:
				canvas.setMatrix(null);
				break;
			case Config.CANVAS_MATRIX_HACK_IDENTITY:
				canvas.setMatrix(new Matrix());
				break;
			case Config.CANVAS_MATRIX_HACK_INVERT:
			case Config.CANVAS_MATRIX_HACK_INVERT_NEGOFFSET:
			case Config.CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET: {
				// If inversion fails, the canvas matrix is left unchanged. Otherwise NEGOFFSET
				// negates the inverse's translation entries mx[2] and mx[5], and ZEROOFFSET drops
				// them.
				Matrix m = new Matrix();
				// final transformation will be
				// BitmapMatrixInvert() x matrix888
				if (matrix888.invert(m)) {
					float [] mx = new float [9];
					m.getValues(mx);
					switch (Config.canvas_matrix_hack) {
					case Config.CANVAS_MATRIX_HACK_INVERT_NEGOFFSET:
						mx[2] = -mx[2];
						mx[5] = -mx[5];
						break;
					case Config.CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET:
						mx[2] = 0.0f;
						mx[5] = 0.0f;
						break;
					}
					m.setValues(mx);
					canvas.setMatrix(m);
				} else {
					DebugLogger.D2(logname, "onDraw: invert failed");
				}
				break; }
			}

		    final int width = getWidth();
	    	final int height = getHeight();

			int transX = 0, transY = 0, pivotX = 0, pivotY = 0, angle = 0;

			synchronized(this) {
				// A mismatch between the frame aspect and the view aspect means the display has
				// turned before a frame of the new shape arrived.
				boolean landscape_app = (width565 > height565);
				boolean landscape_view = (width > height);
				int rotation = ((WindowManager)Application.getIgoActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

				// Canvas operations compose in order. For an 800x480 frame on a 480x800 view with
				// angle 90, pixel (x, y) is shifted to (x-800, y-480), rotated to (480-y, x-800),
				// then shifted by (0, 800) to land at (480-y, x). The frame therefore fills the
				// view.
				if (!(landscape_view) && landscape_app) { // from landscape to portrait
					// When the last matched rotation and the current rotation show the device
					// turned the other way, the frame is rotated by -90 instead.
					if (Config.fourway_orientable_device &&
						((lastOrientation == android.view.Surface.ROTATION_270 && android.view.Surface.ROTATION_0 == rotation) ||
						 (lastOrientation == android.view.Surface.ROTATION_90  && android.view.Surface.ROTATION_180 == rotation)))
					{
					    DebugLogger.D5(logname, "landscape -> portrait transition: reversed");
						transX = 0;
						transY = -height565;
						pivotX = width;
						pivotY = height;
						angle = -90;
					} else {
					    DebugLogger.D5(logname, "landscape -> portrait transition");
						transX = -width565;
						transY = -height565;
						pivotX = 0; // don't care
						pivotY = height;
						angle = 90;
					}
					DebugLogger.D5(logname, "angle=" + angle + " w=" + width + " h=" + height);
				} else if (landscape_view && !(landscape_app)) { // from portrait to landscape
					if (Config.fourway_orientable_device &&
						((lastOrientation == android.view.Surface.ROTATION_0   && android.view.Surface.ROTATION_270 == rotation) ||
						 (lastOrientation == android.view.Surface.ROTATION_180 && android.view.Surface.ROTATION_90 == rotation)))
					{
					    DebugLogger.D5(logname, "portrait -> landscape transition: reversed");
						transX = -width565;
						transY = -height565;
						pivotX = 0; // don't care
						pivotY = height;
						angle = 90;
					} else {
					    DebugLogger.D5(logname, "portrait -> landscape transition");
						transX = 0;
						transY = -height565;
						pivotX = width;
						pivotY = height;
						angle = -90;
					}
					DebugLogger.D5(logname, "angle=" + angle + " w=" + width + " h=" + height);
				} else {
					// remember the orientation only while the app and view aspect ratios agree
					lastOrientation = rotation;
				}

				if (angle != 0) {
					onDrawDetectedRotation = true;

					// On the first mismatched frame a black period starts. Later mismatched frames
					// stay black until orientationchange_timeout passes. After that the buffer is
					// drawn again, unrotated, because bitblit stays true and no rotation is
					// applied.
					if (Config.upside_down_bug) {
						final long now = SystemClock.elapsedRealtime();

						if (!renderBlack) {
							DebugLogger.D5(logname, "onDraw: renderBlack BEGIN");
							renderBlack = true;
							renderBlack_started_at = now;
							renderBlack_had_timed_out = false;
							bitblit = false;
						} else if (now > renderBlack_started_at + Config.orientationchange_timeout) {
							DebugLogger.D5(logname, "onDraw: renderBlack TIMEOUT");
							if (!renderBlack_had_timed_out) {
								renderBlack_had_timed_out = true;
							}
						} else {
							DebugLogger.D5(logname, "onDraw: renderBlack BLACK");
							bitblit = false;
						}
					} else {
						canvas.translate(pivotX, pivotY);
						canvas.rotate(angle, 0, 0);
						canvas.translate(transX, transY);
					}
				} else {
					// Once the aspects agree again, the black period ends and the canvas is
					// cleared with color 0 before the buffer is drawn.
					if (renderBlack) {
						DebugLogger.D5(logname, "onDraw: renderBlack END");
						renderBlack = false;
						renderBlack_had_timed_out = false;
						canvas.drawColor(0);
					}
				}

				if (Config.mouse_matrix_hack == Config.MOUSE_MATRIX_HACK_INVERT) {
					canvas.getMatrix().invert(mMouseMatrix);
				}
				if (bitblit && Application.bufferB_ARGB8888 != null) {
					final int [] bufferB = Application.bufferB_ARGB8888;

					// The pixels are read with a row stride of width565, drawn at (offx, offy),
					// and drawn without alpha.
					canvas.drawBitmap(bufferB, 0, width565, offx, offy, width565, height565, false, null);
				} else {
					canvas.drawColor(Color.BLACK);
				}
		    }
    	} catch (Exception e) {
    		// An exception stays inside this frame, and fullRedraw's finally still clears
    		// NNG.javaPainting.
    		DebugLogger.D1(logname, "onDraw: unexpected exception: ", e);
    		DebugLogger.D5(logname, "onDraw: was:  matrix888 = " + matrix888);
		}
    }

	@Override
	public synchronized void onPause() {
		DebugLogger.D5(logname, "onPause");
		// A GONE view makes isShown false, so fullRedraw returns early until onResume.
		setVisibility(View.GONE);
	}

	@Override
	public synchronized void onResume() {
		DebugLogger.D5(logname, "onResume");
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
	 * mCommon can call this to reach the default View key handling without looping back through
	 * the overridden onKeyUp.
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
		// The origin is mapped along with the point, and the difference is returned, so the
		// translation cancels. When mouse_matrix_hack is not invert, (x, y) comes back unchanged.
		final float [] coords = new float []{0.0f, 0.0f, x, y};
		if (Config.mouse_matrix_hack == Config.MOUSE_MATRIX_HACK_INVERT) {
			mMouseMatrix.mapPoints(coords);
			matrix888.mapPoints(coords);
		}
		return new PointF(coords[2] - coords[0], coords[3] - coords[1]);
	}

	/**
	 * Nothing is needed here, because fullRedraw posts the canvas itself.
	 */
	@Override
	public void EndPaint() {
	}

	@Override
	public View asView() {
		return this;
	}

    @Override
    public int get_Width()
    {
        return getWidth();
    }

    @Override
    public int get_Height()
    {
        return getHeight();
    }

    @Override
    public View findFocus() {
        // mCommon is told about the query first, then the normal focus result is returned.
        mCommon.findFocus();

        return super.findFocus();
    }

}
