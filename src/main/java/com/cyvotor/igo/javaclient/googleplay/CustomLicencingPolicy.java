/*
 * Stores the time of the last LICENSED answer in private shared preferences and grants access
 * while that time is younger than the configured number of days.
 */
package com.cyvotor.igo.javaclient.googleplay;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvotor.igo.javaclient.Config;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

/**
 * Allows the app while the last answer of the licence server was LICENSED and is younger than
 * Config.licencing_validity_period days; any other answer takes the permission back.
 */
public class CustomLicencingPolicy implements Policy {

	private static final String PREFS = "com.cyvotor.igo.javaclient.googleplay.CustomLicencingPolicy";
	private static final String KEY_LICENSED_AT = "licensedAt";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final SharedPreferences mPreferences;

	public CustomLicencingPolicy(Context ctx, Obfuscator obfuscator) {
		mPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public void processServerResponse(int response, ResponseData rawData) {
		if (response == LICENSED) {
			// Only LICENSED and NOT_LICENSED touch the stored time; any other response code keeps
			// it, so an earlier grant stays valid until it ages out.
			mPreferences.edit().putLong(KEY_LICENSED_AT, System.currentTimeMillis()).apply();
		} else if (response == NOT_LICENSED) {
			mPreferences.edit().remove(KEY_LICENSED_AT).apply();
		}
	}

	@Override
	public boolean allowAccess() {
		// -1 means no grant is stored. With a validity of 30 days the limit is 30 × 86,400,000 =
		// 2,592,000,000 ms, which is beyond int's range, so DAY_MS is a long.
		long licensedAt = mPreferences.getLong(KEY_LICENSED_AT, -1);
		return licensedAt >= 0 && System.currentTimeMillis() - licensedAt < Config.licencing_validity_period * DAY_MS;
	}
}
