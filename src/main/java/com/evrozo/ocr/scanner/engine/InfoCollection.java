package com.evrozo.ocr.scanner.engine;

import android.graphics.Rect;

import com.idcard.TFieldID;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A recognised card: its fields, and the region that was decoded, in the coordinates of
 * CaptureActivity.takeBitmap.
 */
public class InfoCollection implements Serializable {

    private final HashMap<TFieldID, String> fields;
    private final int[] framingRect;

    public InfoCollection(HashMap<TFieldID, String> fields, Rect rect) {
        this.fields = fields;
        this.framingRect = new int[]{rect.left, rect.top, rect.right, rect.bottom};
    }

    public String getFieldString(TFieldID id) {
        return fields.get(id);
    }

    /**
     * left, top, right, bottom
     */
    public int[] getFramingRectIntArr() {
        return framingRect;
    }
}
