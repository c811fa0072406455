/*
 * Reacts to SD card events that concern the card at Config.sdcardDir. An eject or bad removal
 * exits the application. A mount reloads the configuration and, if the card is usable, starts
 * either the server in the background or the main activity in the foreground. The choice depends
 * on whether the mount falls inside the boot-time wait window that starts at the boot time
 * BootReceiver records.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.ServerRunner;

import java.io.File;
import java.io.IOException;

public final class MediaReceiver extends BroadcastReceiver implements IReceiver {

    private static final String logname="MediaReceiver";
    
    /** An instance of MediaReceiver */
    public static final MediaReceiver instance = new MediaReceiver();

    @Override
    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL );
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry the volume as a file: URI, and match only a filter with that scheme.
        filter.addDataScheme("file");
        Application.anApplication.registerReceiver(this, filter);
    }

    @Override
    public void unregister() {
        Application.anApplication.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        DebugLogger.D5(logname, intent.toString());

        String action = intent.getAction();
        
        // The media broadcasts this receiver registers for carry the volume path as the intent
        // data.
        String path = intent.getData().getEncodedPath();
        
        // Only process broadcast if intent is relevant to our card. Allow 
        // processing if path in intent is directly the Config.sdcardDir or is
        // one of its parent folders.
        if (path != null && Config.sdcardDir != null) {
            File receivedPath = new File(path);
            File ourPath = new File(Config.sdcardDir);
            
            try {
                // Appending / before the prefix test compares whole path segments. A card at
                // /mnt/sdcard/x is kept for a broadcast about /mnt/sdcard, while /mnt/sdcard2 is
                // not taken as lying under /mnt/sdcard.
                if (!(ourPath.getCanonicalPath() + "/").startsWith(receivedPath.getCanonicalPath() + "/")) {
                    DebugLogger.D3(logname, "Irrelevant media, intent discarded. " +
                                            "Received path='" + path + "' own path='" +
                                            Config.sdcardDir + "'.");
                    return;
                }
            } catch (IOException e) {
                // If either path cannot be resolved, the intent is handled anyway.
                DebugLogger.D3(logname, "IOException caught while checking intent.");
            }
        }
        
        if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
            // The SD card is gone, so exit.
            DebugLogger.D3(
                logname,
                "SD card was removed. Exiting.");
            Application.exit(true);
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
            // Start if the card is usable now
            if (Application.checkForSDCard(false)){
                
                boolean validStartTimeSet = false;
                long startTime = Application.getBootTime();
                // -1 means no boot time was recorded, so the mount counts as a later insertion.
                // Example: boot recorded at 10000 ms, wait 30000 ms and mount at 25000 ms give
                // 40000 > 25000, so this is the boot-time mount.
                if (startTime != -1)
                    validStartTimeSet = (startTime +
                            Config.getInt("android", "wait_for_sdcard_on_boot", Config.def_wait_for_sdcard_on_boot)) >
                            SystemClock.elapsedRealtime();
                
                if (validStartTimeSet) {
                    if (Config.getBool("android", "start_on_boot", Config.def_start_on_boot)) {
                        DebugLogger.D3(logname, "starting in background");
                        // A mount inside the boot window starts the server in the background,
                        // mirroring what BootReceiver would do.
                        ServerRunner.startServerAfterMediaScan(true);
                    }
                    else
                        DebugLogger.D3(logname, "start_on_boot is disabled");
                }
                else {
                    // Outside the window the mount is taken as a card inserted later, so
                    // start_on_insert_sdcard decides whether to start.
                    if (Config.getBool("android", "start_on_insert_sdcard", Config.def_start_on_insert_sdcard)) {
                        DebugLogger.D3(logname, "starting in foreground");
                        IgoActivity.startInForeground(0);
                    }
                    else
                        DebugLogger.D3(logname, "start_on_insert_sdcard is disabled");
                }
            }
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            Application.setMediaScanning(true);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            Application.setMediaScanning(false);
        }
    }

}
