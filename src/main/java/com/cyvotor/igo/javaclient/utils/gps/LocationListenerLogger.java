/*
 * Static debug-logging hooks called with each location event before the writer records it or the
 * reader delivers it during playback. onLocationChanged logs nothing. The provider and status
 * hooks each emit one D4 line, with status extras formatted by logBundle.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.DebugLogger;

public class LocationListenerLogger {
	private static final String logname = "LocationListenerLogger";

	public static void onLocationChanged(Location location) {
	}

	public static void onProviderDisabled(String provider) {
		DebugLogger.D4(logname, "LocationListener::onProviderDisabled(Provider = '" + provider + "'");
	}
	
	public static void onProviderEnabled(String provider) {
		DebugLogger.D4(logname, "LocationListener::onProviderEnabled(Provider = '" + provider + "'");
	}

	public static void onStatusChanged(String provider, int status, Bundle extras) {
		DebugLogger.D4(logname, "LocationListener::onStatusChanged: " +
				"Provider = " + provider + " Status = " + status + 
				logBundle(extras));
	}
	
	/**
	 * Gives " Bundle is null" for null. Otherwise it gives " Bundle = ['k1' => v1,'k2' => v2]",
	 * with commas only between entries because of bIsFirst. An empty bundle gives " Bundle = []".
	 */
	static protected String logBundle (Bundle b) {
		if (b == null) return " Bundle is null";
		StringBuilder sOut= new StringBuilder(1000);
		sOut.append( " Bundle = [");
		boolean bIsFirst= true;
		for (String sKey : b.keySet()) {
			if (!bIsFirst)
				sOut.append(",");
			else bIsFirst= false;
			sOut.append("'" + sKey + "' => " + b.getSerializable(sKey));
		}
		sOut.append("]");
		return sOut.toString();
	}
}
