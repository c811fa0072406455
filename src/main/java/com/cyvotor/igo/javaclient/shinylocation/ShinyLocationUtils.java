/*
 * Shared helper for every listener: it holds the consumer and Context, converts Location objects
 * to JSON, and funnels all output through sendJson, which wraps each payload under its message
 * type with a javaTick timestamp and passes the string to the consumer. Register and unregister
 * overloads reduce booleans and Throwables to a result string plus an optional message, and JSON
 * errors are only logged through the same consumer. With a null consumer, both messages and logs
 * are silently dropped.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------------------
class ShinyLocationUtils {
    /**
     * Used as both interval and fastest interval for fused requests, and as minTime for
     * LocationManager requests.
     */
    public static final int LOCATION_UPDATE_INTERVAL = 1000; // ms
    private Context context = null;
    private IShinyLocationConsumer consumer = null;

    //-----------------------------------------------------------------------------
    public ShinyLocationUtils(IShinyLocationConsumer consumer, Context context) {
        this.consumer = consumer;
        this.context = context;
    }

    //-----------------------------------------------------------------------------
    public ShinyJsonObject locationToJson(Location loc) throws JSONException {
        ShinyJsonObject result = new ShinyJsonObject();

        // Optional fields go through addOptionalDouble, so a fix without altitude gives
        // "altitude":[] rather than leaving the key out.
        result.addOptionalDouble("accuracy", loc.getAccuracy(), loc.hasAccuracy());
        result.addOptionalDouble("altitude", loc.getAltitude(), loc.hasAltitude());
        result.addOptionalDouble("bearing", loc.getBearing(), loc.hasBearing());

        // Latitude and longitude are written on every fix, as hex strings by addDouble.
        result.addDouble("latitude", loc.getLatitude());
        result.addDouble("longitude", loc.getLongitude());
        result.addString("provider", loc.getProvider());
        result.addOptionalDouble("speed", loc.getSpeed(), loc.hasSpeed());
        // Fix time in milliseconds since the epoch, as a decimal string.
        result.addLong("time", loc.getTime());
        result.addBundle("extras", loc.getExtras());

        // Fields that need a newer API carry that level as a name suffix and are left out entirely
        // on older devices, so a reader must treat them as possibly absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 /* API 17 */) {
            // Nanoseconds since boot, as a decimal string so the full 64-bit value survives.
            result.addLong("elapsedRealtimeNanos17", loc.getElapsedRealtimeNanos());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 /* API 18 */) {
            result.addBool("isFromMockProvider18", loc.isFromMockProvider());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O /* API 26 */) {
            result.addOptionalDouble("bearingAccuracyDegrees26", loc.getBearingAccuracyDegrees(), loc.hasBearingAccuracy());
            result.addOptionalDouble("speedAccuracyMetersPerSecond26", loc.getSpeedAccuracyMetersPerSecond(), loc.hasSpeedAccuracy());
            result.addOptionalDouble("verticalAccuracyMeters26", loc.getVerticalAccuracyMeters(), loc.hasVerticalAccuracy());
        }
        return result;
    }

    //-----------------------------------------------------------------------------
    public Context getContext() {
        return context;
    }

    //-----------------------------------------------------------------------------
    public LocationManager getLocationManager() {
        // Looked up from the context on every call rather than cached.
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    //-----------------------------------------------------------------------------
    public boolean hasPermission(String name) {
        // Runtime permission checks exist from API 23; on older levels this returns false, so
        // callers skip anything gated on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M /* API 23 */) {
            if (context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    //-----------------------------------------------------------------------------
    public String getSecureSetting(String key) {
        ContentResolver cr = context.getContentResolver();
        // Returns null when the setting is not present.
        return Settings.Secure.getString(cr, key);
    }

    //-----------------------------------------------------------------------------
    public boolean isGooglePlayServicesAvailable() {
        // Any result other than SUCCESS, including a Play services install that needs an update,
        // counts as unavailable.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return (result == ConnectionResult.SUCCESS);
    }

    //-----------------------------------------------------------------------------
    public void sendJson(String type, ShinyJsonObject shiny) {
        try {
            // The payload sits under its type key next to javaTick, e.g.
            // {"gps":{...},"javaTick":"123456"}; javaTick is SystemClock.elapsedRealtime in
            // milliseconds since boot, written as a string.
            JSONObject jtype = new JSONObject();
            jtype.put(type, shiny.obj);
            jtype.put("javaTick", Long.toString(SystemClock.elapsedRealtime()));
            String json = jtype.toString();
            if (consumer != null) {
                consumer.JsonDataArrived(json);
            }
        }
        catch (JSONException e) {
            handleJsonException("sendJson", e);
        }
    }

    //-----------------------------------------------------------------------------
    public void handleJsonException(String source, JSONException e) {
        // Only logs; the message that failed to build is not sent.
        logDebugMessage("JSONException in " + source + ": " + e.getMessage());
    }

    //-----------------------------------------------------------------------------
    public void sendRegisterMessage(String provider, boolean result) {
        // true maps to "success" and false to "fail", both without a message field.
        sendRegisterMessage(provider, (result) ? "success" : "fail", null);
    }

    //-----------------------------------------------------------------------------
    public void sendRegisterMessage(String provider, Throwable t) {
        // The Throwable's toString, its class name followed by its message, becomes the message
        // field.
        sendRegisterMessage(provider, "exception", t.toString());
    }

    //-----------------------------------------------------------------------------
    public void sendRegisterMessage(String provider, String result, String message) {
        try {
            ShinyJsonObject shiny = new ShinyJsonObject();
            // The payload holds result, provider and, only when not null, message, sent under the
            // "register" type.
            shiny.addString("result", result);
            if (message != null) {
                shiny.addString("message", message);
            }
            shiny.addString("provider", provider);
            sendJson("register", shiny);
        }
        catch (JSONException e) {
            handleJsonException("sendRegisterMessage", e);
        }
    }

    //-----------------------------------------------------------------------------
    public void sendUnregisterMessage(String provider) {
        // The one-argument form always reports "success".
        sendUnregisterMessage(provider, true);
    }

    //-----------------------------------------------------------------------------
    public void sendUnregisterMessage(String provider, boolean errorClass) {
        // errorClass true maps to "success", false to "fail".
        sendUnregisterMessage(provider, (errorClass) ? "success" : "fail", null);
    }

    //-----------------------------------------------------------------------------
    public void sendUnregisterMessage(String provider, Throwable t) {
        // Same layout as register messages, with the Throwable's toString as the message.
        sendUnregisterMessage(provider, "exception", t.toString());
    }

    //-----------------------------------------------------------------------------
    public void sendUnregisterMessage(String provider, String result, String message) {
        try {
            ShinyJsonObject shiny = new ShinyJsonObject();
            shiny.addString("result", result);
            if (message != null) {
                shiny.addString("message", message);
            }
            shiny.addString("provider", provider);
            // Sent under the "unregister" type so the receiver can tell it apart from register
            // results.
            sendJson("unregister", shiny);
        }
        catch (JSONException e) {
            handleJsonException("sendUnregisterMessage", e);
        }
    }

    //-----------------------------------------------------------------------------
    public void logDebugMessage(String message) {
        // Debug text goes to the same consumer as JSON and is dropped when there is none.
        if (consumer != null) { consumer.LogDebugMessage(message); }
    }
}
