/*
 * Watches the system date_format setting and, on each change, writes a matching integer code into
 * the igo model key regional.dateformat. The code combines two sources. The separator comes from
 * the short date pattern of the current locale, while the field order comes from the system
 * setting string.
 */
package com.cyvotor.igo.javaclient.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class OSDateFormatChangeObserver extends ObserverBase {

    public static final Uri CONTENT_URI = Uri.parse("content://settings/system/date_format");

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Recomputes the code from scratch on every notification instead of reading the changed
        // URI, so selfChange and uri are not used.
        IgoModel.ROOT_MODEL.getIntModel("regional.dateformat").set(getCurrentDateFormatAsIGOCode());
    }

    /**
     * Gets the current system date format as an IGO dateformat enum
     * @return int dateformat
     */
    public int getCurrentDateFormatAsIGOCode() {

        // Stays 0 when no branch matches, for example a locale pattern with no -, / or .
        // separator, or a setting whose first letter is not y, d or m.
        int currentFormat = 0;
        try {

            Context context = Application.anApplication.getApplicationContext();

            //Get default processing date format
            SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, context.getResources().getConfiguration().locale);
            String regionalSetting = formatter.toPattern();

            //Get system date form
            String currentValue = Settings.System.getString(context.getContentResolver(), "date_format").toLowerCase();

            // Each separator picks a group of four codes by field order: year-month-day,
            // year-day-month, day first, month first. Example: locale pattern dd.MM.yy and setting
            // yyyy-MM-dd take the . branch, start with y and have m before d, giving 1.
            if (regionalSetting.indexOf("-") >= 0) {
                if (currentValue.startsWith("y") && currentValue.indexOf("m") < currentValue.indexOf("d"))
                    currentFormat = 0;
                else if (currentValue.startsWith("y") && currentValue.indexOf("m") > currentValue.indexOf("d"))
                    currentFormat = 3;
                else if (currentValue.startsWith("d"))
                    currentFormat = 6;
                else if (currentValue.startsWith("m"))
                    currentFormat = 9;
            } else if (regionalSetting.indexOf("/") >= 0) {
                if (currentValue.startsWith("y") && currentValue.indexOf("m") < currentValue.indexOf("d"))
                    currentFormat = 2;
                else if (currentValue.startsWith("y") && currentValue.indexOf("m") > currentValue.indexOf("d"))
                    currentFormat = 5;
                else if (currentValue.startsWith("d"))
                    currentFormat = 8;
                else if (currentValue.startsWith("m"))
                    currentFormat = 11;
            } else if (regionalSetting.indexOf(".") >= 0) {
                if (currentValue.startsWith("y") && currentValue.indexOf("m") < currentValue.indexOf("d"))
                    currentFormat = 1;
                else if (currentValue.startsWith("y") && currentValue.indexOf("m") > currentValue.indexOf("d"))
                    currentFormat = 4;
                else if (currentValue.startsWith("d"))
                    currentFormat = 7;
                else if (currentValue.startsWith("m"))
                    currentFormat = 10;
            }
        } catch (Exception e) {
            // Every call that can throw runs before any code is assigned, so after an exception,
            // such as toLowerCase on an unset setting that comes back null, the method returns 0.
            e.printStackTrace();
        }

        return currentFormat;

    }
}
