/*
 * Wraps one LocationManager provider, GPS or network as created by ShinyLocationListener, as a
 * location source. startListening registers this object for updates every LOCATION_UPDATE_INTERVAL
 * ms, and the framework then calls back with new fixes, status changes and enable or disable
 * events, each turned into a JSON message through ShinyLocationUtils. The provider string given to
 * the constructor also serves as the name in register and unregister messages.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import org.json.JSONException;

class ShinyLocationManagerListener implements IShinyListener, LocationListener {
    private ShinyLocationUtils utils;
    private String provider;

    ShinyLocationManagerListener(String provider, ShinyLocationUtils utils) {
        this.utils = utils;
        this.provider = provider;
    }

    @SuppressLint("MissingPermission")
    public void startListening() {
        try {
            // A minimum distance of 0 means updates are limited only by the 1000 ms interval; any
            // Throwable from the request, such as a SecurityException when location permission is
            // missing, is sent as an "exception" register result instead of propagating.
            utils.getLocationManager().requestLocationUpdates(provider, ShinyLocationUtils.LOCATION_UPDATE_INTERVAL, 0, this);
            utils.sendRegisterMessage(getProviderName(), true);
        }
        catch (Throwable e) {
            utils.sendRegisterMessage(getProviderName(), e);
        }
    }

    @SuppressLint("MissingPermission")
    public void stopListening() {
        utils.getLocationManager().removeUpdates(this);
        // The unregister message reports success after removeUpdates returns.
        utils.sendUnregisterMessage(getProviderName());
    }

    public String getProviderName() {
        return provider;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            ShinyJsonObject shiny = utils.locationToJson(location);
            // Fixes are tagged by their own provider, "gps" or "net"; a fix from any other
            // provider is converted but not sent.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                utils.sendJson("gps", shiny);
            }
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                utils.sendJson("net", shiny);
            }
        }
        catch (JSONException e) {
            utils.handleJsonException("onLocationChanged", e);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        try {
            ShinyJsonObject shiny = new ShinyJsonObject();
            // Status codes outside the three known constants are sent as "unknown"; the provider
            // here is the callback argument, which shadows the field.
            String statusString = "unknown";
            switch (status) {
                case LocationProvider.AVAILABLE:
                    statusString = "AVAILABLE";
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    statusString = "OUT_OF_SERVICE";
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    statusString = "TEMPORARILY_UNAVAILABLE";
                    break;
            }
            shiny.addString("provider", provider);
            shiny.addString("status", statusString);
            // A null extras Bundle is written as JSON null.
            shiny.addBundle("extras", extras);
            utils.sendJson("providerStatus", shiny);
        }
        catch (JSONException e) {
            utils.handleJsonException("onStatusChanged", e);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        try {
            ShinyJsonObject shiny = new ShinyJsonObject();
            // Enable and disable messages carry only the provider name.
            shiny.addString("provider", provider);
            utils.sendJson("enable", shiny);
        }
        catch (JSONException e) {
            utils.handleJsonException("onProviderEnabled", e);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        try {
            ShinyJsonObject shiny = new ShinyJsonObject();
            shiny.addString("provider", provider);
            utils.sendJson("disable", shiny);
        }
        catch (JSONException e) {
            utils.handleJsonException("onProviderDisabled", e);
        }
    }
}
