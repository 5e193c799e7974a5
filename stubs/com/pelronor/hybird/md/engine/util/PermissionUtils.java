/*
 * Stand-in for the hybrid app engine's permission listener (the engine is not served).
 */
package com.pelronor.hybird.md.engine.util;

public class PermissionUtils {

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }
}
