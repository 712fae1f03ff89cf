/*
 * Wraps android.util.Log behind one static switch and a fixed tag. The switch starts on, so info
 * and debug lines appear until setDebug(false) is called.
 */
package com.lordavia.core.utils;

import android.util.Log;

/**
 * App-wide logging. log and debug are written only while debug output is on; warnings and errors
 * are always written.
 */
public class LogUtils {
    private static final String TAG = "lordavia";
    private static boolean debug = true;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null message into "null", so Log never receives null.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        if (debug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void warn(String msg, Throwable tr) {
        Log.w(TAG, String.valueOf(msg), tr);
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable tr) {
        // Delegates with the shared tag; errors are written whatever the debug switch says.
        error(TAG, msg, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
