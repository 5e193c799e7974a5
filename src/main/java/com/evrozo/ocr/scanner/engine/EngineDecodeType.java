/*
 * Runs the engine on a preview frame or on a picture, cut to the scan box when the activity's
 * isDecodeInRect is set. The recognised fields are wrapped with that box in an InfoCollection. A
 * successful frame also becomes CaptureActivity.takeBitmap.
 */
package com.evrozo.ocr.scanner.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.evrozo.ocr.scanner.CaptureActivity;
import com.idcard.TFieldID;
import com.idcard.TRECAPI;

import java.util.HashMap;

/**
 * Decodes the whole image, or only the scan box when the activity's isDecodeInRect is set.
 */
class EngineDecodeType implements IEngineDecodeType {

    @Override
    public InfoCollection decodeByBitmap(byte[] data, int width, int height, CaptureActivity activity, TRECAPI engine) {
        Rect rect = activity.isDecodeInRect ? activity.getCameraManager().getFramingRectInPreview()
                : new Rect(0, 0, width, height);
        HashMap<TFieldID, String> fields = engine.TR_RecogniseYuv(data, width, height, rect);
        if (fields == null) {
            return null;
        }
        // 识别成功的预览帧（亮度）作为证件图片
        int[] pixels = new int[width * height];
        // The first width*height bytes of an NV21 frame are luminance, so each one becomes a grey
        // ARGB pixel; e.g. Y 0x80 gives 0xFF808080.
        for (int i = 0; i < pixels.length; i++) {
            int y = data[i] & 0xff;
            pixels[i] = 0xff000000 | y << 16 | y << 8 | y;
        }
        CaptureActivity.takeBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return new InfoCollection(fields, rect);
    }

    @Override
    public InfoCollection decodeByPicture(byte[] data, int width, int height, CaptureActivity activity, TRECAPI engine) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        // Without isSaveToData the picture is not kept, and takeBitmap holds whatever an earlier
        // decode left there.
        if (activity.isSaveToData) {
            CaptureActivity.takeBitmap = bitmap;
        }
        // Picture sizes can differ from preview sizes, so the box is mapped for this bitmap's own
        // size rather than taken from the cached preview rectangle.
        Rect rect = activity.isDecodeInRect
                ? activity.getCameraManager().getFramingRectInPicture(bitmap.getWidth(), bitmap.getHeight())
                : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        HashMap<TFieldID, String> fields = engine.TR_RecogniseBitmap(bitmap, rect);
        return fields == null ? null : new InfoCollection(fields, rect);
    }
}
