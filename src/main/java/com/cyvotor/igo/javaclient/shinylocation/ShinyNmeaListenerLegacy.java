/*
 * Forwards raw NMEA sentences through the older GpsStatus.NmeaListener interface. It tags each
 * message "nmea" and reports under its own provider name. Both registration and removal look up
 * and invoke the LocationManager methods by reflection. Any failure on either path is caught and
 * reported through utils rather than thrown, including a missing method or a failed invoke. Each
 * received sentence is packed into a JSON object with its timestamp and sent.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.annotation.SuppressLint;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.json.JSONException;

class ShinyNmeaListenerLegacy implements IShinyListener, GpsStatus.NmeaListener
{
    private ShinyLocationUtils utils;

    ShinyNmeaListenerLegacy(ShinyLocationUtils utils)
    {
        this.utils = utils;
    }

    /**
     * Registers via reflection, since the GpsStatus.NmeaListener overload is not
     * available at compile time on newer SDKs.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void startListening()
    {
        //noinspection deprecation
        try
        {
            LocationManager locationManager = utils.getLocationManager();
            // invoke returns an Object, which is cast to Boolean and unboxed. A null result would
            // throw here, be caught below and be reported as a failed registration.
            boolean registered = (Boolean) LocationManager.class.getMethod("addNmeaListener",
                    GpsStatus.NmeaListener.class).invoke(locationManager,this);
            utils.sendRegisterMessage(getProviderName(), registered);
        }
        catch(Throwable t)
        {
            utils.sendRegisterMessage(getProviderName(), t);
        }
    }

    @Override
    public void stopListening()
    {
        //noinspection deprecation
        try
        {
            LocationManager locationManager = utils.getLocationManager();
            LocationManager.class.getMethod("removeNmeaListener",
                    GpsStatus.NmeaListener.class).invoke(locationManager,this);
            // This is reached only when the reflective removal did not throw. Otherwise the
            // throwable is reported instead.
            utils.sendUnregisterMessage(getProviderName());
        }
        catch(Throwable t)
        {
            utils.sendUnregisterMessage(getProviderName(), t);
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea)
    {
        try
        {
            ShinyJsonObject jsonObject = new ShinyJsonObject();
            jsonObject.addString("nmea", nmea);
            jsonObject.addLong("timestamp", timestamp);
            utils.sendJson("nmea", jsonObject);
        }
        catch(JSONException e)
        {
            // The callback name is passed along so the error can be traced to this listener's
            // path.
            utils.handleJsonException("onNmeaReceived", e);
        }
    }

    @Override
    public String getProviderName()
    {
        return "NNG!Nmea";
    }
}
