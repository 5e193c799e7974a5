/*
 * Receives an ID card's front fields, or its back's issuing office and expiry date, each with an
 * image.
 */
package com.evrozo.ocr.scanner.callback;

import android.graphics.Bitmap;

/**
 * 身份证识别结果
 */
public interface IDCardCallback {

    void onIDFrontResult(String name, String gender, String nation, String birthday, String addr,
                         String number, Bitmap b);

    void onIDBackResult(String org, String expDate, Bitmap b);
}
