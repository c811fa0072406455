/*
 * Keeps a process-wide GPS accuracy override in static fields, which are fed from two sources.
 * ovrAccuracyNmea parses $GPGGA sentences and converts their HDOP to meters. guessAccuracy
 * estimates accuracy from how many satellites were used in the fix. Both feed overrideAccuracy,
 * and once any NMEA value has arrived the satellite-count guesses are ignored for the rest of the
 * process. Readers get the current result through the two getters.
 */
package com.cyvotor.igo.javaclient.gps;

import android.location.GpsSatellite;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/*
 * Overrides the reported GPS accuracy with values derived from NMEA $GPGGA
 * messages or, when no NMEA data arrives, from the number of satellites used in fix.
 */
public final class GpsHacks {
    public static final double DOP_AVERAGE_VALUE = 3.0;
    public static final double DOP_BAD_VALUE = 6.0;

    private static boolean ovrHasAccuracy;
    private static float ovrFlAccuracy;
    /**
     * Set to true on the first NMEA update and never cleared here, so from then on NMEA takes
     * priority.
     */
    private static boolean hasNmea = false;
    
    public static boolean getOvrHasAccuracy() {
        return ovrHasAccuracy;
    }
    public static float getOvrFlAccuracy() {
        return ovrFlAccuracy;
    }
    
    public static void overrideAccuracy(boolean ovrHasAccuracy, float flAccuracyMeters, boolean isNmea) {
        if (isNmea) {
            if (!hasNmea) DebugLogger.D3("accuracy_workaround", "NMEA works and sends GPGGA messages.");
            hasNmea = true;
        }
        // Satellite guesses apply only while no NMEA data has been seen; NMEA values always apply.
        if (isNmea || !hasNmea) {
            GpsHacks.ovrHasAccuracy = ovrHasAccuracy;
            GpsHacks.ovrFlAccuracy = flAccuracyMeters;
        }
    }
    
    public static void guessAccuracy(Iterable<GpsSatellite> sats) {
        int used = 0;
        for (GpsSatellite sat : sats) {
            if (sat.usedInFix()) used++;
        }
        boolean hasAccuracy = false;
        float flAccuracy = 0.0f;
        // Fewer than five used satellites gives no accuracy (0 m), exactly five gives 25 m, and
        // six or more gives 5 m.
        if (used >= 5) {
            hasAccuracy = true;
            flAccuracy = 25.0f;
            if (used >= 6) flAccuracy = 5.0f;
        }
        overrideAccuracy(hasAccuracy, flAccuracy, false);
    }
    
    private static final int NMEA_GPGGA_MINLEN = 10;
    private static final int NMEA_GPGGA_FIX = 6;
    private static final int NMEA_GPGGA_ACC = 8;
    /**
     * Scales linearly so that an HDOP equal to DOP_BAD_VALUE maps to the configured horizontal
     * threshold. For example, HDOP 3.0 (DOP_AVERAGE_VALUE) yields half the threshold, and HDOP 0
     * yields 0.
     */
    public static float convertHdopToMeters(float hdop) {
        return (float)((Config.horizontal_accuracy_treshold * hdop) / (DOP_BAD_VALUE));
    }
    
    // $GPGGA: field 6 is the fix quality, field 8 the horizontal dilution of precision
    public static boolean ovrAccuracyNmea(String nmea) {
        if (!nmea.startsWith("$GPGGA,")) return false;
        // Index 0 holds the "$GPGGA" tag, so the data fields are counted from index 1.
        String[] fields = nmea.split(",");
        if (fields.length < NMEA_GPGGA_MINLEN) {
            DebugLogger.D3("accuracy_workaround", "Malformed NMEA message, $GPGAA has " + fields.length + " fields: " + nmea);
            return false;
        }
        final boolean fix = Integer.parseInt(fields[NMEA_GPGGA_FIX]) != 0;
        float accuracy = 0.0f;
        // Without a fix the HDOP field is not read and the accuracy stays 0, reported with
        // hasAccuracy false. Parse exceptions from either field are not caught here.
        if (fix) accuracy = Float.parseFloat(fields[NMEA_GPGGA_ACC]);
        accuracy = convertHdopToMeters(accuracy);
        overrideAccuracy(fix, accuracy, true);
        return true;
    }
}
