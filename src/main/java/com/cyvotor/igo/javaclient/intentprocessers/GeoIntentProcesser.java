/*
 * Turns geo: URIs and Google Maps https links into navigation. processIntent delegates to
 * processIntentImp, which tries the geo coordinate form first, then a set of coordinate patterns
 * in the Maps URI text, and finally treats the URI path as coordinates or as an address. Only when
 * all of these decline does it show the resolver's error message.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class GeoIntentProcesser implements IIntentProcesser {
    private static final String logname = "GeoIntentProcesser";

    @Override
    public boolean matchesIntent(Intent intent) {
        return "geo".equals(intent.getScheme()) ||
               this.matchesGoogleMapsFilter1(intent.getData()) ||
               this.matchesGoogleMapsFilter2(intent.getData());
    }

    private boolean matchesGoogleMapsFilter1(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "maps.google.com".equals(uri.getHost());
    }
    
    private boolean matchesGoogleMapsFilter2(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "www.google.com".equals(uri.getHost()) && (uri.getPath() != null && uri.getPath().startsWith("/map"));
    }
    
    private boolean processGeoScheme(final Uri uri) {
        if (!"geo".equals(uri.getScheme())) return false; 
        String str = uri.getSchemeSpecificPart();
        // str: [lat,lon][?q=...]
        boolean hasQuery = (str.indexOf('?') >= 0);
        if (hasQuery) {
            str = str.substring(0, str.indexOf('?'));
        }
        DebugLogger.D2(logname, "Geo intent Specific part:" + str);
        String[] toks = str.split(",");
        if (toks.length == 2) {
            GCoor coords = GCoor.createFromString(toks[0], toks[1]);
            if (coords.isValid()) {
                AddressResolver.getResolver().calculateRouteToPosition(coords, true);
                return true;
            }
        }
        return false;
    }
    
    private boolean processGoogleMapsScheme(final Uri uri) {
        if (!matchesGoogleMapsFilter1(uri) && !matchesGoogleMapsFilter2(uri)) return false;
        
        String str = uri.getSchemeSpecificPart();
        DebugLogger.D2(logname, "Geo intent GoogleMapsScheme Specific Part:"+str);
        // Patterns are tried in this order, each prefix followed by a signed decimal pair, and the
        // empty last entry matches a bare pair anywhere. Both numbers need a decimal point, so
        // "&q=47,19" does not match. For "//maps.google.com/?q=a&sll=47.49,19.04" the first entry
        // yields 47.49 and 19.04.
        final String[] googleMapsQueries = new String[]{"\\&sll\\=","\\@","\\&q\\=","\\&p\\=",""};
        for(String query : googleMapsQueries) {
            Pattern pattern;                
            try {
                pattern = Pattern.compile(query+"((\\+|\\-)?\\d+\\.\\d+),((\\+|\\-)?\\d+\\.\\d+)");
            } catch (PatternSyntaxException pse) { return false; }
            final Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                // Groups 2 and 4 capture the optional signs, so latitude and longitude are groups
                // 1 and 3.
                final String lat = matcher.group(1);
                final String lon = matcher.group(3);
                DebugLogger.D2(logname, "Geo intent GoogleMapsHost lat,lon: "+lat+","+lon);
                final GCoor coords = GCoor.createFromString(lat, lon);
                if (coords.isValid()) {
                    AddressResolver.getResolver().calculateRouteToPosition(coords, true);
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean processIntentImp(Intent intent) {
        if (!matchesIntent(intent)) return false;
        
        final Uri uri;
        uri = intent.getData();
        if (uri == null) return false;
        // A stage that finds coordinates which prove invalid returns false, and the next stage is
        // tried.
        if (processGeoScheme(uri)) return true;
        if (processGoogleMapsScheme(uri)) return true;
        
        // Try to parse the path as coordinates or as an address.
        String str = uri.getPath();
        DebugLogger.D2(logname, "path: "+str);
        if (str == null) return false;
        GCoor coords = GPSUtils.parseGCoorFromString(str);
        // Returns true in both branches, so any non-null path counts as handled, even when it is
        // only passed on as an address search.
        if (coords != null) {
            AddressResolver.getResolver().calculateRouteToPosition(coords, true);
        } else {
            AddressResolver.getResolver().jumpToAddressSelective(null, str);
        }
        return true;
    }
    
    @Override
    public boolean processIntent(Intent intent) {
        boolean processed = processIntentImp(intent);
        if (!processed) {
            DebugLogger.D2(logname, "Geo intent cant find the coords");
            AddressResolver.getResolver().showErrorMessage();
        }
        return processed;
    }
 
}
