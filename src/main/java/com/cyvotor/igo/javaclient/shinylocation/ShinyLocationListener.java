/*
 * Entry point that builds and drives the whole set of location sources. The constructor creates
 * one ShinyLocationUtils shared by every listener, sends the "init" message with phone details at
 * once, then fills the listener list according to the API level and Play services availability;
 * startListening and stopListening just walk that list in order. GetInstance keeps one static
 * instance, so the consumer and context given on the first call are the ones used throughout.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;

import org.json.JSONException;

//-----------------------------------------------------------------------------
public final class ShinyLocationListener {
    /**
     * Sent as log_version in the init message.
     */
    private static final int CURRENT_LOG_VERSION = 7;

    private ShinyLocationUtils utils;
    private ArrayList<IShinyListener> listeners = new ArrayList<IShinyListener>();

    //-----------------------------------------------------------------------------
    public ShinyLocationListener(IShinyLocationConsumer consumer, Context context) {
        utils = new ShinyLocationUtils(consumer, context);
        utils.logDebugMessage("ShinyLocationListener created");
        // Runs before any listener exists, so init is the first message this instance sends to the
        // consumer.
        sendInitMessage();

        // Below API 24 the list is GPS, network, legacy NMEA and legacy GPS status; from API 24
        // the NMEA and GNSS status listeners for API 24 replace the legacy NMEA one, while legacy
        // GPS status stays on every level. Fused is appended last when available, giving 4 to 6
        // listeners.
        boolean postNougat = (Build.VERSION.SDK_INT >= SHINY_VERSION_CODES.API_24_ANDROID_7_0_NOUGAT);
        listeners.add(new ShinyLocationManagerListener(LocationManager.GPS_PROVIDER, utils));
        listeners.add(new ShinyLocationManagerListener(LocationManager.NETWORK_PROVIDER, utils));

        if (!postNougat) {
            listeners.add(new ShinyNmeaListenerLegacy(utils));
        }
        listeners.add(new ShinyGpsStatusListenerLegacy(utils));

        if (postNougat) {
            listeners.add(new ShinyNmeaListener24(utils));
            listeners.add(new ShinyGnssStatusListener24(utils));
        }

        // Only a SUCCESS result counts; any other Play services state leaves fused locations out.
        if (utils.isGooglePlayServicesAvailable()) {
            listeners.add(new ShinyFusedListener(utils));
        }
    }

    //-----------------------------------------------------------------------------
    private void sendInitMessage() {
        try {
            ShinyJsonObject shiny = new ShinyJsonObject();
            shiny.addInt("log_version", CURRENT_LOG_VERSION);
            shiny.addObject("phone", createPhoneObject());
            utils.sendJson("init", shiny);
        }
        catch (JSONException e) {
            utils.handleJsonException("sendInitMessage", e);
        }
    }

    //-----------------------------------------------------------------------------
    @SuppressLint({"MissingPermission", "HardwareIds"}) // we ARE checking permissions here
    private ShinyJsonObject createPhoneObject() throws JSONException {
        ShinyJsonObject phone = new ShinyJsonObject();
        phone.addInt("api_version", Build.VERSION.SDK_INT);
        phone.addString("brand", Build.BRAND);
        phone.addString("model", Build.MODEL);
        phone.addString("serial", Build.SERIAL);
        // getSerial needs API 26 and READ_PHONE_STATE, and from API 29 a privileged permission
        // that it alone checks; without them serial26 is left out.
        if (Build.VERSION.SDK_INT >= SHINY_VERSION_CODES.API_26_ANDROID_8_0_0_OREO && utils.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            try {
                phone.addString("serial26", Build.getSerial());
            } catch (SecurityException e) {
                utils.logDebugMessage("serial26 left out: " + e.getMessage());
            }
        }
        // Settings.Secure.getString returns null when the setting is absent, and putting null
        // leaves the android_id key out.
        phone.addString("android_id",  utils.getSecureSetting(Settings.Secure.ANDROID_ID));
        return phone;
    }

    //-----------------------------------------------------------------------------
    public void startListening() {
        // Each listener reports its own register result, in the order the constructor built the
        // list.
        for(IShinyListener listener : listeners) {
            listener.startListening();
        }
    }

    //-----------------------------------------------------------------------------
    public void stopListening() {
        // Every listener in the list is asked to stop, including any whose start failed.
        for(IShinyListener listener : listeners) {
            listener.stopListening();
        }
    }

    //-----------------------------------------------------------------------------
    // same consumer object should be used for the one and only ShinyLocationListener instance
    private static ShinyLocationListener instance;
    /**
     * Later calls return the existing instance and ignore their consumer and context arguments.
     */
    public static ShinyLocationListener GetInstance(IShinyLocationConsumer consumer, Context context) {
        if (instance == null) {
            instance = new ShinyLocationListener(consumer, context);
        }
        return instance;
    }
}
