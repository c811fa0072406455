package com.cyvotor.igo.javaclient;

import android.graphics.drawable.Drawable;

import com.cyvotor.igo.javaclient.androidgo.IgoModel;

/**
 * The JNI façade of the native engine, libigo_jni. The library is loaded by {@link #reInit()},
 * never when the class is initialised.
 */
public final class NNG {

	private static final String logname = "NNG";

	/** The folder holds no usable content (license, lang or voice). */
	public static class ImproperContent extends Exception {
		public ImproperContent(String path) {
			super(path);
		}
	}

	/** Device numbers of a block device; valid is false when it could not be stat'ed. */
	public static class MajMinNumbers {
		public boolean valid;
		public int major;
		public int minor;
	}

	/** Parameters of the native start; [0] = 1 when the data folder was rebuilt for this build. */
	public static int[] intParams = new int[1];

	/** Set while the software map view repaints from the engine's buffer. */
	public static volatile boolean javaPainting = false;

	private NNG() {
	}

	/** Loads the engine library; Application.NNG_FullyLoaded tells whether that worked. */
	public static void reInit() {
		try {
			System.loadLibrary(BuildConfig.libName);
			Application.NNG_FullyLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			DebugLogger.D1(logname, "Cannot load " + BuildConfig.libName, e);
			Application.NNG_FullyLoaded = false;
		}
	}

	public static native boolean IsIntroEnded();

	public static native Drawable loadImageAsDrawable(String imageName);

	public static native boolean sendSimpleSLAPIMessage2iGO(int clientId, int what, int arg1, int arg2);

	public static native boolean sendComplexSLAPIMessage2iGO(int clientId, int what, int i1, int i2, int i3, float f1, float f2, String s1, String s2);

	public static native boolean sendBytesSLAPIMessage2iGO(int clientId, int what, byte[] data, int length);

	public static native void callFunctor(long functor);

	public static native void log(int level, String clsName, String msg);

	public static native String I18N(String text);

	public static native boolean RecreateSoftlink(String targetPath, String linkName);

	public static native MajMinNumbers GetBlockDeviceMajMin(String devPath);

	public static native byte[] queryModelValue(IgoModel<?> model, String modelPath, byte type);

	public static native void setModelValue(IgoModel<?> model, String modelPath, byte[] buffer, int size);

	public static native byte[] getFromSysConfig(String category, String key, byte[] defaultValue, int size);

	public static native void SendFirstFrameEvent();

	public static native void setBuffer888(int[] argb);

	public static native void putHttpBuffer(int requestHandle, byte[] content, int length);

	public static native void GpsJsonUpdate(String json);

	public static native void Sound_Finished(boolean played, int bufferId, int count, int[] controlBufferIds);

	/** Runs the engine until it exits; returns its exit status. */
	public static native int runEngine(int[] params);

	public static native void stopEngine();

	public static native void suspendEngine();

	public static native void resume();

	public static native void suspend();

	public static native void locationChanged(boolean valid, double latitude, double longitude, double altitude, float speed, float bearing, float accuracy, long time, String provider);

	public static native void nmeaReceived(long timestamp, String nmea);

	public static native void gpsStatus(int state);

	public static native void satellitesChanged();

	public static native void setOrientation(int orientation);

	public static native void lowMemory();

	public static native void timeChanged();

	public static native void setPhoneState(String state);

	public static native void touch(int displayId, int pointerId, int action, int x, int y, long eventTimeMs);

	public static native void key(int igoKeyCode, boolean down);
}
