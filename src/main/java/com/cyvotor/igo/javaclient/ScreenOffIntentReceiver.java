/*
 * Ends the application when the screen turns off. A single shared instance registers itself with
 * the application context for the screen-off broadcast, and on that action its receiver calls
 * Application.exit(true). A static flag keeps repeated register or unregister calls from acting
 * twice.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class ScreenOffIntentReceiver extends BroadcastReceiver implements IReceiver {
    private static final String logname = "ScreenOffIntentReceiver";
    /**
     * Static, so one flag covers every instance; it guards unregister, since Android throws when a
     * receiver that is not registered is unregistered.
     */
    private static boolean isRegistered = false;

    public static final ScreenOffIntentReceiver instance = new ScreenOffIntentReceiver();

    private static final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

    @Override
	public void register()
    {
        if (! isRegistered)
        {
            DebugLogger.D3(logname, "Registering ScreenOffIntentReceiver");
            Application.anApplication.
                    registerReceiver(this, intentFilter);
            isRegistered = true;
        }
    }

    @Override
	public void unregister()
    {
        if( isRegistered )
        {
            Application.anApplication.
                    unregisterReceiver(this);
            isRegistered = false;
        }
    }

    @Override
	public void onReceive(Context context, Intent intent)
    {
        DebugLogger.D5(logname, intent.toString());
        // The filter admits only screen-off, so this check is a second guard.
        if (intent.getAction().equals(
                Intent.ACTION_SCREEN_OFF))
        {
            DebugLogger.D3(logname, "Exiting...");
            Application.exit(true);
        }
    }
}
