package com.evrozo.ocr.scanner.engine;

import com.evrozo.ocr.scanner.CaptureActivity;
import com.idcard.TRECAPI;

/**
 * Decodes a camera image with the engine. Each method returns null when nothing is recognised.
 */
public interface IEngineDecodeType {

    /**
     * 预览帧（NV21）
     */
    InfoCollection decodeByBitmap(byte[] data, int width, int height, CaptureActivity activity, TRECAPI engine);

    /**
     * 拍照得到的图片（JPEG）
     */
    InfoCollection decodeByPicture(byte[] data, int width, int height, CaptureActivity activity, TRECAPI engine);
}
