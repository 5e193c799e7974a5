/*
 * Loads a picture file into a Bitmap, runs the TRECAPI engine over all of it, and passes the
 * recognised fields to an ID-card or bank-card callback. Both decode methods share recognise,
 * which yields null when the file can't be decoded or the engine returns null. Each method turns
 * that null into a callback whose arguments are all null instead of throwing. The constructor
 * keeps nothing.
 */
package com.ralvovan.ocrmssdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import com.evrozo.ocr.scanner.callback.BankCardCallback;
import com.evrozo.ocr.scanner.callback.IDCardCallback;
import com.idcard.TFieldID;
import com.idcard.TRECAPI;

import java.util.HashMap;

/**
 * Recognises a card in a picture file, such as one picked from the gallery.
 */
public class OcrForPath {

    public OcrForPath(Context context) {
    }

    /**
     * 身份证：有姓名为正面，否则为反面；识别失败时以空姓名回调正面
     */
    public void decodeTIDCARD2ByPath(String path, TRECAPI engine, IDCardCallback callback) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        HashMap<TFieldID, String> fields = recognise(bitmap, engine);
        // A failed decode reports a front result with every value null, bitmap included, so
        // callers see a front side with an empty name.
        if (fields == null) {
            callback.onIDFrontResult(null, null, null, null, null, null, null);
        } else if (TextUtils.isEmpty(fields.get(TFieldID.NAME))) {
            callback.onIDBackResult(fields.get(TFieldID.ISSUE), fields.get(TFieldID.PERIOD), bitmap);
        } else {
            callback.onIDFrontResult(fields.get(TFieldID.NAME), fields.get(TFieldID.SEX), fields.get(TFieldID.FOLK),
                    fields.get(TFieldID.BIRTHDAY), fields.get(TFieldID.ADDRESS), fields.get(TFieldID.NUM), bitmap);
        }
    }

    /**
     * 银行卡：识别失败时卡号为空
     */
    public void decodeTIDBANKByPath(String path, TRECAPI engine, BankCardCallback callback) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        HashMap<TFieldID, String> fields = recognise(bitmap, engine);
        if (fields == null) {
            callback.onBankResult(null, null, null, null, null, null);
        } else {
            callback.onBankResult(fields.get(TFieldID.TBANK_NUM), fields.get(TFieldID.TBANK_NAME),
                    fields.get(TFieldID.TBANK_ORGCODE), fields.get(TFieldID.TBANK_CARD_NAME),
                    fields.get(TFieldID.TBANK_CLASS), bitmap);
        }
    }

    private static HashMap<TFieldID, String> recognise(Bitmap bitmap, TRECAPI engine) {
        if (bitmap == null) {
            return null;
        }
        // The rectangle covers the whole bitmap, e.g. (0, 0, 640, 480) for a 640×480 photo, so no
        // framing box limits the engine.
        return engine.TR_RecogniseBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }
}
