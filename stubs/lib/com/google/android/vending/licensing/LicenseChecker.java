// Stand-in for the Google Play Licensing library and its licence server (not served by any
// registry): called members only. The server it stands for always refuses: every check ends in
// dontAllow(Policy.NOT_LICENSED), called from a background thread as the real library does.
package com.google.android.vending.licensing;

import android.content.Context;

/** Asks the licence server whether this app is licensed. */
public class LicenseChecker {

	private final Policy mPolicy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mPolicy = policy;
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		new Thread("LicenseChecker") {
			@Override
			public void run() {
				mPolicy.processServerResponse(Policy.NOT_LICENSED, null);
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		}.start();
	}
}
