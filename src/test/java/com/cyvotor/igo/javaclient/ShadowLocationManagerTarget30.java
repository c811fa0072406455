package com.cyvotor.igo.javaclient;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's LocationManager as an app that targets API 30 sees it: the GpsStatus API still
 * works there (Robolectric's own shadow refuses it above API 30, whatever the app targets).
 */
@Implements(LocationManager.class)
public class ShadowLocationManagerTarget30 extends ShadowLocationManager {

	private final List<GpsStatus.Listener> mGpsStatusListeners = new CopyOnWriteArrayList<GpsStatus.Listener>();
	private GnssStatus mGnssStatus = new GnssStatus.Builder().build();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		mGpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		mGpsStatusListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(mGnssStatus, 0);
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		mGnssStatus = status;
		super.simulateGnssStatus(status);
		for (GpsStatus.Listener listener : mGpsStatusListeners) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
