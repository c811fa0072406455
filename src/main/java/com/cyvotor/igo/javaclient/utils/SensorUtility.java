/*
 * Registers this listener for the accelerometer, the magnetic field sensor and the gyroscope while
 * started, and forwards each event to the engine through callIgo; the synchronized start and stop
 * share mStarted, so repeated calls do nothing twice.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Listens to the device's motion and orientation sensors while the engine wants them ([gps]
 * sensors_on) and hands each reading to the engine.
 */
public class SensorUtility implements SensorEventListener {

	private static final String logname = "SensorUtility";
	private static final int[] SENSOR_TYPES = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE };

	private boolean mStarted = false;

	private SensorManager getSensorManager() {
		return (SensorManager) Application.anApplication.getSystemService(Context.SENSOR_SERVICE);
	}

	public synchronized void startSensors() {
		SensorManager manager = getSensorManager();
		// Repeated starts do nothing; without a sensor service the listener stays stopped, and a
		// later call tries again.
		if (mStarted || manager == null) {
			return;
		}
		for (int type : SENSOR_TYPES) {
			Sensor sensor = manager.getDefaultSensor(type);
			if (sensor != null) {
				manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			} else {
				DebugLogger.D3(logname, "No sensor of type " + type);
			}
		}
		// Set even when no sensor was found.
		mStarted = true;
	}

	public synchronized void stopSensors() {
		SensorManager manager = getSensorManager();
		if (mStarted && manager != null) {
			// One unregister call detaches this listener from every sensor it was registered for.
			manager.unregisterListener(this);
		}
		mStarted = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] v = event.values;
		// The engine gets the sensor type, the event time in nanoseconds and the first three
		// values, with 0 for any value the event lacks; accuracy changes are not passed on.
		AndroidGo.getInstance().callIgo("android.sensors.on_sensor_changed", null, event.sensor.getType(), event.timestamp,
				v.length > 0 ? v[0] : 0f, v.length > 1 ? v[1] : 0f, v.length > 2 ? v[2] : 0f);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
