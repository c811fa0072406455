package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;

public abstract class CustomIntentReceiver extends BroadcastReceiver {

    //Whether the main activity is moved to the foreground before the intent is dispatched.
    protected abstract boolean bringMainActivityInForeground();

    protected abstract void dispatchIntent(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (bringMainActivityInForeground())
            Application.anApplication.startMainActivityInForeground();

        dispatchIntent(context, intent);
    }

}
