/*
 * Keeps a process-wide GPS accuracy override in static fields, fed either by a guess from how many
 * satellites are used in the fix or by the HDOP field of NMEA GPGGA sentences. Both sources end in
 * overrideAccuracy, and once any NMEA value has arrived, satellite guesses no longer overwrite the
 * stored values. Other code reads the result through getOvrHasAccuracy and getOvrFlAccuracy.
 */
package com.cyvotor.igo.javaclient.gps;

import android.location.GpsSatellite;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;

public final class GpsHacks
{
    /**
     * Guesstimation of current accuracy based on number of satellites used in fix.
     *
     * @param sats
     *            Satellites in view
     */
    public static void guessAccuracy(Iterable<GpsSatellite> sats)
    {
        float accuracy = 0;
        boolean hasAccuracy = false;
        int sats_used = 0;
        int all_sats = 0;
        for (GpsSatellite gpsSatellite : sats) {
            all_sats ++;
            if (gpsSatellite.usedInFix())
                ++sats_used;
        }
        // Fewer than five used satellites store hasAccuracy false with 0 m, exactly five store 25
        // m, and six or more store 5 m.
        if (sats_used >= 5) {
            hasAccuracy = true;
            accuracy = 25;
            if (sats_used >= 6) {
                accuracy = 5;
            }
        }
        overrideAccuracy(hasAccuracy, accuracy, false);
    }
    
    public static boolean getOvrHasAccuracy() { return ovrHasAccuracy; }
    public static float getOvrFlAccuracy() { return ovrFlAccuracy; }
    
    /**
     * @param ovrHasAccuracy
     *            Good/bad
     * @param ovrFlAccuracy
     *            Value in meters.
     * @param isNmea
     *            Comming from driver/hardware
     */
    public static void overrideAccuracy(boolean ovrHasAccuracy, float ovrFlAccuracy,
            boolean isNmea)
    {
        //if we receive accuracy from NMEA it's always better than we can guess
        if (isNmea) {
            if (hasNmea == false) {
                hasNmea = true;
                Application.D3("accuracy_workaround",
                        "NMEA works and sends GPGGA messages.");
            }
        }
        // hasNmea latches true on the first NMEA call and is never reset, so from then on only
        // NMEA calls change the stored values.
        if (isNmea || !hasNmea) {
            GpsHacks.ovrHasAccuracy = ovrHasAccuracy;
            GpsHacks.ovrFlAccuracy = ovrFlAccuracy;
        }
    }

    private static boolean ovrHasAccuracy = false;
    private static float ovrFlAccuracy = 0.0f;
    private static boolean hasNmea = false;

    /**
     * @return true if a well-formed GPGGA message was used to override the accuracy
     */
    public static boolean ovrAccuracyNmea(String nmeaMsg)
    {
        final String nmea_gpgga = "$GPGGA,";
        boolean ovrAccuracy = nmeaMsg.startsWith(nmea_gpgga);
        if (ovrAccuracy) {
            String[] parts = nmeaMsg.split(",");
            // String.split drops trailing empty strings, so a short count can come from empty
            // trailing fields as well as from a truncated sentence.
            if (parts.length < NMEA_GPGGA_MINLEN) {
                ovrAccuracy = false;
                Application.D3("accuracy_workaround",
                        "Malformed NMEA message, $GPGAA has " + parts.length + " fields: "
                                + nmeaMsg);
            }
            else {
                // An empty or non-numeric fix or HDOP field makes the message malformed.
                try {
                    int fixQual = Integer.parseInt(parts[NMEA_GPGGA_FIX]); 
                    // A fix quality of 0 means no fix, so HDOP is not parsed and 0 m is stored
                    // with hasAccuracy false.
                    boolean hasFix = fixQual != 0;
                    float fixHdop = hasFix ? Float.parseFloat(parts[NMEA_GPGGA_ACC]) : 0.0f;
                     
                    overrideAccuracy(hasFix, convertHdopToMeters(fixHdop), true);
                } catch (NumberFormatException e) {
                    ovrAccuracy = false;
                    Application.D3("accuracy_workaround", "Malformed NMEA message: " + nmeaMsg);
                }
            }
        }
        return ovrAccuracy;
    }

    public static float convertHdopToMeters(float hdop)
    {
        // Linear scale where an HDOP equal to DOP_BAD_VALUE maps to the configured threshold; for
        // example, HDOP 3 gives half the threshold.
        return (float) (Config.horizontal_accuracy_treshold * hdop / DOP_BAD_VALUE);
    }

    public static final double DOP_AVERAGE_VALUE = 3.0;
    public static final double DOP_BAD_VALUE = 6.0;
    private static final int NMEA_GPGGA_MINLEN = 10; 
    /**
     * Indices count from the "$GPGGA" token at 0, so 6 is the fix quality field and 8 is HDOP.
     */
    private static final int NMEA_GPGGA_FIX = 6; 
    private static final int NMEA_GPGGA_ACC = 8; 
}
