package com.cyvotor.igo.javaclient.shinylocation;

import org.json.JSONException;

abstract class ShinySatelliteCommon
{
    public double azimuth;
    public double elevation;
    public boolean hasAlmanac;
    public boolean hasEphemeris;
    public boolean usedInFix;

    /**
     * Writes only the fields that differ from previous, or all of them when previous is null. The
     * doubles are compared exactly, so any change is reported.
     */
    public ShinyJsonObject addDifference(ShinyJsonObject result, ShinySatelliteCommon previous) throws JSONException
    {
        if(previous==null||previous.azimuth!=azimuth)
            result.addDouble("azimuth", azimuth);
        if(previous==null||previous.elevation!=elevation)
            result.addDouble("elevation", elevation);
        if(previous==null||previous.hasAlmanac!=hasAlmanac)
            result.addBool("hasAlmanac", hasAlmanac);
        if(previous==null||previous.hasEphemeris!=hasEphemeris)
            result.addBool("hasEphemeris", hasEphemeris);
        if(previous==null||previous.usedInFix!=usedInFix)
            result.addBool("usedInFix", usedInFix);
        return result;
    }
}
