/*
 * Forwards each location callback first to the wrapped listener and then, when one is given, to
 * the extension, so a second listener sees the same events without its own registration.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/** Passes every callback to the wrapped listener and to the extension (the GPS log writer, may be null). */
public class LocationListenerExtender implements LocationListener {

	private final LocationListener mWrapped;
	private final LocationListener mExtension;

	/**
	 * Only the extension may be null.
	 */
	public LocationListenerExtender(LocationListener wrapped, LocationListener extension) {
		mWrapped = wrapped;
		mExtension = extension;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The wrapped listener must not be null; an exception it throws keeps the extension from
		// seeing the event.
		mWrapped.onLocationChanged(location);
		if (mExtension != null) {
			mExtension.onLocationChanged(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		mWrapped.onProviderDisabled(provider);
		if (mExtension != null) {
			mExtension.onProviderDisabled(provider);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		mWrapped.onProviderEnabled(provider);
		if (mExtension != null) {
			mExtension.onProviderEnabled(provider);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		mWrapped.onStatusChanged(provider, status, extras);
		if (mExtension != null) {
			mExtension.onStatusChanged(provider, status, extras);
		}
	}
}
