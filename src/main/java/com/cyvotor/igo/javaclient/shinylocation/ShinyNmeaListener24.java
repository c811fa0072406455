/*
 * Forwards raw NMEA sentences from the platform location service on Android 7.0 and later.
 * startListening registers this object with the location manager held by the shared utils, then
 * reports success, refusal or any thrown error under the provider name. Each sentence then arrives
 * in onNmeaMessage and is sent as a JSON object tagged "nmea24", holding the sentence and its
 * timestamp. stopListening removes the registration and reports that.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.location.OnNmeaMessageListener;

import org.json.JSONException;

@TargetApi(SHINY_VERSION_CODES.API_24_ANDROID_7_0_NOUGAT)
class ShinyNmeaListener24 implements IShinyListener, OnNmeaMessageListener
{
    private ShinyLocationUtils utils;

    ShinyNmeaListener24(ShinyLocationUtils utils)
    {
        this.utils = utils;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startListening()
    {
        try
        {
            // The returned flag shows whether registration took, so a refusal is reported just
            // like success.
            boolean registered = utils.getLocationManager().addNmeaListener(this);
            utils.sendRegisterMessage(getProviderName(), registered);
        }
        catch(Throwable e)
        {
            utils.sendRegisterMessage(getProviderName(), e);
        }
    }

    @Override
    public void stopListening()
    {
        // Unlike startListening, this has no catch, so an error from removal reaches the caller
        // and no unregister message is sent.
        utils.getLocationManager().removeNmeaListener(this);
        utils.sendUnregisterMessage(getProviderName());
    }

    @Override
    public void onNmeaMessage(String message, long timestamp)
    {
        try
        {
            ShinyJsonObject jsonObject = new ShinyJsonObject();
            jsonObject.addString("nmea", message);
            jsonObject.addLong("timestamp", timestamp);
            utils.sendJson("nmea24", jsonObject);
        }
        catch(JSONException e)
        {
            // A JSON error goes to utils with the callback name and does not propagate out of the
            // callback.
            utils.handleJsonException("onNmeaMessage", e);
        }
    }

    @Override
    public String getProviderName()
    {
        return "NNG!Nmea24";
    }
}
