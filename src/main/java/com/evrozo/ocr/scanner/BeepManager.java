/*
 * Gives feedback on a result. updatePrefs creates one tone generator on the music stream at full
 * volume, and close releases it. playBeepSoundAndVibrate plays a 200 ms beep when that generator
 * exists and vibrates for 200 ms. All three methods synchronize on the instance.
 */
package com.evrozo.ocr.scanner;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Beeps and vibrates on a result. The beep is a tone, so no sound file is needed.
 */
final class BeepManager {

    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private ToneGenerator toneGenerator;

    BeepManager(Activity activity) {
        this.activity = activity;
    }

    synchronized void updatePrefs() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
    }

    synchronized void playBeepSoundAndVibrate() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, (int) VIBRATE_DURATION);
        }
        // The vibration runs even before updatePrefs or after close, when no tone plays.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
