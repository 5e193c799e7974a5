/*
 * Stand-in for the hybrid app engine's module helpers (the engine is not served).
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

public class MDModlueUtil {

    public static void log(String msg) {
        Log.i("MDModule", msg);
    }

    /**
     * A page's "file://" path, or a plain path, as a path of the file system.
     */
    public static String getRealFilePath(String path, Context context) {
        return path.startsWith("file://") ? path.substring("file://".length()) : path;
    }
}
