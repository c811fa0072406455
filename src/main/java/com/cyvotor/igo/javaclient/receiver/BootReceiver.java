/*
 * On device boot, records the boot time. If start_on_boot is enabled, it then starts the server on
 * a background thread after reloading the configuration and waiting for the SD card.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;

@SuppressLint("UnsafeProtectedBroadcastReceiver")
public class BootReceiver extends BroadcastReceiver {

    private static final String logname="BootReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {

        DebugLogger.D5(logname, "onReceive");

        // Recorded before the start_on_boot check. MediaReceiver compares this time with the SD
        // card wait window to tell a boot-time mount from a later card insertion.
        Application.setBootTime(SystemClock.elapsedRealtime());

        if (Config.getBool("android", "start_on_boot", Config.def_start_on_boot)) {
            // Runs on its own thread because it may sleep for the configured wait, which would
            // otherwise block onReceive.
            new Thread(logname){
                @Override
                public void run() {

                    // Reload configuration
                    Config.reload(Config.RELOAD_AT_BOOT_RECEIVE);

                    // If SD card is not present on device boot wait for it
                    // to appear for some period of time (defined in sys.txt)
                    if (!Application.checkForSDCard(false)) {
                        try {
                            // An interrupted sleep just ends the wait early; the card check that
                            // follows still decides whether to go on.
                            Thread.sleep(Config.getInt(
                                    "android",
                                    "wait_for_sdcard_on_boot",
                                    Config.def_wait_for_sdcard_on_boot));
                        } catch (InterruptedException e) {}
                    }

                    Application.reInit();

                    // If SD card was never present quit
                    if (!Application.checkForSDCard(false))
                        return;

                    // Passes true exactly when background_navigation is disabled in the gps
                    // section.
                    ServerRunner.startServerAfterMediaScan(
                            !Config.getBool(
                                    "gps",
                                    "background_navigation",
                                     Config.def_background_navigation));
                }
            }.start();
        }
        else
            DebugLogger.D3(logname, "start_on_boot is disabled in sys.txt");

        DebugLogger.D5(logname, "onReceive completed");
    }
}
