/*
 * Holds a snapshot of one satellite from the older GpsSatellite API, copying the shared fields
 * plus PRN and SNR. getDifference always writes the PRN to identify the satellite. It then writes
 * only the fields that changed since previous, or all of them when previous is null.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.location.GpsSatellite;

import org.json.JSONException;

final class ShinySatelliteLegacy extends ShinySatelliteCommon
{
    public int prn;
    public double snr;

    public ShinySatelliteLegacy(GpsSatellite sat)
    {
        super();
        this.azimuth = sat.getAzimuth();
        this.elevation = sat.getElevation();
        this.hasAlmanac = sat.hasAlmanac();
        this.hasEphemeris = sat.hasEphemeris();
        this.usedInFix = sat.usedInFix();
        this.prn = sat.getPrn();
        this.snr = sat.getSnr();
    }

    public ShinyJsonObject getDifference(ShinySatelliteLegacy previous) throws JSONException
    {
        ShinyJsonObject result = new ShinyJsonObject();
        result.addInt("prn", this.prn);
        addDifference(result, previous);
        if(previous == null || previous.snr != this.snr)
            result.addDouble("snr", this.snr);
        return result;
    }
}
