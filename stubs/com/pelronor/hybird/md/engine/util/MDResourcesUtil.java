/*
 * Stand-in for the hybrid app engine's resource lookup (the engine is not served): resources are
 * found by name in the app's package.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;

public class MDResourcesUtil {

    private static int getResID(String name, String type) {
        Context context = MDApplication.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResStringID(String name) {
        return getResID(name, "string");
    }

    public static int getResDrawableID(String name) {
        return getResID(name, "drawable");
    }

    public static int getResStyleID(String name) {
        return getResID(name, "style");
    }
}
