/*
 * Stand-in for the vendor's native OCR engine (not served): its answers.
 */
package com.idcard;

public enum TStatus {
    TR_OK, TR_FAIL, TR_TIME_OUT
}
