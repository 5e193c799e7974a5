/*
 * Stand-in for the vendor's native OCR engine (not served): the fields the project reads.
 */
package com.idcard;

public enum TFieldID {
    NAME, SEX, FOLK, BIRTHDAY, ADDRESS, NUM, ISSUE, PERIOD,
    TBANK_NUM, TBANK_NAME, TBANK_ORGCODE, TBANK_CARD_NAME, TBANK_CLASS
}
