// Stands in for the native engine libigo_jni under Robolectric (test class path only): NNG's
// natives. Each call is journaled; the answers are plain (a translation is its text, a sysconfig
// read is the default it is handed, a model value reads back what was set); soft links are made
// and block devices stat'ed for real.
package com.cyvotor.igo.enginestub;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

@Implements(value = NNG.class, isInAndroidSdk = false)
public class ShadowNNG {

	@Implementation
	protected static boolean IsIntroEnded() {
		return true;
	}

	@Implementation
	protected static boolean sendSimpleSLAPIMessage2iGO(int clientId, int what, int arg1, int arg2) {
		Engine.record("NNG.sendSimpleSLAPIMessage2iGO", clientId, what, arg1, arg2);
		return false;
	}

	@Implementation
	protected static boolean sendComplexSLAPIMessage2iGO(int clientId, int what, int i1, int i2, int i3, float f1, float f2, String s1, String s2) {
		Engine.record("NNG.sendComplexSLAPIMessage2iGO", clientId, what, i1, i2, i3, f1, f2, s1, s2);
		return false;
	}

	@Implementation
	protected static boolean sendBytesSLAPIMessage2iGO(int clientId, int what, byte[] data, int length) {
		Engine.record("NNG.sendBytesSLAPIMessage2iGO", clientId, what, Arrays.copyOf(data, length));
		return false;
	}

	@Implementation
	protected static void callFunctor(long functor) {
		Engine.record("NNG.callFunctor", Thread.currentThread().getName());
	}

	@Implementation
	protected static void log(int level, String clsName, String msg) {
		Engine.record("NNG.log", level, clsName, msg);
	}

	@Implementation
	protected static String I18N(String text) {
		Engine.record("NNG.I18N", text);
		return text;
	}

	@Implementation
	protected static boolean RecreateSoftlink(String targetPath, String linkName) {
		Engine.record("NNG.RecreateSoftlink", targetPath, linkName);
		try {
			Path link = Paths.get(Config.serverFolder, linkName);
			Files.deleteIfExists(link);
			Files.createSymbolicLink(link, Paths.get(targetPath));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected static NNG.MajMinNumbers GetBlockDeviceMajMin(String devPath) {
		NNG.MajMinNumbers numbers = new NNG.MajMinNumbers();
		try {
			Path path = Paths.get(devPath);
			int mode = (Integer) Files.getAttribute(path, "unix:mode");
			long rdev = (Long) Files.getAttribute(path, "unix:rdev");
			numbers.valid = (mode & 0170000) == 0060000;
			numbers.major = (int) (((rdev >> 8) & 0xfff) | ((rdev >> 32) & ~0xfffL));
			numbers.minor = (int) ((rdev & 0xff) | ((rdev >> 12) & ~0xffL));
		} catch (Exception e) {
			numbers.valid = false;
		}
		return numbers;
	}

	@Implementation
	protected static byte[] queryModelValue(IgoModel<?> model, String modelPath, byte type) throws IOException {
		Engine.record("NNG.queryModelValue", modelPath, type);
		byte[] value = Engine.sModel.get(modelPath);
		if (value != null) {
			return value;
		}
		Object[] defaults = { null, 0, false, 0L, 0.0, new DateType(0, 0, 0), new TimeType(0), "", new CString(""), new GCoor() };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new AndroidGo.AndroidGoOutputStream(bytes).writeSupportedObject(defaults[type]);
		return bytes.toByteArray();
	}

	@Implementation
	protected static void setModelValue(IgoModel<?> model, String modelPath, byte[] buffer, int size) throws IOException {
		byte[] value = Arrays.copyOf(buffer, size);
		Engine.record("NNG.setModelValue", modelPath, Engine.decode(value, size).get(0));
		Engine.sModel.put(modelPath, value);
	}

	@Implementation
	protected static byte[] getFromSysConfig(String category, String key, byte[] defaultValue, int size) throws IOException {
		Engine.record("NNG.getFromSysConfig", category, key, Engine.decode(defaultValue, size).get(0));
		return Arrays.copyOf(defaultValue, size);
	}

	@Implementation
	protected static void SendFirstFrameEvent() {
		Engine.record("NNG.SendFirstFrameEvent");
	}

	@Implementation
	protected static void setBuffer888(int[] argb) {
		Engine.record("NNG.setBuffer888", argb.length);
		Engine.sFrameBuffer = argb;
	}

	@Implementation
	protected static void putHttpBuffer(int requestHandle, byte[] content, int length) {
		Engine.record("NNG.putHttpBuffer", requestHandle, length, content == null ? null : new String(content, 0, Math.max(length, 0)));
	}

	@Implementation
	protected static void GpsJsonUpdate(String json) {
		Engine.record("NNG.GpsJsonUpdate", json);
	}

	@Implementation
	protected static void Sound_Finished(boolean played, int bufferId, int count, int[] controlBufferIds) {
		Engine.record("NNG.Sound_Finished", played, bufferId, count, Arrays.toString(controlBufferIds));
	}

	@Implementation
	protected static int runEngine(int[] params) {
		Engine.record("NNG.runEngine", Arrays.toString(params));
		int status = Engine.run();
		Engine.record("NNG.engineExited", status);
		return status;
	}

	@Implementation
	protected static void stopEngine() {
		Engine.record("NNG.stopEngine");
		Engine.stop();
	}

	@Implementation
	protected static void suspendEngine() {
		Engine.record("NNG.suspendEngine");
		Engine.stop();
	}

	@Implementation
	protected static void resume() {
		Engine.record("NNG.resume");
	}

	@Implementation
	protected static void suspend() {
		Engine.record("NNG.suspend");
	}

	@Implementation
	protected static void locationChanged(boolean valid, double latitude, double longitude, double altitude, float speed, float bearing, float accuracy, long time, String provider) {
		Engine.record("NNG.locationChanged", valid, latitude, longitude, altitude, speed, bearing, accuracy, time, provider);
	}

	@Implementation
	protected static void nmeaReceived(long timestamp, String nmea) {
		Engine.record("NNG.nmeaReceived", timestamp, nmea);
	}

	@Implementation
	protected static void gpsStatus(int state) {
		Engine.record("NNG.gpsStatus", state);
	}

	@Implementation
	protected static void satellitesChanged() {
		Engine.record("NNG.satellitesChanged");
	}

	@Implementation
	protected static void setOrientation(int orientation) {
		Engine.record("NNG.setOrientation", orientation);
	}

	@Implementation
	protected static void lowMemory() {
		Engine.record("NNG.lowMemory");
	}

	@Implementation
	protected static void timeChanged() {
		Engine.record("NNG.timeChanged");
	}

	@Implementation
	protected static void setPhoneState(String state) {
		Engine.record("NNG.setPhoneState", state);
	}

	@Implementation
	protected static void touch(int displayId, int pointerId, int action, int x, int y, long eventTimeMs) {
		Engine.record("NNG.touch", displayId, pointerId, action, x, y, eventTimeMs);
		Engine.sTouchX = x;
		Engine.sTouchY = y;
		Engine.requestFrame();
	}

	@Implementation
	protected static void key(int igoKeyCode, boolean down) {
		Engine.record("NNG.key", igoKeyCode, down);
	}
}
