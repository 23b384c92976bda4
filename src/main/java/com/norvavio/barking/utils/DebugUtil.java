/*
 * Sends messages to the Android debug log, and errors with their stack trace to the error log,
 * under one tag.
 */
package com.norvavio.barking.utils;

import android.util.Log;

/**
 * Debug logging under one tag.
 */
public class DebugUtil {

    private static final String TAG = "BarKing";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

}
