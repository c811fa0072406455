/*
 * Thin builder over org.json's JSONObject that fixes how each value type is encoded in the
 * location messages: longs as decimal strings, doubles as hexadecimal floating-point strings,
 * optional doubles as zero- or one-element arrays, and Bundles as nested objects or JSON null. The
 * underlying obj is public, and ShinyLocationUtils.sendJson reads it when wrapping the payload.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.annotation.SuppressLint;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------------------
public final class ShinyJsonObject {
    public JSONObject obj = new JSONObject();

    public void addArray(String key, Iterable<ShinyJsonObject> value) throws JSONException {
        JSONArray array = new JSONArray();
        for (ShinyJsonObject shiny : value) {
            array.put(shiny.obj);
        }
        obj.put(key, array);
    }

    public void addBool(String key, boolean value) throws JSONException {
        obj.put(key, value);
    }

    public void addInt(String key, int value) throws JSONException {
        obj.put(key, value);
    }

    public void addLong(String key, long value) throws JSONException {
        // Written as a decimal string, e.g. 1500 becomes "1500".
        obj.put(key, Long.toString(value));
    }

    public void addDouble(String key, double value) throws JSONException {
        // The hexadecimal form holds the exact value, e.g. 1.0 becomes "0x1.0p0"; NaN and infinity
        // become the strings "NaN" and "Infinity" rather than making put throw.
        obj.put(key, Double.toHexString(value));
    }

    public void addOptionalDouble(String key, double value, boolean hasValue) throws JSONException {
        // A missing value gives [], a present one a single hex string, e.g. ["0x1.8p1"] for 3.0.
        JSONArray jarr = new JSONArray();
        if (hasValue) {
            jarr.put(Double.toHexString(value));
        }
        obj.put(key, jarr);
    }

    public void addString(String key, String value) throws JSONException {
        obj.put(key, value);
    }

    public void addObject(String key, ShinyJsonObject value) throws JSONException {
        obj.put(key, value.obj);
    }

    @SuppressLint("NewApi") // we do check api version
    public void addBundle(String key, Bundle value) throws JSONException {
        // JSONObject.wrap needs API 19; older devices, and a missing bundle, send JSON null.
        if (value != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // from documentation: It is possible to lose the original type of the parameter when using this constructor!
            // so lets use wrap
            JSONObject jobj = new JSONObject();
            for (String k : value.keySet()) {
                Object v = value.get(k);
                // wrap returns null for a value it cannot convert, and putting null removes that
                // key, so such entries are left out.
                jobj.put(k, JSONObject.wrap(v));
            }
            obj.put(key, jobj);
        }
        else {
            obj.put(key, JSONObject.NULL);
        }
    }
}
