/*
 * Called on the main thread with the bytes so far and the total.
 */
package com.pelronor;

public interface DownloadProgressListener {

    void onProgress(long bytesDownloaded, long totalBytes);
}
