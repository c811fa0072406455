// Stand-in for the Google Play Licensing library (not served by any registry): called members only.
package com.google.android.vending.licensing;

/** Holds the salt, application and device ids that the real obfuscator keys its cipher with. */
public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
