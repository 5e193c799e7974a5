/*
 * Reads the orientation from the context's current resource configuration, so the result follows
 * rotations without any state of its own.
 */
package com.evrozo.ocr.scanner.common;

import android.content.Context;

public class WztUtils {

    /**
     * 屏幕方向：Configuration.ORIENTATION_PORTRAIT 或 Configuration.ORIENTATION_LANDSCAPE
     */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
