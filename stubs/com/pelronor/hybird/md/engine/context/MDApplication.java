/*
 * Stand-in for the hybrid app engine's application (the engine is not served).
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Application;
import android.content.Context;

public class MDApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
