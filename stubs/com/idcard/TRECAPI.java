/*
 * Stand-in for the vendor's native OCR engine (not served). It travels in an Intent, so it is
 * Serializable. Recognition answers the card's fields, or null when nothing is recognised.
 */
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.Serializable;
import java.util.HashMap;

public interface TRECAPI extends Serializable {

    String TR_GetEngineTimeKey();

    TStatus TR_StartUP(Context context, String timeKey);

    void TR_SetSupportEngine(TengineID engineID);

    void TR_SetParam(TParam param, int value);

    /** An NV21 preview frame; only the rect is read. */
    HashMap<TFieldID, String> TR_RecogniseYuv(byte[] data, int width, int height, Rect rect);

    /** A picture; only the rect is read. */
    HashMap<TFieldID, String> TR_RecogniseBitmap(Bitmap bitmap, Rect rect);

    void TR_ClearUP();
}
