/*
 * Callback for one request: the okhttp Response with its body string, or an ANError.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import okhttp3.Response;

public interface ResponseAndStringListener {

    void onResponse(Response response, String body);

    void onError(ANError anError);
}
