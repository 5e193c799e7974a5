/*
 * Stand-in for the vendor's native OCR engine (not served): the parameter the project sets.
 */
package com.idcard;

public enum TParam {
    T_SET_RECMODE
}
