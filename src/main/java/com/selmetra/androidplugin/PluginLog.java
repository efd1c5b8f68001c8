/*
 * Logging wrapper with one fixed tag that drops every message unless SetLoggingEnabled(true) has
 * been called; logging starts disabled.
 */
package com.selmetra.androidplugin;

import android.util.Log;

public class PluginLog {
    private static final String TAG = "FoF Plugin";
    /**
     * Static, so one call switches logging for all callers in the process.
     */
    private static boolean LOGGING_ENABLED = false;

    public static void SetLoggingEnabled(boolean loggingEnabled)
    {
        LOGGING_ENABLED = loggingEnabled;
    }

    public static void i(String msg)
    {
        if (LOGGING_ENABLED) {
            Log.i(TAG, msg);
        }
    }
    
    public static void e(String msg)
    {
        if (LOGGING_ENABLED) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Exception e)
    {
        if (LOGGING_ENABLED) {
            Log.e(TAG, msg, e);
        }
    }
}
