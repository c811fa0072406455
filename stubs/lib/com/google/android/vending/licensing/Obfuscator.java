// Stand-in for the Google Play Licensing library (not served by any registry): called members only.
package com.google.android.vending.licensing;

/** Hides the values that a policy keeps. */
public interface Obfuscator {
}
