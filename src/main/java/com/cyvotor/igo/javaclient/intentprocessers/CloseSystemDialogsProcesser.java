/*
 * A single shared broadcast receiver that, while registered on the application context, answers
 * the system's close-system-dialogs broadcast with the "sc_longBack" UI call. Broadcasts flagged
 * with IgoActivity.EXTRA_IS_INTERNAL_EVENT are only logged, so events the app raises itself do not
 * trigger that call.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class CloseSystemDialogsProcesser extends BroadcastReceiver implements IReceiver {
    private static final String TAG = "CloseSystemDialogsProcesser";
    
    public static final CloseSystemDialogsProcesser instance = new CloseSystemDialogsProcesser();
    
    /**
     * Makes repeated register or unregister calls no-ops, instead of registering twice or
     * unregistering a receiver that is not registered.
     */
    private boolean mRegistered = false;
    
    /**
     * Private, so the shared instance field is the only receiver object.
     */
    private CloseSystemDialogsProcesser() {
        super();
    }
    
    public void register() {
        if (!mRegistered) {
            DebugLogger.D3(TAG, "registering broadcast receiver");
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            Application.anApplication.registerReceiver(this, filter);
            mRegistered = true;
        }
    }
    
    public void unregister() {
        if (mRegistered) {
            DebugLogger.D3(TAG, "unregistering broadcast receiver");
            Application.anApplication.unregisterReceiver(this);
            mRegistered = false;
        }
    }
    
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            if (!intent.getBooleanExtra(IgoActivity.EXTRA_IS_INTERNAL_EVENT, false)) {
                DebugLogger.D3(TAG, "Handling " + Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                AndroidGo.getInstance().callUI("sc_longBack", null);
            } else {
                DebugLogger.D3(TAG, "Ignoring internal " + Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            }
        } else {
            DebugLogger.D2(TAG, "Unhandled intent: " + intent);
        }
    }
    
}
