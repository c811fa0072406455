/*
 * Answers two GPS requests from AndroidGo: whether GPS is usable, judged from the denial flags of
 * the location and NMEA listeners, and opening the system location settings screen. Both are
 * registered by method name under android.gps keys.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.LocationListenerImpl;
import com.cyvotor.igo.javaclient.NmeaListenerImpl;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class GPSFunctors implements IFunctorCollection {

	static final String logname = "GPSFunctors";

	public boolean isGpsProviderEnabled() {
		boolean enabled = true;
		// GPS counts as enabled unless both listeners report denial, so one denied listener alone
		// still yields true.
		if (LocationListenerImpl.isGpsDenied() && NmeaListenerImpl.isGpsDenied())
			enabled = false;

		DebugLogger.D2(logname, String.format("isGpsProviderEnabled = %b", enabled));
		return enabled;
	}

	public void openLocationSettingsDialog() {
		Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Started directly from the IGO activity on the calling thread.
		Application.getIgoActivity().startActivity(settingsIntent);
	}

	@Override
	public void registerFunctors() {
		AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.gps.is_gps_enabled", this, "isGpsProviderEnabled");
		androidGo.registerFunctor("android.gps.open_location_settings_dialog", this, "openLocationSettingsDialog");
	}

}
