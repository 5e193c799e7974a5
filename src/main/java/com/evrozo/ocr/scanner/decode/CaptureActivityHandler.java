/*
 * Drives the scan loop from the looper of the thread that builds it. Construction starts a
 * DecodeThread, starts the preview and asks for the first frame for the decode thread. Each result
 * then comes back as a message. A decoded card goes to the activity's handleDecode. An empty
 * picture result shows a tip and retries after 1.5 s. A failed frame decode in scan mode asks for
 * the next frame. quitSynchronously stops the preview and the decode thread, then drops results
 * that are still queued.
 */
package com.evrozo.ocr.scanner.decode;

import android.os.Handler;
import android.os.Message;

import com.evrozo.ocr.scanner.CaptureActivity;
import com.evrozo.ocr.scanner.camera.CameraManager;
import com.evrozo.ocr.scanner.engine.InfoCollection;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

/**
 * Handles the messages of the capture screen on the main thread: it starts the preview and the
 * decode thread, and passes the results of the decode thread to the activity.
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * 拍照未识别到内容时，提示后恢复预览的延时
     */
    private static final long RESTART_PICTURE_DELAY_MS = 1500L;

    private final CaptureActivity activity;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;

    public CaptureActivityHandler(CaptureActivity activity, String characterSet, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(activity);
        decodeThread.start();
        // 开始预览和解码
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == MDResourcesUtil.getResIdID("restart_preview")) {
            restartPreviewAndDecode();
        } else if (message.what == MDResourcesUtil.getResIdID("decode_succeeded")) {
            // A null obj marks a picture in which nothing was recognised. A card goes on with the
            // bitmap the decoder left in CaptureActivity.takeBitmap.
            InfoCollection info = (InfoCollection) message.obj;
            if (info != null) {
                activity.handleDecode(info, CaptureActivity.takeBitmap, 1.0f);
            } else {
                // 拍照未识别到内容
                activity.showTip();
                activity.restartPictureAfterDelay(RESTART_PICTURE_DELAY_MS);
            }
        } else if (message.what == MDResourcesUtil.getResIdID("decode_failed")) {
            // 扫描模式下继续取下一帧
            if (activity.mode != CaptureActivity.TAKE_MODE) {
                // Only scan mode asks for another frame here; in take mode a failed decode
                // requests nothing further from this handler.
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), MDResourcesUtil.getResIdID("decode"));
            }
        }
    }

    public void quitSynchronously() {
        cameraManager.stopPreview();
        // The quit message goes to the decode thread's own handler, so it is handled after any
        // frame already queued there.
        Message quit = Message.obtain(decodeThread.getHandler(), MDResourcesUtil.getResIdID("quit"));
        quit.sendToTarget();
        try {
            // 最多等半秒
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // 丢掉还在队列里的结果
        removeMessages(MDResourcesUtil.getResIdID("decode_succeeded"));
        removeMessages(MDResourcesUtil.getResIdID("decode_failed"));
    }

    private void restartPreviewAndDecode() {
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), MDResourcesUtil.getResIdID("decode"));
        activity.drawViewfinder();
    }
}
