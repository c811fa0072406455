/*
 * Reports GPS engine events through the older GpsStatus.Listener, which ShinyLocationListener
 * registers on every API level. onGpsStatusChanged receives only an event code and reads the
 * details by calling getGpsStatus; satellites are keyed by PRN, compared with the previous report
 * through ShinySatelliteLegacy.getDifference, and sent as "data" when there was no earlier set,
 * "diff" otherwise.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.annotation.SuppressLint;
import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

class ShinyGpsStatusListenerLegacy implements IShinyListener, GpsStatus.Listener {
    private ShinyLocationUtils utils;
    /**
     * Satellites from the last status report keyed by PRN; replaced on each satellite event and
     * never cleared by stopListening.
     */
    private HashMap<Integer, ShinySatelliteLegacy> prevSatellites = new HashMap<Integer, ShinySatelliteLegacy>();

    ShinyGpsStatusListenerLegacy(ShinyLocationUtils utils) {
        this.utils = utils;
    }

    @SuppressLint("MissingPermission")
    public void startListening() {
        try {
            // The boolean from addGpsStatusListener becomes a "success" or "fail" register result,
            // and a thrown Throwable becomes "exception".
            boolean result = utils.getLocationManager().addGpsStatusListener(this);
            utils.sendRegisterMessage(getProviderName(), result);
        }
        catch (Throwable e) {
            utils.sendRegisterMessage(getProviderName(), e);
        }
    }

    public void stopListening() {
        utils.getLocationManager().removeGpsStatusListener(this);
        utils.sendUnregisterMessage(getProviderName());
    }

    @SuppressLint("MissingPermission")
    public void onGpsStatusChanged(int event) {
        try {
            ShinyJsonObject shiny = new ShinyJsonObject();
            String eventName = null;
            switch (event){
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    eventName = "gpsFirstFix";
                    // Passing null makes getGpsStatus return a fresh GpsStatus holding the current
                    // state.
                    shiny.addInt("timeToFirstFix", utils.getLocationManager().getGpsStatus(null).getTimeToFirstFix());
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    eventName = "gpsSatellites";
                    Iterable<GpsSatellite> satellites = utils.getLocationManager().getGpsStatus(null).getSatellites();
                    HashMap<Integer, ShinySatelliteLegacy> satMap = new HashMap<Integer, ShinySatelliteLegacy>();
                    ArrayList<ShinyJsonObject> diffArray = new ArrayList<ShinyJsonObject>();
                    for (GpsSatellite satellite : satellites) {
                        int id = satellite.getPrn();
                        ShinySatelliteLegacy sat = new ShinySatelliteLegacy(satellite);
                        satMap.put(id, sat);
                        // getDifference receives null for a PRN that was not in the previous
                        // report.
                        diffArray.add(sat.getDifference(prevSatellites.get(id)));
                    }
                    // Same rule as the API 24 listener: "data" before any satellites were seen or
                    // after an empty report, "diff" otherwise.
                    if (prevSatellites.isEmpty()) {
                        shiny.addArray("data", diffArray);
                    }
                    else {
                        shiny.addArray("diff", diffArray);
                    }
                    prevSatellites = satMap;
                    break;

                case GpsStatus.GPS_EVENT_STARTED:
                    // Start and stop events send an empty object under their event name.
                    eventName = "gpsStart";
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    eventName = "gpsStop";
                    break;
            }
            utils.sendJson(eventName, shiny);
        }
        catch (JSONException e) {
            utils.handleJsonException("onStatusChanged", e);
        }
    }

    public String getProviderName() {
        return "NNG!GpsStatus";
    }
}
