/*
 * Handles the app's own NAVIGATE_TO action with the address MIME type, whose extras carry a
 * coordinate pair and structured address fields. Valid coordinates are used directly when they are
 * preferred. Otherwise the address fields are resolved, with the coordinates as a fallback when
 * the caller asked to prefer the address.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

public class NavigateToProcesser implements IIntentProcesser {

    public static String ACTION_NAVIGATE_TO =
            "com.cyvotor.igo.javaclient.NAVIGATE_TO";
    public static String MIMETYPE =
            "vnd.cyvotor.igo.item/address";

    // address related extras

    public static String EXTRA_LONGITUDE =
            "com.cyvotor.igo.address.LONGITUDE";
    public static String EXTRA_LATITUDE =
            "com.cyvotor.igo.address.LATITUDE";
    public static String EXTRA_PREFER_COORDINATE_OVER_ADDRESS =
            "com.cyvotor.igo.address.PREFER_COORDINATE_OVER_ADDRESS";
    public static String EXTRA_STREET =
            "com.cyvotor.igo.address.STREET";
    public static String EXTRA_NUMBER =
            "com.cyvotor.igo.address.NUMBER";
    public static String EXTRA_ZIP =
            "com.cyvotor.igo.address.ZIP";
    public static String EXTRA_CITY =
            "com.cyvotor.igo.address.CITY";
    public static String EXTRA_STATE =
            "com.cyvotor.igo.address.STATE";
    public static String EXTRA_COUNTRY =
            "com.cyvotor.igo.address.COUNTRY";

    @Override
    public boolean matchesIntent(Intent intent) {
        return ACTION_NAVIGATE_TO.equals(intent.getAction()) && MIMETYPE.equals(intent.getType());
    }

    @Override
    public boolean processIntent(Intent intent) {
        boolean result = false;

        if (matchesIntent(intent)) {
            // Defaults to true, and both coordinates default to GCoor.INVALID, so an intent with
            // only address extras goes to address resolution.
            boolean preferCoordinate =
                    intent.getBooleanExtra(EXTRA_PREFER_COORDINATE_OVER_ADDRESS, true);
            double latitude =
                intent.getDoubleExtra(EXTRA_LATITUDE, GCoor.INVALID);
            double longitude =
                intent.getDoubleExtra(EXTRA_LONGITUDE, GCoor.INVALID);

            GCoor gPos = new GCoor(latitude, longitude);
            // Reaching the else branch with preferCoordinate true means the coordinates were
            // missing or invalid, so only the address is tried. With it false, the resolver gets
            // both the address and the position, which may be invalid.
            if (gPos.isValid() && preferCoordinate) {
                AddressResolver.getResolver().jumpToPosition(gPos);
                result = true;
            } else {
                String country = intent.getStringExtra(EXTRA_COUNTRY);
                String state = intent.getStringExtra(EXTRA_STATE);
                String city = intent.getStringExtra(EXTRA_CITY);
                String street = intent.getStringExtra(EXTRA_STREET);
                String zip = intent.getStringExtra(EXTRA_ZIP);
                // Arguments are in the order country, state, city, street, zip; missing extras
                // arrive as null.
                StructuredAddress addr = new StructuredAddress(country, state, city, street, zip);
                if (preferCoordinate) {
                    result = AddressResolver.getResolver().jumpToAddress(addr);
                } else {
                    result = AddressResolver.getResolver().jumpToAddressOrPosition(addr, gPos);
                }
            }
        }

        return result;
    }

}
