/*
 * Forwards each battery broadcast to the engine as "android.battery.status_changed" with a
 * percentage and a charging flag; register must come before unregister, since Android throws when
 * unregistering a receiver that is not registered.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/** Tells the engine the battery level (percent) and whether the device is charging. */
public enum BatteryStatusReceiver implements IReceiver {
	INSTANCE;

	/**
	 * One receiver object serves both register and unregister, because Android unregisters by the
	 * same instance.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			// A FULL status also counts as charging.
			boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
			// Example: level 45 on scale 50 gives 45*100/50 = 90; a scale of 0 or less passes the
			// level through, and a missing level stays -1.
			AndroidGo.getInstance().callIgo("android.battery.status_changed", null, scale > 0 ? level * 100 / scale : level, charging);
		}
	};

	@Override
	public void register() {
		Application.anApplication.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void unregister() {
		Application.anApplication.unregisterReceiver(mReceiver);
	}
}
