/*
 * Tracks connectivity and reports it to igo as an integer, the ordinal of CONNECTION_TYPE. The
 * value is pushed through android.network.set_status on each connectivity broadcast and once at
 * registration. igo can also ask for it through the two functors set up in register.
 * getCurrentStatusImpl does the mapping from the active network on all three paths.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class NetworkStatusReceiver extends BroadcastReceiver implements IReceiver {

    private static final String logname="NetworkStatusReceiver";

    /** An instance of NetworkStatusReceiver */
    public static final NetworkStatusReceiver instance = new NetworkStatusReceiver();

    @Override
    synchronized public void register() {
        // registered is static, so the check holds across all instances, while the synchronized
        // lock belongs to each instance.
        if (!registered) {
            Application.anApplication.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;

            // Update igo with the current connection status
            requestCurrentStatus();
            AndroidGo androidGo = AndroidGo.getInstance();

            // Registered only on the first register call, and unregister does not remove them.
            androidGo.registerFunctor("android.network.requestCurrentStatus", this, "requestCurrentStatus");
            androidGo.registerFunctor("android.network.getCurrentStatus", this, "getCurrentStatus");
        }
    }

    @Override
    synchronized public void unregister() {
        if (registered) {
            Application.anApplication.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the broadcast's context, while calls from igo go through the application context.
        int status= getCurrentStatusImpl(context);

        DebugLogger.D3(logname,"network staus changed: "+status);
        AndroidGo.getInstance().callIgo("android.network.set_status", null, status);
    }

    /**
     * Called from igo engine
     * @return network connection status
     */
    public int getCurrentStatus() {
        return getCurrentStatusImpl(Application.anApplication);
    }

    /**
     * Called from igo, when requests the current status
     */
    public void requestCurrentStatus() {
        DebugLogger.D4(logname,"requestCurrentStatus");
        int status= getCurrentStatus();
        AndroidGo.getInstance().callIgo("android.network.set_status", null, status);
    }

    /**
     * Returns the current connection type according to CONNECTION_TYPE enum.
     *
     * Logic:  Check for not connected state. ->  none
     *         otherwise return the type of the connection
     */
    private int getCurrentStatusImpl(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            DebugLogger.D3(logname,"getCurrentStatus: No active network");
            return CONNECTION_TYPE.CONNECTION_TYPE_NONE.ordinal();
        }

        DebugLogger.D5(logname,"getCurrentStatus"
                + ", status=" + info.getState()
                + " type=" + info.getTypeName()
        );

        // A network that exists but is still connecting or disconnecting is reported as none.
        if (info.getState() != NetworkInfo.State.CONNECTED)
            return CONNECTION_TYPE.CONNECTION_TYPE_NONE.ordinal();

        // Example: a connected mobile network returns CONNECTION_TYPE_CARRIER, ordinal 2, while
        // bluetooth returns ordinal 1.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return CONNECTION_TYPE.CONNECTION_TYPE_CARRIER.ordinal();
            // These are reported as wifi
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
                return CONNECTION_TYPE.CONNECTION_TYPE_WIFI.ordinal();

            case ConnectivityManager.TYPE_BLUETOOTH:
                return CONNECTION_TYPE.CONNECTION_TYPE_BLUETOOTH.ordinal();

            // The dummy type and any type not listed fall back to none.
            case ConnectivityManager.TYPE_DUMMY:
            default:
                return CONNECTION_TYPE.CONNECTION_TYPE_NONE.ordinal();
        }
    }

    /**
     * Flag whether it is already registered or not
      */
    private static boolean registered = false;

    /**
     * Type of connection
     */
    enum CONNECTION_TYPE
    {
        /**
         * The ordinals are the values sent to igo, so reordering or inserting constants changes
         * the codes igo receives.
         */
        CONNECTION_TYPE_NONE,
        CONNECTION_TYPE_BLUETOOTH,
        CONNECTION_TYPE_CARRIER,
        CONNECTION_TYPE_WIFI,
    }
}
