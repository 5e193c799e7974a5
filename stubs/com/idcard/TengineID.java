/*
 * Stand-in for the vendor's native OCR engine (not served): the engine types the project names.
 */
package com.idcard;

public enum TengineID {
    TIDBANK, TIDCARD2, TIDLPR, TIDJSZCARD, TIDXSZCARD
}
