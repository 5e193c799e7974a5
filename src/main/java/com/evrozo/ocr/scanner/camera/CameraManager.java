/*
 * Wraps the one Camera that openDriver opens. The capture screen starts and stops its preview. The
 * decode side asks for one preview frame at a time or for a JPEG picture, and both arrive as
 * messages to the handler last given to requestPreviewFrame. The class also steps zoom, switches
 * the torch, and maps the ScanBoxView box into preview and picture coordinates. Preview, frame,
 * picture, zoom and torch calls do nothing while no camera is open. Every public method
 * synchronizes on the manager.
 */
package com.evrozo.ocr.scanner.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.evrozo.ocr.scanner.CaptureActivity;
import com.evrozo.ocr.scanner.common.WztUtils;
import com.evrozo.ocr.scanner.view.ScanBoxView;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera: preview, one-shot preview frames and pictures for the decode handler, zoom,
 * torch, and the scan box in screen, preview and picture coordinates.
 */
public final class CameraManager {

    private final CaptureActivity activity;
    private Camera camera;
    private Rect framingRectInPreview;
    /**
     * The decode handler that the last preview frame was asked for; pictures go to it too.
     */
    private Handler previewHandler;
    private int previewMessage;

    public CameraManager(Context context) {
        // The context must be the CaptureActivity, because the scan box and the mode are read from
        // it; any other context fails this cast.
        this.activity = (CaptureActivity) context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // A camera that is already open is reused, so a second openDriver only re-attaches the
        // surface and sets the orientation again.
        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("No back-facing camera");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
        // 竖屏时预览转 90 度，帧仍是横向的
        if (WztUtils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
            theCamera.setDisplayOrientation(90);
        }
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // The cached preview rectangle is dropped as well, so a camera opened later computes
            // its own from its own preview size.
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * The next preview frame goes to the handler as the message, with the width in arg1 and the
     * height in arg2.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        // The handler and message are kept even when no camera is open, so a later
        // startTakePicture knows where to send the picture.
        previewHandler = handler;
        previewMessage = message;
        if (camera != null) {
            // The callback is one-shot, so each frame must be requested again.
            // CaptureActivityHandler does this after a failed decode, which hands the decoder one
            // frame at a time.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    previewHandler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * 拍照，JPEG 交给解码线程（take_picture）
     */
    public synchronized void startTakePicture() {
        // Without an earlier requestPreviewFrame there is no handler to receive the picture, so no
        // picture is taken.
        if (camera != null && previewHandler != null) {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    previewHandler.obtainMessage(MDResourcesUtil.getResIdID("take_picture"), data).sendToTarget();
                }
            });
        }
    }

    public synchronized void zoomIn() {
        zoom(1);
    }

    public synchronized void zoomOut() {
        zoom(-1);
    }

    private void zoom(int step) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // Zoom moves one step and is clamped to 0..getMaxZoom(); e.g. at zoom 0 zoomOut
                // leaves 0, and at a maximum of 30 zoomIn leaves 30.
                parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), parameters.getZoom() + step)));
                camera.setParameters(parameters);
            }
        }
    }

    public synchronized void setTorch(boolean newSetting) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            String flashMode = newSetting ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            // The mode is set only when the camera lists it as supported. Otherwise, or when the
            // camera has no flash at all, the torch stays as it is.
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * 扫描框在屏幕上的位置，随扫描/拍照模式而定
     */
    public synchronized Rect getFramingRect() {
        return activity.getScanBoxView().getBoxRect(activity.mode == CaptureActivity.TAKE_MODE);
    }

    /**
     * 扫描框在预览帧中的位置
     */
    public synchronized Rect getFramingRectInPreview() {
        // The rectangle is computed once from the open camera's preview size, so openDriver must
        // come first. After a mode change, setFramingRectInPreviewNull must clear it, or frames
        // keep being cut to the old box.
        if (framingRectInPreview == null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            framingRectInPreview = getFramingRectInPicture(size.width, size.height);
        }
        return framingRectInPreview;
    }

    /**
     * 扫描框在一张横向的相机图片（宽 width，高 height）中的位置
     */
    public synchronized Rect getFramingRectInPicture(int width, int height) {
        Rect rect = getFramingRect();
        ScanBoxView view = activity.getScanBoxView();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // In portrait the landscape picture is the screen turned by 90 degrees. Picture x
        // therefore scales from view y, and picture y from the view's width minus view x. E.g.
        // view 1080x1920, box (81, 650, 999, 1270), picture 1280x720: left 650*1280/1920=433, top
        // (1080-999)*720/1080=54, right 1270*1280/1920=846, bottom 999*720/1080=666.
        if (WztUtils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
            // 图片的 x 轴是屏幕的 y 轴
            return new Rect(rect.top * width / viewHeight, (viewWidth - rect.right) * height / viewWidth,
                    rect.bottom * width / viewHeight, (viewWidth - rect.left) * height / viewWidth);
        }
        // Landscape is a plain scale on each axis; integer division rounds each edge down.
        return new Rect(rect.left * width / viewWidth, rect.top * height / viewHeight,
                rect.right * width / viewWidth, rect.bottom * height / viewHeight);
    }

    /**
     * 模式改变后重新计算扫描框
     */
    public synchronized void setFramingRectInPreviewNull() {
        framingRectInPreview = null;
    }
}
