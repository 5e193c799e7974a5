/*
 * Returns a new EngineDecodeType for any engine id, including null.
 */
package com.evrozo.ocr.scanner.engine;

import com.idcard.TengineID;

/**
 * 解码方式工厂：引擎按 TR_SetSupportEngine 识别，所有引擎类型共用一种解码方式
 */
public class DecodeFactory {

    public IEngineDecodeType create(TengineID tengineID) {
        return new EngineDecodeType();
    }
}
