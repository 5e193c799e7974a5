/*
 * Delivers a recognised bank card's fields and its image to one callback.
 */
package com.evrozo.ocr.scanner.callback;

import android.graphics.Bitmap;

/**
 * 银行卡识别结果
 */
public interface BankCardCallback {

    void onBankResult(String number, String bankName, String orgCode, String cardName, String cardClass,
                      Bitmap b);
}
