/*
 * Sends debug, info, warning and error messages to android.util.Log, all under the one tag
 * "ocr.scanner", so the scanner's output can be filtered together.
 */
package com.evrozo.ocr.scanner;

import android.util.Log;

/**
 * Log helper of the scanner, under one tag.
 */
public class DebugLog {

    private static final String TAG = "ocr.scanner";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
