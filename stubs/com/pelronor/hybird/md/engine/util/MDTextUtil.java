/*
 * Stand-in for the hybrid app engine's text helper (the engine is not served).
 */
package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
