/*
 * Stand-in for the hybrid app engine's callback entity (the engine is not served).
 */
package com.pelronor.hybird.md.engine.entity;

public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
