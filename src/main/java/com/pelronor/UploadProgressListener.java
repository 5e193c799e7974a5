/*
 * Reports upload progress as bytes sent so far against the total.
 */
package com.pelronor;

public interface UploadProgressListener {

    void onProgress(long bytesUploaded, long totalBytes);
}
