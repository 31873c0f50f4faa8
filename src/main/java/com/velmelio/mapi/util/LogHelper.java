/*
 * Sends messages to Android's log under the one "MAPI" tag; trace logs at verbose level.
 */
package com.velmelio.mapi.util;

import android.util.Log;

public class LogHelper {

    private static final String TAG = "MAPI";

    public static void trace(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
