/*
 * Static entry points that each return a new OkRequest builder of one kind for the given URL. The
 * cancel method scans OkRequest.RUNNING and cancels every listed request whose tag equals the one
 * given.
 */
package com.pelronor;

public class RequestFactory {

    public static OkRequest.GetRequestBuilder get(String url) {
        return new OkRequest.GetRequestBuilder(url);
    }

    public static OkRequest.FormPostRequestBuilder formPost(String url) {
        return new OkRequest.FormPostRequestBuilder(url);
    }

    public static OkRequest.JsonPostRequestBuilder jsonPost(String url) {
        return new OkRequest.JsonPostRequestBuilder(url);
    }

    public static OkRequest.JsonGetRequestBuilder jsonGet(String url) {
        return new OkRequest.JsonGetRequestBuilder(url);
    }

    public static OkRequest.PostRequestBuilder post(String url) {
        return new OkRequest.PostRequestBuilder(url);
    }

    public static OkRequest.UploadRequestBuilder upload(String url) {
        return new OkRequest.UploadRequestBuilder(url);
    }

    public static OkRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new OkRequest.DownloadBuilder(url, dirPath, fileName);
    }

    // 取消带有该标签、尚未结束的请求
    public static void cancel(String tag) {
        for (OkRequest request : OkRequest.RUNNING) {
            // The given tag is the receiver of equals, so a null tag throws, and a request with a
            // null tag never matches a non-null one.
            if (tag.equals(request.tag)) {
                request.cancel(true);
            }
        }
    }
}
