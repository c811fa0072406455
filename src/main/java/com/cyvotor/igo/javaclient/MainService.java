/*
 * Android service that keeps the app process alive by switching itself in and out of foreground
 * state, and that connects the engine to platform features. Each start command reads a boolean
 * extra and passes it to showNotification, which compares it with mIsRunningForeground so that
 * only an actual change calls startForeground or stopForeground. onCreate and onDestroy publish
 * and clear the instance in Application. registerInterfaces hands functor collections, broadcast
 * receivers and an observer to Application for the engine to use.
 */
package com.cyvotor.igo.javaclient;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.cyvotor.igo.javaclient.downloadmanager.DownloadBroadcastReceiver;
import com.cyvotor.igo.javaclient.downloadmanager.NativeDownloadmanager;
import com.cyvotor.igo.javaclient.functors.BrowserFunctors;
import com.cyvotor.igo.javaclient.functors.GPSFunctors;
import com.cyvotor.igo.javaclient.functors.IntentFunctor;
import com.cyvotor.igo.javaclient.functors.LocaleFunctors;
import com.cyvotor.igo.javaclient.functors.NavfusionFunctors;
import com.cyvotor.igo.javaclient.functors.SettingIntentFunctors;
import com.cyvotor.igo.javaclient.functors.TelephonyFunctors;
import com.cyvotor.igo.javaclient.intentprocessers.CloseSystemDialogsProcesser;
import com.cyvotor.igo.javaclient.observer.OSDateFormatChangeObserver;
import com.cyvotor.igo.javaclient.receiver.BringToFrontReceiver;
import com.cyvotor.igo.javaclient.receiver.ExternalCommandReceiver;
import com.cyvotor.igo.javaclient.receiver.PetzaCommandReceiver;
import com.cyvotor.igo.javaclient.store.IgoStore;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;

public class MainService extends Service {
    private static final String logname = "MainService";

    /**
     * Start-intent extra read by onStartCommand: true asks for foreground state, while false or a
     * missing extra asks to leave it.
     */
    public final static String showNotificationKey = "startForeground";

    /**
     * Mirrors whether startForeground is currently in effect, so repeated requests with the same
     * value are ignored.
     */
    private boolean mIsRunningForeground = false;

    @Override
    public IBinder onBind(Intent intent) {
        DebugLogger.D5(logname, "onBind");
        // Returning null means the service cannot be bound; it is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        DebugLogger.D5(logname, "onCreate");
        super.onCreate();
        // Makes this instance reachable through Application until onDestroy resets it to null.
        Application.setMainService(this);
    }

    @Override
    public void onDestroy() {
        Application.setMainService(null);
        DebugLogger.D5(logname, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this sticky service, so the foreground
        // state is left as it is.
        if (intent == null) {
            DebugLogger.D5(logname, "onStartCommand(null, " + startId + ")");
        } else {
            DebugLogger.D5(logname, "onStartCommand");

            // Because the default is false, a plain start with no extra drops foreground state if
            // it was on.
            boolean foreground = intent.getBooleanExtra(showNotificationKey, false);
            showNotification(foreground);
        }
        // START_STICKY asks the system to recreate the service after killing it, and later
        // delivers the null intent handled above.
        return START_STICKY;
    }

    /* We either start or stop the service as Foreground to keep it alive even when the last activity is closed.
     * */
    private void showNotification(final boolean is_shown) {
        // Example: two starts with true in a row; the first sets the flag and calls
        // startForeground, the second finds the flag equal and does nothing.
        if (mIsRunningForeground != is_shown) {
            mIsRunningForeground = is_shown;
            if (is_shown) {
                PackageManager pm = getPackageManager();
                Intent my_intent = pm.getLaunchIntentForPackage(getPackageName());
                PendingIntent.getActivity(this, 0, my_intent, 134217744);

                startForeground(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND, NotificationCreator.createForegroundNotification(Application.anApplication.getApplicationContext()));
            } else {

                DebugLogger.D5(logname, "stopForeground");
                // Passing true also removes the notification shown by startForeground.
                stopForeground(true);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        DebugLogger.D3(logname, "Killed from recent apps");
        Application.blockWhileExit(true); // block before process shutdown
        super.onTaskRemoved(rootIntent);
    }

    /** Joins the service's parts to the engine that is starting. */
    public void registerInterfaces() {
        // Common receivers are registered first, then the functor collections. Sound registers
        // both itself and its muting device.
        Application app = Application.anApplication;
        app.registerCommonReceivers();
        app.registerFunctorCollection(new GPSFunctors());
        app.registerFunctorCollection(new BrowserFunctors());
        app.registerFunctorCollection(new IntentFunctor());
        app.registerFunctorCollection(new LocaleFunctors());
        app.registerFunctorCollection(new NavfusionFunctors());
        app.registerFunctorCollection(new SettingIntentFunctors());
        app.registerFunctorCollection(new TelephonyFunctors());
        app.registerFunctorCollection(Sound.getInstance());
        app.registerFunctorCollection(Sound.getInstance().getMutingDevice());
        // Build flags decide whether the in-app store and the OS download manager are offered to
        // the engine.
        if (BuildConfig.inAppShopEnabled) {
            app.registerFunctorCollection(IgoStore.INSTANCE);
        }
        if (BuildConfig.usingOsDownloader) {
            app.registerFunctorCollection(NativeDownloadmanager.getInstance());
            // The download receiver is only needed when the native download manager is in use, so
            // it is registered under the same flag.
            app.registerReceiver(new DownloadBroadcastReceiver());
        }
        // Some parts are shared instances obtained through getInstance, INSTANCE or instance; the
        // others are created fresh on every call.
        app.registerReceiver(PetzaCommandReceiver.getInstance());
        app.registerReceiver(new BringToFrontReceiver());
        app.registerReceiver(new ExternalCommandReceiver());
        app.registerReceiver(CloseSystemDialogsProcesser.instance);
        app.registerObserver(new OSDateFormatChangeObserver());
    }
}
