/*
 * Brings the main activity to the foreground when the com.nng.BRING_TO_FRONT action arrives, and
 * reports the broadcast as handled to the sender of an ordered broadcast. It is registered and
 * unregistered at run time through register and unregister.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;

public class BringToFrontReceiver extends BroadcastReceiver implements IReceiver {
    
    public static final String BROADCAST_INTENT_CATEGORY = Intent.CATEGORY_DEFAULT;
    public static final String BROADCAST_INTENT_ACTION = "com.nng.BRING_TO_FRONT";
    
    /**
     * Built once in the static block and shared by every instance, both for registration and for
     * the action check in onReceive.
     */
    private static final IntentFilter mIntentfilter;
    
    static {
        mIntentfilter = new IntentFilter();
        mIntentfilter.addAction(BROADCAST_INTENT_ACTION);
        mIntentfilter.addCategory(BROADCAST_INTENT_CATEGORY);
    }
    
    private IntentFilter getIntentFilter() {
        return mIntentfilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Drops any intent whose action this filter does not list.
        if (!getIntentFilter().matchAction(intent.getAction())) {
            return;
        }

        //If not running ignore the broadcast
        if (!isRunning()) {
            return;
        }

        if (isOrderedBroadcast()) {
            // Lets the sender of an ordered broadcast read back that the intent was handled.
            setResultCode(RESULT_HANDLED);
        }

        Application.anApplication.startMainActivityInForeground();
    }
    
    private boolean mRegistered = false;
    
    @Override
    public void register() {
        // The flag keeps repeated calls from registering twice, or from unregistering a receiver
        // that is not registered, which Android rejects with an exception.
        if (!mRegistered) {
            Application.anApplication.registerReceiver(this, getIntentFilter());
            mRegistered = true;
        }
    }

    @Override
    public void unregister() {
        if (mRegistered) {
            Application.anApplication.unregisterReceiver(this);
            mRegistered = false;
        }
    }
    
    private boolean isRunning() {
        return true;
    }
    
    /**
     * Result codes set for ordered broadcasts.
     */
    public static final int RESULT_HANDLED = 1;
    public static final int RESULT_NOT_HANDLED = 0;
}
