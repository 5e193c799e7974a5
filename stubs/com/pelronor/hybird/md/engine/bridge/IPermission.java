/*
 * Stand-in for the hybrid app engine's permission callback (the engine is not served).
 */
package com.pelronor.hybird.md.engine.bridge;

public interface IPermission {
    void onPermissionGranted();
}
