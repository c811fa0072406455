package com.cyvotor.igo.javaclient;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.receiver.ShutdownReceiver;
import com.cyvotor.igo.javaclient.view.IMapView;

/**
 * Tells the engine when the activity comes to the foreground and leaves it, once the engine is
 * loaded, and keeps the phone state and the engine's shutdown block.
 */
public enum ResumeHandler {
	INSTANCE;

	private static final String logname = "ResumeHandler";

	public static final String PHONE_IDLE = TelephonyManager.EXTRA_STATE_IDLE;
	public static final String PHONE_RINGING = TelephonyManager.EXTRA_STATE_RINGING;
	public static final String PHONE_OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;

	private IgoActivity mActivity;
	private boolean mResumed = false;
	private boolean mNativeLoaded = false;
	private Boolean mEngineResumed = null;
	private final ShutdownReceiver mShutdownReceiver = new ShutdownReceiver();

	public synchronized void start(IgoActivity activity) {
		mActivity = activity;
	}

	public synchronized void stop() {
		mActivity = null;
		mResumed = false;
	}

	public synchronized void resumeCalled() {
		setResumed(true);
	}

	public synchronized void pauseCalled() {
		setResumed(false);
	}

	/** The map view pauses and resumes with the activity; the engine hears it once loaded. */
	private void setResumed(boolean resumed) {
		mResumed = resumed;
		IMapView mapView = Application.getMapView();
		if (mapView != null) {
			if (resumed) {
				mapView.onResume();
			} else {
				mapView.onPause();
			}
		}
		deliver();
	}

	public synchronized boolean isResumed() {
		return mResumed;
	}

	/** The engine library is loaded: the foreground state may now reach it. */
	public synchronized void nativeLoaded() {
		mNativeLoaded = true;
		deliver();
	}

	/** Hands the foreground state to the engine again after delayMs. */
	public void retest(int delayMs) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (ResumeHandler.this) {
					if (mActivity != null) {
						mEngineResumed = null;
						deliver();
					}
				}
			}
		}, delayMs);
	}

	/** PHONE_IDLE, PHONE_RINGING, PHONE_OFFHOOK or "null". */
	public synchronized void setPhoneState(final String state) {
		DebugLogger.D4(logname, "phone state: " + state);
		if (mNativeLoaded) {
			ServerRunner.runOnHandlerThread(new Runnable() {
				@Override
				public void run() {
					NNG.setPhoneState(state);
				}
			});
		}
	}

	/** While the engine blocks shutdown, a shutdown of the device waits for it to exit. */
	public synchronized void setShutdownBlock(boolean block) {
		if (block) {
			mShutdownReceiver.register();
		} else {
			mShutdownReceiver.unregister();
		}
	}

	/** A location was seen. */
	public void onLocationChanged(Location location) {
		DebugLogger.D5(logname, "location seen, resumed: " + isResumed());
	}

	private void deliver() {
		final boolean resumed = mResumed;
		if (!mNativeLoaded || Boolean.valueOf(resumed).equals(mEngineResumed)) {
			return;
		}
		mEngineResumed = resumed;
		ServerRunner.runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				if (resumed) {
					NNG.resume();
				} else {
					NNG.suspend();
				}
			}
		});
	}
}
