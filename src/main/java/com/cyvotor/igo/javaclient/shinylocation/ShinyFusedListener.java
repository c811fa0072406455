/*
 * Streams fused location fixes and availability changes from the Google Play services location API
 * to the consumer as JSON. startListening asks for high-accuracy updates every
 * LOCATION_UPDATE_INTERVAL ms with this object as the callback, so the client then calls
 * onLocationResult and onLocationAvailability, and each converts its data through
 * ShinyLocationUtils and sends it with sendJson. Register results arrive later from the task
 * listeners, while stopListening reports unregistering at once. ShinyLocationListener creates it
 * only when Play services report SUCCESS.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.annotation.SuppressLint;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

import org.json.JSONException;

//-----------------------------------------------------------------------------
class ShinyFusedListener extends LocationCallback implements IShinyListener {
    /**
     * Obtained once in the constructor from the utils context and used for both requesting and
     * removing updates; removal matches on the callback object, which is this listener itself.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    private ShinyLocationUtils utils;

    //-----------------------------------------------------------------------------
    ShinyFusedListener(ShinyLocationUtils utils) {
        this.utils = utils;
        //noinspection MissingPermission
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(utils.getContext());
    }

    //-----------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    public void startListening() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(ShinyLocationUtils.LOCATION_UPDATE_INTERVAL);
        // With the fastest interval equal to the normal one, updates are not delivered more often
        // than once per 1000 ms.
        locationRequest.setFastestInterval(ShinyLocationUtils.LOCATION_UPDATE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // The settings check runs alongside the update request and does not gate it: a failure
        // only logs a debug line, and updates are still requested below.
        Task<LocationSettingsResponse> locationSettingsResponseTask =
                LocationServices.getSettingsClient(utils.getContext()).checkLocationSettings(builder.build());
        locationSettingsResponseTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                utils.logDebugMessage("Location settings are not good enough for FusedLocation");
            }
        });
        // A null looper makes callbacks arrive on the calling thread's looper; the returned task
        // resolves later, so the register message is sent from its listeners rather than here.
        Task<Void> task = fusedLocationProviderClient.requestLocationUpdates(locationRequest, this, null);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The outer-class reference is needed because inside the anonymous listener this
                // is the listener itself.
                utils.sendRegisterMessage(ShinyFusedListener.this.getProviderName(), true);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                utils.sendRegisterMessage(ShinyFusedListener.this.getProviderName(), e);
            }
        });
    }

    //-----------------------------------------------------------------------------
    public void stopListening() {
        // The removal task is not awaited, and the unregister message that follows reports
        // success.
        fusedLocationProviderClient.removeLocationUpdates(this);
        utils.sendUnregisterMessage(getProviderName());
    }

    //-----------------------------------------------------------------------------
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        try {
            ShinyJsonObject shiny = new ShinyJsonObject();
            // Sent as {"fusedAvailable":{"isLocationAvailable":...}} plus the javaTick field added
            // by sendJson.
            shiny.addBool("isLocationAvailable", locationAvailability.isLocationAvailable());
            utils.sendJson("fusedAvailable", shiny);
        }
        catch (JSONException e) {
            utils.handleJsonException("onLocationAvailability", e);
        }
    }

    //-----------------------------------------------------------------------------
    public void onLocationResult(LocationResult locationResult) {
        List<Location> locationList = locationResult.getLocations();
        try {
            // Each location in the batch becomes its own "fused" message, with isLast true only on
            // the final one; for three locations the flags are false, false, true. A JSONException
            // ends the loop, so later locations in that batch are not sent.
            for (int i = 0; i < locationList.size(); ++i) {
                ShinyJsonObject shiny = new ShinyJsonObject();
                Location location = locationList.get(i);
                shiny.addObject("location", utils.locationToJson(location));
                shiny.addBool("isLast", i == locationList.size() - 1);
                utils.sendJson("fused", shiny);
            }
        }
        catch (JSONException e) {
            utils.handleJsonException("onLocationResult", e);
        }
    }

    //-----------------------------------------------------------------------------
    @Override
    public String getProviderName() {
        // Fixed name put in this listener's register and unregister messages.
        return "NNG!Fused";
    }
}
