/*
 * Starts, stops and signals two of the app's own services through intents built once in the
 * constructor. setPackage ties each action to this application's package, so
 * Application.anApplication must already be set when an instance is built. showBGNotification
 * restarts the main service with a foreground flag as an extra.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.content.Intent;

public final class ServiceRunner {
    private static final String logname = "ServiceRunner";

    private final Context context;

    private Intent serviceintent1 = null;
    private Intent serviceintent2 = null;

    public ServiceRunner(Context context) {
        this.context = context;
        serviceintent1 = new Intent("com.cyvotor.igo.javaclient.MAINSERVICE");
        serviceintent1.setPackage(Application.anApplication.getPackageName());

        serviceintent2 = new Intent("com.cyvotor.igo.javaclient.SLAPI_SERVER");
        serviceintent2.setPackage(Application.anApplication.getPackageName());
    }

    public synchronized void startServices() {
        if (serviceintent1 != null) {
            context.startService(serviceintent1);
        } else {
            DebugLogger.D3(logname, "Could not start MAINSERVICE");
        }
        if (serviceintent2 != null) {
            context.startService(serviceintent2);
        } else {
            DebugLogger.D3(logname, "Could not start SLAPI_SERVER");
        }
    }

    public synchronized void stopServices() {
        context.stopService(serviceintent1);
        context.stopService(serviceintent2);
    }

    public void showBGNotification(boolean startForeground) {
        // A copy carries the extra, so serviceintent1 stays unchanged for later startServices and
        // stopServices calls.
        Intent intent = new Intent(serviceintent1);
        intent.putExtra(MainService.showNotificationKey, startForeground );
        context.startService(intent);
    }
}
