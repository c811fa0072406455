/*
 * Requests Android runtime permissions from an activity and routes each result back to the
 * caller's callback. A request that still needs the user stores its callback under the current
 * request code, passes that code to ActivityCompat.requestPermissions and then increments it. The
 * hosting activity must forward its onRequestPermissionsResult here, where the code is looked up,
 * the callback fired once and its entry dropped. Permissions that are already granted are answered
 * at once, without a request.
 */
package com.cyvotor.igo.javaclient.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.cyvotor.igo.javaclient.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PermissionHandler {
    /**
     * A static counter shared by both request kinds, so a single and a multiple request never
     * receive the same code.
     */
    private static int requestCode;

    private HashMap<Integer, CallbackForMultiple> multipleCallbacks = new HashMap<>();
    private HashMap<Integer, CallbackForOne> callbacks = new HashMap<>();

    private PermissionHandler() {
    }

    private static volatile PermissionHandler INSTANCE;

    /**
     * Double-checked locking: the volatile field makes the instance built inside the synchronized
     * block visible to other threads.
     */
    public static PermissionHandler get() {

        if (INSTANCE == null) {
            synchronized (PermissionHandler.class) {

                if (INSTANCE == null) {
                    INSTANCE = new PermissionHandler();
                }

            }
        }

        return INSTANCE;
    }

    public void requestPermissions(Activity activity, List<String> permissions, CallbackForMultiple callback) {
        // Removes already granted permissions from the caller's list in place, so the list passed
        // in is changed and must be modifiable.
        filterPermissions(activity.getApplicationContext(), permissions);

        // A callback is kept only for a request that is made, so none is left under a code that
        // a later request reuses.
        if (permissions.size() > 0) {
            multipleCallbacks.put(requestCode, callback);
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[]{}), requestCode);
            requestCode++;
        } else {
            callback.onAllPermissionsGranted();
        }
    }

    public void requestPermission(Activity activity, String permission, CallbackForOne callback) {
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            callbacks.put(requestCode, callback);
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            requestCode++;
        } else {
            callback.onPermissionGranted();
        }
    }

    public boolean isPermissionGranted(Context app, String permission) {
        return ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Single-permission callbacks are checked first. A code is stored in only one of the two maps,
     * so at most one callback fires, and an unknown code is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (callbacks.containsKey(requestCode)) {

            if (isAllGranted(grantResults)) {
                callbacks.get(requestCode).onPermissionGranted();
            } else {
                callbacks.get(requestCode).onPermissionDenied();
            }

            callbacks.remove(requestCode);

        } else if (multipleCallbacks.containsKey(requestCode)) {

            if (isAllGranted(grantResults)) {
                multipleCallbacks.get(requestCode).onAllPermissionsGranted();
            } else {

                // Maps each requested permission to its result, pairing the two arrays by index,
                // so the callback can tell which ones were denied.
                HashMap<String, Integer> permissionResults = new HashMap();

                for (int i = 0; i < permissions.length; i++) {
                    permissionResults.put(permissions[i], grantResults[i]);
                }

                multipleCallbacks.get(requestCode).onSomePermissionsDenied(permissionResults);
            }

            multipleCallbacks.remove(requestCode);

        }
    }

    /**
     * Builds the list of permissions the app needs: fine location and external storage always,
     * plus phone state only when the config key locked_to is imei.
     */
    public List<String> getCriticalPermissions(){

        var  permissions = new ArrayList<String>();

        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        var lockedTo = Config.getString("android", "locked_to", Config.def_locked_to);
        if ("imei".equals(lockedTo))
            permissions.add(Manifest.permission.READ_PHONE_STATE);

        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permissions;

    }

    private void filterPermissions(Context context, List<String> permissions) {
        Iterator<String> iterator = permissions.iterator();

        while (iterator.hasNext()) {
            String permission = iterator.next();

            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                iterator.remove();
            }
        }
    }

    private boolean isAllGranted(int[] grantResults) {

        // An empty result array, which Android delivers when the request is interrupted, counts as
        // not granted.
        if (grantResults.length == 0) {
            return false;
        }

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    public interface CallbackForOne {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    public interface CallbackForMultiple {
        void onAllPermissionsGranted();

        void onSomePermissionsDenied(Map<String, Integer> permissionResults);
    }
}
