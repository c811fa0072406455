/*
 * Adds on-demand registration to CustomIntentReceiver. register builds a filter from the
 * subclass's action list and registers once, and unregister undoes this only while registered.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;

public abstract class DynamicIntentReceiver extends CustomIntentReceiver implements IReceiver {

    protected abstract String[] action();
    private boolean registered = false;

    public void register() {
        // The flag turns repeated register calls into no-ops until unregister clears it.
        if(!registered) {
            IntentFilter filter = new IntentFilter();

            for (String action: action())
                filter.addAction(action);

            Application.anApplication.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            Application.anApplication.unregisterReceiver(this);
            registered = false;
        }
    }

}
