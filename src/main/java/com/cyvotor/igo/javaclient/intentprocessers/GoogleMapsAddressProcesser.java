/*
 * Handles http and https links to maps.google.com. It first looks for coordinates in the q, near
 * or ll query parameter. Failing that, it takes an address from daddr, saddr, mrad or q, geocodes
 * it when possible, and otherwise hands the text to the address selection.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleMapsAddressProcesser implements IIntentProcesser {

    @Override
    public boolean matchesIntent(Intent intent) {
        return ("http".equals(intent.getScheme()) || "https".equals(intent.getScheme())) &&
                intent.getData() != null && "maps.google.com".equals(intent.getData().getHost());
    }

    @Override
    public boolean processIntent(Intent intent) {
        boolean result = false;
        if (matchesIntent(intent)) {
            Uri data = intent.getData();
            // The first parameter present is used, even if it holds no coordinates; the later ones
            // are then not checked for coordinates.
            String query = data.getQueryParameter("q");
            if (query == null) {
                query = data.getQueryParameter("near");
            }
            if (query == null) {
                query = data.getQueryParameter("ll");
            }
            GCoor gcoor = getPositionFromGoogleQuery(query);
            if (gcoor != null) {
                AddressResolver.getResolver().jumpToPosition(gcoor);
                result = true;
            } else {
                // try to interpret the query as a full address string to be geocoded
                String addrString = data.getQueryParameter("daddr");
                if (addrString == null) {
                    addrString = data.getQueryParameter("saddr");
                }
                if (addrString == null) {
                    addrString = data.getQueryParameter("mrad");
                }
                if (addrString == null) {
                    addrString = data.getQueryParameter("q");
                }
                if (addrString != null) {
                    // Turns '+' separators into spaces before the address is geocoded or searched.
                    addrString = addrString.replace('+', ' ');
                    GCoor gp = GPSUtils.getPositionFromAddress(addrString);
                    if (gp == null) {
                        AddressResolver.getResolver().jumpToAddressSelective(null, addrString);
                    } else {
                        AddressResolver.getResolver().jumpToPosition(gp);
                    }
                    // Any address string counts as handled, whether geocoding succeeded or not.
                    // The result stays false only when none of the four parameters exists.
                    result = true;
                }
            }
        }
        
        return result;
    }

    private GCoor getPositionFromGoogleQuery(String qString) {
        if (qString != null) {
            // Removes parenthesised labels, innermost first, until none remain. "Home (Main (2))
            // 47.1,19.2" becomes "Home (Main ) 47.1,19.2" and then "Home  47.1,19.2" before the
            // coordinates are parsed.
            Pattern pattern = Pattern.compile("[(][^()]*[)]");
            Matcher matcher = pattern.matcher(qString);
            while (matcher.find()) {
                qString = matcher.replaceAll("");
                matcher = pattern.matcher(qString);
            }
        }
        return (qString == null) ? null : GPSUtils.parseGoogleCoordsFromString(qString);
    }

}
