package com.evrozo.ocr.scanner;

/**
 * Where the scan was started from.
 */
enum IntentSource {
    NONE
}
