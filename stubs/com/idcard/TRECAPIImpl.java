/*
 * Stand-in for the vendor's native OCR engine (not served). It reads a card from a QR code in the
 * image whose text holds the card as lines "FIELD=value", FIELD being a TFieldID name. It holds no
 * key, so start-up always answers TR_TIME_OUT; after TR_ClearUP it recognises nothing.
 */
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;

public class TRECAPIImpl implements TRECAPI {

    private boolean cleared;

    @Override
    public String TR_GetEngineTimeKey() {
        return "";
    }

    @Override
    public TStatus TR_StartUP(Context context, String timeKey) {
        cleared = false;
        return TStatus.TR_TIME_OUT;
    }

    @Override
    public void TR_SetSupportEngine(TengineID engineID) {
        // one reader serves every card type
    }

    @Override
    public void TR_SetParam(TParam param, int value) {
        // scan and snap read alike
    }

    @Override
    public HashMap<TFieldID, String> TR_RecogniseYuv(byte[] data, int width, int height, Rect rect) {
        return recognise(new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false));
    }

    @Override
    public HashMap<TFieldID, String> TR_RecogniseBitmap(Bitmap bitmap, Rect rect) {
        int[] pixels = new int[rect.width() * rect.height()];
        bitmap.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
        return recognise(new RGBLuminanceSource(rect.width(), rect.height(), pixels));
    }

    @Override
    public void TR_ClearUP() {
        cleared = true;
    }

    private HashMap<TFieldID, String> recognise(LuminanceSource source) {
        if (cleared) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        String text;
        try {
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
        HashMap<TFieldID, String> fields = new HashMap<>();
        for (String line : text.split("\n")) {
            int split = line.indexOf('=');
            for (TFieldID id : TFieldID.values()) {
                if (split > 0 && id.name().equals(line.substring(0, split).trim())) {
                    fields.put(id, line.substring(split + 1).trim());
                }
            }
        }
        return fields.isEmpty() ? null : fields;
    }
}
