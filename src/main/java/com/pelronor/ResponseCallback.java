/*
 * Callback for one request: headers and body text on success, byte progress, or an error code and
 * message.
 */
package com.pelronor;

import java.util.Map;

public interface ResponseCallback {

    void onSuccess(Map<String, Object> headers, String response);

    void onProgress(long current, long total);

    void onError(int code, String message);
}
