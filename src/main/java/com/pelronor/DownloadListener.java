/*
 * Told when a download completes, or given its error instead.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

public interface DownloadListener {

    void onDownloadComplete();

    void onError(ANError anError);
}
