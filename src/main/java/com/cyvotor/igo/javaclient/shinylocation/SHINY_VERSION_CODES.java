/*
 * API level constants, named by Android release, used in @TargetApi annotations and compared with
 * Build.VERSION.SDK_INT to gate newer calls.
 */
package com.cyvotor.igo.javaclient.shinylocation;

class SHINY_VERSION_CODES {
    public static final int API_15_ANDROID_4_0_3_AND_4_0_4_ICE_CREAM_SANDWICH = 15;
    public static final int API_17_ANDROID_4_2_X_JELLY_BEAN = 17;
    public static final int API_18_ANDROID_4_3_X_JELLY_BEAN = 18;
    public final static int API_23_ANDROID_6_0_MARSHMALLOW = 23;
    public final static int API_24_ANDROID_7_0_NOUGAT = 24;
    public final static int API_26_ANDROID_8_0_0_OREO = 26;
}
