/*
 * Adds or removes an NMEA listener on the system LocationManager through reflection. The parameter
 * type is picked by SDK level: GpsStatus.NmeaListener below Q, and OnNmeaMessageListener on Q and
 * later. Any failure is logged, and addNmeaListener then reports false.
 */
package com.cyvotor.igo.javaclient;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;

import java.lang.reflect.Method;

class NmeaListenerHandler {
	private static final String logname = "NmeaListenerHandler";

	@SuppressWarnings("unchecked")
	private static Method getNmeaListenerMethod(String methodName) throws NoSuchMethodException {
		// getMethod needs the exact parameter type. invoke throws if the listener isn't an
		// instance of it, such as a plain NmeaListenerImpl on Q.
		Class listenerClass = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? GpsStatus.NmeaListener.class : OnNmeaMessageListener.class;
		return LocationManager.class.getMethod(methodName, listenerClass);
	}

	public static boolean addNmeaListener(NmeaListenerImpl listener) {
		try {
			LocationManager locationManager = NmeaListenerImpl.getLocationManager();
			Method m = getNmeaListenerMethod("addNmeaListener");
			// The reflected method returns a boxed Boolean, which is unboxed here as the
			// registration result.
			return((Boolean)m.invoke(locationManager, listener));
		}
		catch (Exception e) {
			DebugLogger.D3(logname, "Register nmea listener exception : " + e.getMessage());
			return false;
		}
	}

	public static void removeNmeaListener(NmeaListenerImpl listener) {
		try {
			LocationManager locationManager = NmeaListenerImpl.getLocationManager();
			Method m = getNmeaListenerMethod("removeNmeaListener");
			m.invoke(locationManager, listener);
		} catch (Exception e) {
			DebugLogger.D3(logname, "Remove nmea listener exception: " + e.getMessage());
		}
	}
}
