/*
 * Reports GNSS engine start, stop, first fix and per-satellite status on API 24 and later through
 * a GnssStatus callback. Each status report is compared with the previous one, satellite by
 * satellite, using ShinySatellite24.getDifference; the resulting list goes out as "data" when
 * there was no earlier satellite set and as "diff" otherwise. prevSatellites is the only state
 * carried between callbacks, and stopListening does not clear it, so a restart keeps comparing
 * against the last report seen.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.location.GnssStatus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

@TargetApi(SHINY_VERSION_CODES.API_24_ANDROID_7_0_NOUGAT)
class ShinyGnssStatusListener24 extends GnssStatus.Callback implements IShinyListener {
    private SatelliteMap prevSatellites = new SatelliteMap();
    private ShinyLocationUtils utils;

    ShinyGnssStatusListener24(ShinyLocationUtils utils) {
        this.utils = utils;
    }

    @SuppressLint("MissingPermission")
    public void startListening() {
        try {
            // The boolean from registerGnssStatusCallback becomes a "success" or "fail" register
            // result; any Throwable it throws is reported as "exception" instead of propagating.
            boolean result = utils.getLocationManager().registerGnssStatusCallback(this);
            utils.sendRegisterMessage(getProviderName(), result);
        }
        catch (Throwable e) {
            utils.sendRegisterMessage(getProviderName(), e);
        }
    }

    public void stopListening() {
        utils.getLocationManager().unregisterGnssStatusCallback(this);
        utils.sendUnregisterMessage(getProviderName());
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        super.onFirstFix(ttffMillis);
        try {
            ShinyJsonObject shiny = new ShinyJsonObject();
            // Time to first fix in milliseconds, as delivered by the callback.
            shiny.addInt("timeToFirstFix", ttffMillis);
            utils.sendJson("gnssFirstFix24", shiny);
        }
        catch (JSONException e) {
            utils.handleJsonException("onFirstFix", e);
        }
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        super.onSatelliteStatusChanged(status);
        try {
            SatelliteMap satellites = new SatelliteMap();
            ArrayList<ShinyJsonObject> diffArray = new ArrayList<ShinyJsonObject>();
            // Each index is read as a constellation and svid pair; getDifference receives null for
            // a satellite absent from the previous report, and entries keep the order of the
            // status indices.
            for(int i = 0; i < status.getSatelliteCount(); ++i) {
                int constellationType = status.getConstellationType(i);
                int svid = status.getSvid(i);
                ShinySatellite24 sat = new ShinySatellite24(status, i);
                satellites.put(constellationType, svid, sat);
                diffArray.add(sat.getDifference(prevSatellites.get(constellationType, svid)));
            }
            ShinyJsonObject shiny = new ShinyJsonObject();
            // The outer map is empty only before the first report or after one with zero
            // satellites, so a report following an empty one is sent as "data" again.
            if (prevSatellites.isEmpty()) {
                shiny.addArray("data", diffArray);
            }
            else {
                shiny.addArray("diff", diffArray);
            }
            // Replaced only after all differences are computed, so the next report compares
            // against this one.
            prevSatellites = satellites;
            utils.sendJson("gnssSatellites24", shiny);
        }
        catch (JSONException e) {
            utils.handleJsonException("onSatelliteStatusChanged", e);
        }
    }

    @Override
    public void onStarted() {
        super.onStarted();
        // Empty payload: the message carries only its type key and javaTick.
        ShinyJsonObject shiny = new ShinyJsonObject();
        utils.sendJson("gnssStart24", shiny);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        ShinyJsonObject shiny = new ShinyJsonObject();
        utils.sendJson("gnssStop24", shiny);
    }

    public String getProviderName() {
        return "NNG!GnssStatus24";
    }

    /**
     * Two-level map keyed first by constellation type, then by svid, because an svid is only
     * unique within its constellation: svid 5 can be both a GPS and a GLONASS satellite.
     */
    private class SatelliteMap {
        private HashMap<Integer, HashMap<Integer, ShinySatellite24>> satellites = new HashMap<Integer, HashMap<Integer, ShinySatellite24>>();
        public void put(int constellationType, int svid, ShinySatellite24 sat) {
            // The inner map is created on first use, so the outer map holds a key only when it has
            // at least one satellite.
            if (!satellites.containsKey(constellationType)) {
                satellites.put(constellationType, new HashMap<Integer, ShinySatellite24>());
            }
            satellites.get(constellationType).put(svid, sat);
        }
        public ShinySatellite24 get(int constellationType, int svid) {
            HashMap<Integer, ShinySatellite24> map = satellites.get(constellationType);
            // An unknown constellation or an unknown svid both yield null.
            if (map == null) return null;
            return map.get(svid);
        }
        public boolean isEmpty() { return satellites.isEmpty(); }
    }
}
