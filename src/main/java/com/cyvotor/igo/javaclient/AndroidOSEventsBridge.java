/*
 * Catches media mount and eject broadcasts and passes them on to the native side through
 * AndroidGo. register() subscribes the shared instance on the application context and unregister()
 * removes it, so the two calls must be paired. onReceive passes both actions to
 * externalMemoryChangedEvent, which checks whether the mounted or ejected path holds the
 * configured sdcard directory. A match sends an sdcard-changed event with only the removal flag,
 * and any other path sends a removable-storage event that also carries the path.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

// used for external memory and intent event catching
public class AndroidOSEventsBridge extends BroadcastReceiver implements IReceiver
{

    private static final String logname = "AndroidOSEventsBridge";

    /**
     * Shared instance used for both registering and unregistering.
     */
    public static AndroidOSEventsBridge instance = new AndroidOSEventsBridge();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        DebugLogger.D5(logname,"Received event: IntentContent is: " + intent.toString());
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_EJECT) ||
                action.equals(Intent.ACTION_MEDIA_MOUNTED))
        {
            externalMemoryChangedEvent(intent);
        }
        else
        {
            DebugLogger.D2(logname, "Got wrong intent. Please implement it. Action = " + action);
        }

    }

    @Override
    public void register()
    {
        DebugLogger.D3(logname, "Registering!");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, and a filter with no data scheme does not match
        // intents that carry data.
        intentFilter.addDataScheme("file");

        Application.anApplication.registerReceiver(this, intentFilter);
    }

    @Override
    public void unregister()
    {
        Application.anApplication.unregisterReceiver(this);
    }


    private void externalMemoryChangedEvent(Intent intent)
    {
        // With no activity the event is dropped.
        if (Application.getIgoActivity() == null)
        {
            DebugLogger.D1(logname, "MainActivity is null!", null);
            return;
        }

        String fileName = intent.getData().getEncodedPath();

        DebugLogger.D5(logname, "File is = " + fileName + " sdCardDir is = " + Config.sdcardDir);


        boolean isSdEvent;
        // For a path "/mnt/sdcard" and a sdcardDir of "/mnt/sdcard/iGO", the prefix "/mnt/sdcard/"
        // matches; the added slash keeps "/mnt/sd" from matching, and a sdcardDir equal to the
        // path itself gives false.
        if (Config.sdcardDir.startsWith(fileName + "/"))
        {
            isSdEvent = true;
        }
        else
        {
            isSdEvent = false;
        }

        // Eject gives true and mount gives false.
        boolean removal = !intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED);

        DebugLogger.D3(logname, "Sending " + (isSdEvent ? "SDCARD_CHANGED_EVENT" : "REMOVABLE_STORAGE_DEVICE_EVENT")
                + " with removal = " + removal + " path =\"" + fileName + "\"");

        AndroidGo igo = AndroidGo.getInstance();
        if (isSdEvent)
        {
            igo.callIgo("os.event.sdcard_changed", null, removal);
        }
        else
        {
            igo.callIgo("os.event.removable_storage_device_changed", null, removal, fileName);
        }

    }
}
