/*
 * Runs its own looper with a DecodeHandler on it. getHandler blocks on a one-count latch until run
 * has created that handler, so callers on other threads get the handler once it exists.
 */
package com.evrozo.ocr.scanner.decode;

import android.os.Handler;
import android.os.Looper;

import com.evrozo.ocr.scanner.CaptureActivity;

import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes the images, with its DecodeHandler.
 */
final class DecodeThread extends Thread {

    private final CaptureActivity activity;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureActivity activity) {
        this.activity = activity;
    }

    Handler getHandler() {
        try {
            // start() must be called first, or this waits forever; an interrupt ends the wait and
            // can return null.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(activity);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
