/*
 * Shared helper behind a map view: it tracks native surfaces per display id and turns Android
 * touch and key events into ServerRunner calls. The owning view implements IMapView, is cast to
 * View, and forwards its surface, touch, key and focus callbacks here. surfaceChanged for a
 * display id needs a prior surfaceCreated for that id. It also makes that display active and
 * raises the flag that CheckForSurfaceChange reads once. Key events go first to an optional
 * KeyHandler, then to the owner's default handling or, as IGO key codes or unicode characters, to
 * ServerRunner.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;

public class CommonMapView {
	private static final String logname = "CommonMapView";
	/**
	 * The same owner object is held twice, as IMapView for callbacks and as View for focus, id and
	 * context.
	 */
	private final IMapView mIOwner;
	private final View mVOwner;
	
	//Faked igo keycodes
	public static final int IGO_KEYCODE_BACKSPACE = 8;
	public static final int IGO_KEYCODE_ENTER = 13;
	public static final int IGO_KEYCODE_PREVSCREEN = 4;
	public final static int IGO_KEYCODE_MENU = 200;
	public static final int IGO_KEYCODE_LEFT = 37;
	public static final int IGO_KEYCODE_RIGHT = 39;
	public static final int IGO_KEYCODE_UP = 38;
	public static final int IGO_KEYCODE_DOWN = 40;
	//
	public static final int IGO_KEYCODE_UNICODE = 0x10000;
	
	private KeyHandler mKeyHandler;
	public void setKeyHandler(KeyHandler keyHandler) { mKeyHandler = keyHandler; }
	public KeyHandler getKeyHandler() { return mKeyHandler; }

	/**
	 * Set when a surface changes and cleared when the active display's surface is destroyed. It is
	 * volatile so other threads see updates.
	 */
	volatile boolean paintTaskActive = false;
	
	CommonMapView(IMapView owner)
	{
		mIOwner = owner;
		mVOwner = (View) mIOwner;
		//Mark the mapview with a fixed id
		mVOwner.setId(1234);
		mSurfaces = new SparseArray<NativeSurfaceData>();
	}
	
	private boolean altPressed = false;
	private boolean shiftPressed = false;
	/**
	 * Loaded once; charToSend uses it to look up characters while alt or shift is held.
	 */
	private KeyCharacterMap km = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
	
	/**
	 * Display 0 is also what the single-argument onTouchEvent reports touches for.
	 */
	private int mActiveDisplayId = 0; 
	
	int getActiveDisplayId()
	{
		return mActiveDisplayId;
	}
	void setActiveDisplayId(int displayId)
	{
		mActiveDisplayId = displayId;
	}
	
	/**
	 * SparseArray.get returns null when no surface was created for this id.
	 */
	NativeSurfaceData getSurfaceData(int displayId)
	{
		return mSurfaces.get(displayId);
	}
	
	NativeSurfaceData getActiveSurfaceData()
	{
		return mSurfaces.get(mActiveDisplayId);
	}
	
	/** Surface of one display together with its current size. */
	public class NativeSurfaceData
	{
		NativeSurfaceData(int width, int height, Surface surface)
		{
			mWidth = width;
			mHeight = height;
			mSurface = surface;
		}
		NativeSurfaceData(Surface surface)
		{
			this(0,0,surface);
		}

		public void setSize(int width, int height)
		{
			mWidth = width;
			mHeight = height;
		}

		public int mWidth;
		public int mHeight;
		public Surface mSurface;
	}

	/**
	 * Keyed by display id. Entries are added by surfaceCreated and removed by surfaceDestroyed.
	 */
	private SparseArray<NativeSurfaceData> mSurfaces = null;
	
	/**
	 * Set by surfaceChanged and read-and-cleared by CheckForSurfaceChange.
	 */
	private boolean mSurfaceReinitNeeded = false;
	
	/**
	 * The default handler answers preventDefault false and eventHandled true, so normal key
	 * processing continues and still reports the key as handled.
	 */
	public static class KeyHandler
	{
		public static class Result
		{
			public Result(boolean p, boolean e) { preventDefault = p; eventHandled = e; }
			public final boolean preventDefault;
			public final boolean eventHandled;
		}
		
		private static final Result resultPrototype = new Result(false, true);
		
		public Result handleKeyDown(int keyCode, KeyEvent event) {
			return resultPrototype;
		}
		public Result handleKeyUp(int keyCode, KeyEvent event) {
			return resultPrototype;
		}
	}
	
	/**
	 * Registers the owner with Application before taking focus, so keyboard events start arriving
	 * once the view is known.
	 */
	void init()
	{
		DebugLogger.D3(logname, "init()");
		
		Application.setMapView(mIOwner);
		requestFocus();
	}
	
	/** Make sure the view gets focused and receives keyboard events. */
	public void requestFocus() {
		mVOwner.setFocusable(true);
		mVOwner.setFocusableInTouchMode(true);
		mVOwner.requestFocus();
	}
	
	/**
	 * Reports each run of surface changes once. Two surfaceChanged calls followed by two checks
	 * give true, then false.
	 */
	public boolean CheckForSurfaceChange()
	{
	  boolean ret = mSurfaceReinitNeeded;
	  mSurfaceReinitNeeded = false;
	  return ret;
	}
	
	public void surfaceCreated(Surface surface, int displayId)
	{
		DebugLogger.D3(logname, String.format("surfaceCreated() id = " + displayId));
		mSurfaces.put(displayId, new NativeSurfaceData(surface));
	}

//	Called when the window format, width, or height changes.
	public void surfaceChanged(int displayId, int pixelFormat, int width, int height)
	{
	    DebugLogger.D3(logname, String.format("SurfaceChanged. id = " 
	     + displayId + " width = " + width + " height = " + height +
	     " format = " + pixelFormat
	  ));
	    // Updates the entry stored by surfaceCreated, so that call must come first for this id.
	    mSurfaces.get(displayId).setSize(width, height);
	    setActiveDisplayId(displayId);
		mSurfaceReinitNeeded = true;
	    paintTaskActive = true;
	    
	    Application.anApplication.surfaceSizeChanged(displayId, width, height);
	}

	public void surfaceDestroyed(int displayId)
	{
		DebugLogger.D3(logname, String.format("surfaceDestroyed() id = " + displayId));
		// Painting stops only when the destroyed display is the active one. Destroying any other
		// display leaves painting running.
		if(mActiveDisplayId == displayId)
		{
			paintTaskActive = false;
		}
		// Application is told before the entry is deleted.
		Application.anApplication.surfaceDestroyed(displayId);
		mSurfaces.delete(displayId);
	}
	
	synchronized void onDetachedFromWindow() {
		DebugLogger.D5(logname, "onDetachedFromWindow");
	}
	
	boolean onTouchEvent(MotionEvent event)
	{
		return onTouchEvent(0, event);
	}
	
	public boolean onTouchEvent(int displayId, MotionEvent event)
	{
		DebugLogger.D5(logname, "onTouchEvent " + event + " displayId: "+displayId);
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			// For down and up events this index names the single pointer that changed; for the
			// primary pointer it is 0.
			int index= event.getActionIndex();
			// Primary and secondary pointer transitions collapse into one down or up action per
			// pointer id.
			ServerRunner.TouchAction a= event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
					event.getActionMasked() == MotionEvent.ACTION_DOWN ?
					ServerRunner.TouchAction.ACTION_DOWN : ServerRunner.TouchAction.ACTION_UP;
			// Screen coordinates are mapped by the owner and then truncated to int.
			PointF p = mIOwner.mapMousePoints(event.getX(index),
					event.getY(index));
			ServerRunner.SendTouch(displayId, event.getPointerId(index), a,
					(int)p.x, (int)p.y, event.getEventTime());
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// A move event carries every active pointer, so each one is reported.
			for (int index= 0; index < event.getPointerCount(); index++) {
				PointF p = mIOwner.mapMousePoints(event.getX(index),
						event.getY(index));
				ServerRunner.SendTouch(displayId, event.getPointerId(index),
					ServerRunner.TouchAction.ACTION_MOVE,
					(int)p.x, (int)p.y, event.getEventTime());
			}
			long now= SystemClock.elapsedRealtime();
			// Throttles drags to one per Config.dragprocesstime. Example: 50 ms, last drag at
			// 1000, now 1020, so sleep 30 ms on the calling thread. Waits of 1000 ms or more are
			// skipped, as are negative waits such as on the first move, when last_drag is 0.
			long dragWait= Config.dragprocesstime + last_drag - now;
			if (dragWait > 0 && dragWait < 1000)
				try { Thread.sleep(dragWait); } catch (InterruptedException e) {}
			last_drag = now;
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			for (int index= 0; index < event.getPointerCount(); index++) {
				PointF p = mIOwner.mapMousePoints(event.getX(index),
						event.getY(index));
				ServerRunner.SendTouch(displayId, event.getPointerId(index), 
					ServerRunner.TouchAction.ACTION_CANCEL, 
					(int)p.x, (int)p.y, event.getEventTime());
			}
			break;
		}
		// Every touch event is reported as consumed, including action types not handled above.
		return true;
	}

	boolean onKeyUp(int keyCode, KeyEvent event)
	{
		DebugLogger.D4(logname, "onKeyUp: "+keyCode + "," + event);
		return onKeyEvent(keyCode, event, ServerRunner.KeyState.UP);
	}
	
	boolean onKeyDown(int keyCode, KeyEvent event)
	{
		DebugLogger.D4(logname, "onKeyDown: "+keyCode + "," + event);
		return onKeyEvent(keyCode, event, ServerRunner.KeyState.DOWN);
	}
	private boolean keyToOwner(int keyCode, KeyEvent event, ServerRunner.KeyState state) {
		return (state == ServerRunner.KeyState.DOWN ? mIOwner.superonKeyDown(keyCode, event) :
			mIOwner.superonKeyUp(keyCode, event));
	}
	boolean onKeyEvent(int keyCode, KeyEvent event, ServerRunner.KeyState state) {
		// Starts true and may take the handler's eventHandled. It becomes the return value for
		// every key this method sends to ServerRunner.
		boolean origimpl = true;
		if (mKeyHandler != null) {
			KeyHandler.Result res =
				state == ServerRunner.KeyState.DOWN ? mKeyHandler.handleKeyDown(keyCode, event)
					: mKeyHandler.handleKeyUp(keyCode, event);
			origimpl = res.eventHandled;
			// preventDefault ends processing here, and the key reaches neither the owner nor
			// ServerRunner.
			if (res.preventDefault)
				return origimpl;
		}
		// When Config.ignore_spoofed_keys is set, keys without FLAG_FROM_SYSTEM go only to the
		// owner. The result is true only if both the owner and the handler report the key handled.
		if ( (event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) == 0 &&
				Config.ignore_spoofed_keys) {
			return keyToOwner(keyCode, event, state) && origimpl;
		}
		//TODO: Head, homekey? enterkey?
		switch (keyCode) {
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			// Modifier keys only update the alt and shift state used by charToSend; they are not
			// sent to ServerRunner.
			handleMetaKeys(keyCode, state);
			return state == ServerRunner.KeyState.DOWN ? mIOwner.superonKeyDown(keyCode, event) :
				mIOwner.superonKeyUp(keyCode, event);
		//Return
		case KeyEvent.KEYCODE_ENTER:
			ServerRunner.Key(IGO_KEYCODE_ENTER, state);
			return origimpl;
		//Escape
		case KeyEvent.KEYCODE_BACK:
			ServerRunner.Key(IGO_KEYCODE_PREVSCREEN, state);
			return origimpl;
		case KeyEvent.KEYCODE_MENU:
			ServerRunner.Key(IGO_KEYCODE_MENU, state);
			return origimpl;
		//Backspace
		case KeyEvent.KEYCODE_DEL:
			ServerRunner.Key(IGO_KEYCODE_BACKSPACE, state);
			return origimpl;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			ServerRunner.Key(IGO_KEYCODE_LEFT, state);
			return origimpl;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			ServerRunner.Key(IGO_KEYCODE_RIGHT, state);
			return origimpl;
		case KeyEvent.KEYCODE_DPAD_UP:
			ServerRunner.Key(IGO_KEYCODE_UP, state);
			return origimpl;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			ServerRunner.Key(IGO_KEYCODE_DOWN, state);
			return origimpl;			
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// With the audio focus muting device, volume keys are left to Android
			if (Config.getInt("sound", "android_muting_device", Config.def_android_muting_device) == Config.ANDROID_MUTING_DEVICE_AUDIOFOCUS) {
				DebugLogger.D3(logname, "Let android handle to volume keys.");
				// Returning false leaves the volume key to Android's own handling.
				return false;
			}
			DebugLogger.D3(logname, "Handling volume keys from igo.");
			handleVolumeKeys(keyCode, state);
			return origimpl;
		default:
			// Other system keys fall back to the owner's default handling.
			if (event.isSystem()) {
				return state == ServerRunner.KeyState.DOWN ? mIOwner.superonKeyDown(keyCode, event) :
					mIOwner.superonKeyUp(keyCode, event);
			}
			//Send the same keyevent many times if the event has a repeat
			int i = 0;
			// Sends at least once. An ACTION_MULTIPLE event with a repeat count of 3 sends 3 times;
			// the repeat count of a held key's down event numbers the repeat, so it sends once.
			do
			{
				//No unicode chars for special keys...
				int ucode= charToSend(keyCode, event);
				// A character is marked by ORing in IGO_KEYCODE_UNICODE; for example, 'a' (97)
				// becomes 0x10061. Keys without a character send the raw Android key code.
				if (ucode != 0)
					ServerRunner.Key(ucode | IGO_KEYCODE_UNICODE, state);
				else
					ServerRunner.Key(keyCode, state);
				++i;
			} while (event.getAction() == KeyEvent.ACTION_MULTIPLE && i < event.getRepeatCount());
		}
		return origimpl;
	}
	
	/**
	 * Any key-up clears both modifiers, so releasing shift also ends a held alt.
	 */
	private void handleMetaKeys(int keyCode, ServerRunner.KeyState state) {
		if (state == ServerRunner.KeyState.DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
				altPressed = true;
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				shiftPressed = true;
				break;
			}
		} else if (state == ServerRunner.KeyState.UP) {
			altPressed = false;
			shiftPressed = false;
		}
	}
	
	/**
	 * Alt takes precedence over shift. With neither held, the event's own unicode character is
	 * used, and 0 means the key has none.
	 */
	private int charToSend(int kc, KeyEvent event) {
		return altPressed ? km.get(kc, KeyEvent.META_ALT_ON) :
			shiftPressed ? km.get(kc, KeyEvent.META_SHIFT_ON) :
				event.getUnicodeChar();
	}
	
	private void handleVolumeKeys(int keyCode, ServerRunner.KeyState state) {
		// Only key-down adjusts the volume, so one press changes it by one step.
		if (state != ServerRunner.KeyState.DOWN) return;
		int dir= AudioManager.ADJUST_SAME;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: dir= AudioManager.ADJUST_RAISE; break;
		case KeyEvent.KEYCODE_VOLUME_DOWN: dir= AudioManager.ADJUST_LOWER; break;
		}
		adjustVolume(dir);
	}
	
	/**
	 * Adjusts the stream the application plays sound on, showing the volume UI and playing
	 * feedback.
	 */
	private void adjustVolume(int direction) {
		AudioManager am= (AudioManager)
			mVOwner.getContext().getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(Application.getSoundStream(), direction,
			AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}
	
	/**
	 * elapsedRealtime in milliseconds of the previous move event, used by the drag throttle.
	 */
	private long last_drag = 0;

	private Runnable mOnFindFocusCallback = null;
	private final Object mOnFindFocusCallbackLock= new Object();
	
	/**
	 * Runs the callback under the lock, so setOnFindFocusCallback cannot swap it mid-call. With no
	 * callback set it does nothing.
	 */
	public void findFocus() {
		synchronized (mOnFindFocusCallbackLock) {
			if (mOnFindFocusCallback != null)
				mOnFindFocusCallback.run();
		}
	}
	public void setOnFindFocusCallback(Runnable callback) {
		synchronized (mOnFindFocusCallbackLock) {
			mOnFindFocusCallback= callback;
		}
	}
}
