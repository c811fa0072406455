/*
 * Receives com.nng.igo.EXTERNAL_COMMAND broadcasts and forwards the string extra named command to
 * igo as android.on_message_received, leaving the main activity where it is.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class ExternalCommandReceiver extends DynamicIntentReceiver {

    private static final String logname="ExternalCommandReceiver";

    @Override
    protected String[] action() {
        return new String[]{"com.nng.igo.EXTERNAL_COMMAND"};
    }

    @Override
    protected void dispatchIntent(Context context, Intent intent) {
        String command = intent.getStringExtra("command");

        // A missing or empty command is logged and dropped without calling igo.
        if (command == null || command.length() == 0) {
            DebugLogger.D2(logname, "Command ignored due to insufficient extra");

            return;
        }

        AndroidGo.getInstance().callIgo("android.on_message_received", null, command);
    }

    /**
     * The commands are processed without bringing the main activity to the foreground.
     */
    @Override
    protected boolean bringMainActivityInForeground() {
        return false;
    }

}
