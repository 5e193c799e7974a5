/*
 * Finishes the activity after five minutes without a call to onActivity. Each onActivity or
 * onResume removes the pending finisher and posts it again with the full delay, while onPause and
 * shutdown only remove it.
 */
package com.evrozo.ocr.scanner;

import android.app.Activity;
import android.os.Handler;

/**
 * Ends the activity after some minutes with no decode.
 */
final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    /**
     * The handler is bound to the looper of the thread that creates the timer, so the finisher
     * runs on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable finisher;

    InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            @Override
            public void run() {
                DebugLog.i("Finishing activity due to inactivity");
                activity.finish();
            }
        };
    }

    void onActivity() {
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    void onResume() {
        onActivity();
    }

    void onPause() {
        handler.removeCallbacks(finisher);
    }

    void shutdown() {
        onPause();
    }
}
