/*
 * Stand-in for the logger of an ad service's SDK, which is not rebuilt: it writes to Android's log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
