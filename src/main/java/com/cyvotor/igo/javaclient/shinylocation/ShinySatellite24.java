/*
 * Holds a snapshot of one satellite entry, read from a GnssStatus by its index and used to build
 * delta JSON records. The constructor fills the shared base fields. It adds the constellation
 * type, satellite id and signal strength, and on Android 8.0 and later the carrier frequency when
 * the platform reports one. getDifference writes the constellation name and svid every time. It
 * then writes only the fields that differ from the given previous snapshot, or all of them when
 * previous is null.
 */
package com.cyvotor.igo.javaclient.shinylocation;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.os.Build;

import java.util.OptionalDouble;

import org.json.JSONException;

@TargetApi(SHINY_VERSION_CODES.API_24_ANDROID_7_0_NOUGAT)
final class ShinySatellite24 extends ShinySatelliteCommon
{
    public int constellation;
    public int svid;
    public double cnzero;
    public OptionalDouble carrierFrequency26;

    public ShinySatellite24(GnssStatus status, int n)
    {
        super();
        this.azimuth = status.getAzimuthDegrees(n);
        this.elevation = status.getElevationDegrees(n);
        this.hasAlmanac = status.hasAlmanacData(n);
        this.hasEphemeris = status.hasEphemerisData(n);
        this.usedInFix = status.usedInFix(n);
        this.constellation = status.getConstellationType(n);
        this.svid = status.getSvid(n);
        this.cnzero = status.getCn0DbHz(n);
        // The SDK check runs first, so hasCarrierFrequencyHz is only called where it exists. The
        // field is never left null, because getDifference calls equals on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && status.hasCarrierFrequencyHz(n))
            this.carrierFrequency26 = OptionalDouble.of(status.getCarrierFrequencyHz(n));
        else
            this.carrierFrequency26 = OptionalDouble.empty();
    }

    public ShinyJsonObject getDifference(ShinySatellite24 previous) throws JSONException
    {
        ShinyJsonObject result = new ShinyJsonObject();
        // Constellation and svid are always written, so each delta can be matched to its satellite
        // even when nothing else changed.
        result.addString("constellation", constellationToString(this.constellation));
        result.addInt("svid", this.svid);
        addDifference(result, previous);
        // The comparison is exact. A previous value of 30.0 with a current 30.0 omits the key,
        // while a current 31.5 writes cnzero as 31.5.
        if(previous==null||previous.cnzero!=this.cnzero)
            result.addDouble("cnzero", this.cnzero);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            if (previous == null ||
                    !previous.carrierFrequency26.equals(this.carrierFrequency26))
                result.addOptionalDouble("carrierFrequency26", this.carrierFrequency26.orElse(0),
                        this.carrierFrequency26.isPresent());
        }
        return result;
    }

    private String constellationToString(int constellation)
    {
        switch(constellation)
        {
            case GnssStatus.CONSTELLATION_BEIDOU:
                return "beidou";
            case GnssStatus.CONSTELLATION_GALILEO:
                return "galileo";
            case GnssStatus.CONSTELLATION_GLONASS:
                return "glonass";
            case GnssStatus.CONSTELLATION_GPS:
                return "gps";
            case GnssStatus.CONSTELLATION_QZSS:
                return "qzss";
            case GnssStatus.CONSTELLATION_SBAS:
                return "sbas";
            case GnssStatus.CONSTELLATION_UNKNOWN:
                return "unknown";
            default:
                // Values outside the listed constants map to "unmapped", which stays distinct from
                // the platform's own unknown constellation.
                return "unmapped";
        }
    }
}
