/*
 * Receives a response body parsed as a JSON object, or the error instead.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import org.json.JSONObject;

public interface JsonObjectListener {

    void onResponse(JSONObject jsonObject);

    void onError(ANError anError);
}
