/*
 * Moves the app's task to the background when an intent carries the isBootOnBackground extra set
 * to true.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;

public class BackgroundStartProcesser implements IIntentProcesser {
    private static final String logname = "BackgroundStartProcesser";

    /**
     * Limits the move to once per processor instance. If no activity exists yet, the flag stays
     * false so a later intent can retry.
     */
    private boolean mHandled = false;

    @Override
    public boolean matchesIntent(Intent intent) {
        return intent.getBooleanExtra("isBootOnBackground", false);
    }

    @Override
    public boolean processIntent(Intent intent) {
        if (matchesIntent(intent) && !mHandled) {
            IgoActivity activity = Application.getIgoActivity();
            if (activity != null) {
                activity.moveTaskToBack(true);
                mHandled = true;
                return true;
            }
        }
        return false;
    }

}
