// Stand-in for the Google Play Licensing library (not served by any registry): called members only.
package com.google.android.vending.licensing;

/** The data of a licence server answer; the stand-in server sends none. */
public class ResponseData {
}
