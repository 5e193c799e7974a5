/*
 * Builds and runs one OkHttp request. A Builder subclass collects URL, query, headers, tag, client
 * and executor and supplies the body, and build turns them into a Call that sends GET when the
 * body is null and POST otherwise. Each getAs… or startDownload call hands a Result to start.
 * start executes the call on the executor, reads a successful body or records an ANError, and
 * posts the Result to the main looper for the listener. A request is kept in RUNNING while it
 * runs, so it can be cancelled by tag. Upload and download progress is posted to the main thread
 * as well.
 */
package com.pelronor;

import android.os.Handler;
import android.os.Looper;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.Okio;

/**
 * OkHttp 上的一次请求：在执行器里发出，结果、进度与错误都回到主线程。
 */
public class OkRequest {

    // 尚未结束的请求，RequestFactory.cancel 按标签取消
    static final Set<OkRequest> RUNNING = new CopyOnWriteArraySet<>();

    /**
     * One shared client and one cached thread pool serve every request whose builder does not set
     * its own.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    final String tag;
    private final Call call;
    private final Executor executor;
    /**
     * Results and progress are posted through this handler, so listeners run on the main thread
     * whatever executor sent the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by DownloadBuilder.build; the other builders leave it null and the threshold at 0.
     */
    private File file;
    private int percentageThreshold;
    private UploadProgressListener uploadProgressListener;
    private DownloadProgressListener downloadProgressListener;

    OkRequest(Builder<?> builder) {
        RequestBody body = builder.body();
        // Every body is wrapped in ProgressBody, so upload progress is counted as the body is
        // written.
        Request request = new Request.Builder().url(builder.url.build())
                                               .headers(builder.headers.build())
                                               .method(body == null ? "GET" : "POST", body == null ? null : new ProgressBody(body))
                                               .build();
        tag = builder.tag;
        // The Call is made here, once. An OkHttp Call can be executed only once, so each OkRequest
        // runs a single time.
        call = builder.client.newCall(request);
        executor = builder.executor;
    }

    public OkRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public OkRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    // 请求随时可以取消，forceCancel 不改变做法
    public void cancel(boolean forceCancel) {
        // OkHttp's cancel makes a pending or running execute fail with an IOException, which start
        // turns into an error for the listener.
        call.cancel();
    }

    public void getAsResponseAndString(final ResponseAndStringListener listener) {
        start(new Result() {
            Response response;
            String body;

            @Override
            void read(Response response) throws IOException {
                this.response = response;
                // The body string is read on the executor thread before the response is closed, so
                // the listener gets it without touching the network.
                body = response.body().string();
            }

            @Override
            public void run() {
                if (anError != null) {
                    listener.onError(anError);
                } else {
                    listener.onResponse(response, body);
                }
            }
        });
    }

    public void getAsJsonObject(final JsonObjectListener listener) {
        start(new Result() {
            JSONObject jsonObject;

            @Override
            void read(Response response) throws Exception {
                // A body that is not a JSON object throws here, and start reports it as an error
                // with code 0.
                jsonObject = new JSONObject(response.body().string());
            }

            @Override
            public void run() {
                if (anError != null) {
                    listener.onError(anError);
                } else {
                    listener.onResponse(jsonObject);
                }
            }
        });
    }

    public void startDownload(final DownloadListener listener) {
        start(new Result() {
            @Override
            void read(Response response) throws IOException {
                BufferedSource source = response.body().source();
                // With no Content-Length this is -1, and then every chunk reports progress.
                long total = response.body().contentLength();
                long done = 0;
                long reported = 0;
                // try-with-resources flushes and closes the file even when reading fails partway.
                try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    // Up to 8192 bytes go per read straight into the sink's buffer.
                    // emitCompleteSegments writes out the full segments, so the whole download is
                    // never held in memory.
                    for (long count; (count = source.read(sink.buffer(), 8192)) != -1; ) {
                        sink.emitCompleteSegments();
                        // E.g. with threshold 10 and total 1,000,000, progress fires each time at
                        // least 100,000 more bytes have arrived, and at the last byte when done
                        // equals total; with threshold 0 every chunk reports.
                        done += count;
                        // 每多下载 percentageThreshold 个百分点报告一次进度
                        if ((done - reported) * 100 >= total * percentageThreshold || done == total) {
                            progress(done, total);
                            reported = done;
                        }
                    }
                }
            }

            @Override
            public void run() {
                if (anError != null) {
                    listener.onError(anError);
                } else {
                    listener.onDownloadComplete();
                }
            }
        });
    }

    // 在执行线程里读取成功的响应，或记下错误；随后在主线程运行，交给监听器
    private abstract static class Result implements Runnable {
        /**
         * Null means the read succeeded. The field is set on the executor thread before the post
         * and read afterwards in run.
         */
        ANError anError;

        abstract void read(Response response) throws Exception;
    }

    private void start(final Result result) {
        // The request is added before the call runs and removed before the result is posted, so
        // RUNNING tracks requests still in flight.
        RUNNING.add(this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the response, which releases its connection, after the
                // body has been read or the error built.
                try (Response response = call.execute()) {
                    if (response.isSuccessful()) {
                        result.read(response);
                    } else {
                        // An HTTP error keeps its status code, the error body and the status
                        // message.
                        result.anError = error(response.code(), response.body().string(), response.message());
                    }
                } catch (Exception e) {
                    // Network failures, cancels and read or parse errors all get code 0, no body
                    // and the exception's message.
                    result.anError = error(0, null, e.getMessage());
                }
                RUNNING.remove(OkRequest.this);
                mainHandler.post(result);
            }
        });
    }

    /**
     * The detail becomes both the ANError's message and its error detail.
     */
    private static ANError error(int code, String body, String detail) {
        ANError anError = new ANError(detail);
        anError.setErrorCode(code);
        anError.setErrorBody(body);
        anError.setErrorDetail(detail);
        return anError;
    }

    /**
     * Upload and download counts share this path, so each listener that is set receives both kinds
     * of report.
     */
    private void progress(final long done, final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (uploadProgressListener != null) uploadProgressListener.onProgress(done, total);
                if (downloadProgressListener != null) downloadProgressListener.onProgress(done, total);
            }
        });
    }

    // 写出请求体时报告上传进度
    private class ProgressBody extends RequestBody {
        private final RequestBody body;

        ProgressBody(RequestBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            // The counting sink sits between the body and the real sink, and each write adds its
            // byte count and posts progress. E.g. a 20,000-byte body written in parts of 8,192,
            // 8,192 and 3,616 reports 8,192, 16,384 and 20,000 against a total of 20,000.
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    progress(written, total);
                }
            });
            body.writeTo(counting);
            // flush pushes the last buffered bytes through the counting sink, so the final report
            // reaches the full length.
            counting.flush();
        }
    }

    /**
     * The builder is self-typed, so each setter returns the concrete builder; e.g.
     * FormPostRequestBuilder's setTag still offers addBodyParameter afterwards.
     */
    abstract static class Builder<T extends Builder<T>> {
        final HttpUrl.Builder url;
        final Headers.Builder headers = new Headers.Builder();
        String tag;
        OkHttpClient client = CLIENT;
        Executor executor = EXECUTOR;

        Builder(String url) {
            // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, so a bad URL
            // fails when the builder is created.
            this.url = HttpUrl.get(url).newBuilder();
        }

        @SuppressWarnings("unchecked")
        T self() {
            return (T) this;
        }

        // 没有请求体时发 GET
        RequestBody body() {
            return null;
        }

        public T setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public T addQueryParameters(Map<String, String> parameters) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // addQueryParameter encodes each name and value and keeps duplicates as separate
                // parameters.
                url.addQueryParameter(entry.getKey(), entry.getValue());
            }
            return self();
        }

        public T addHeader(String name, String value) {
            // add keeps earlier values of the same name, so a repeated header is sent more than
            // once.
            headers.add(name, value);
            return self();
        }

        public T addHeaders(Map<String, String> headerMap) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                headers.add(entry.getKey(), entry.getValue());
            }
            return self();
        }

        public T setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return self();
        }

        // 每个请求各自在执行器里发出，优先级不改变次序
        public T setPriority(Priority priority) {
            return self();
        }

        public T setExecutor(Executor executor) {
            this.executor = executor;
            return self();
        }

        public OkRequest build() {
            return new OkRequest(this);
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        GetRequestBuilder(String url) {
            super(url);
        }
    }

    // 期望 JSON 的 GET，Accept 头由调用方给出
    public static class JsonGetRequestBuilder extends Builder<JsonGetRequestBuilder> {
        JsonGetRequestBuilder(String url) {
            super(url);
        }
    }

    public static class FormPostRequestBuilder extends Builder<FormPostRequestBuilder> {
        /**
         * Parameters accumulate across calls, and FormBody url-encodes them.
         */
        private final FormBody.Builder form = new FormBody.Builder();

        FormPostRequestBuilder(String url) {
            super(url);
        }

        public FormPostRequestBuilder addBodyParameter(Map<String, String> parameters) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            return this;
        }

        @Override
        RequestBody body() {
            // Each call builds a new form body from all the parameters added so far.
            return form.build();
        }
    }

    public static class JsonPostRequestBuilder extends Builder<JsonPostRequestBuilder> {
        private JSONObject json = new JSONObject();

        JsonPostRequestBuilder(String url) {
            super(url);
        }

        public JsonPostRequestBuilder addBodyParameter(Map<String, String> parameters) {
            // Each call replaces the whole JSON object with the given map, so only the last map's
            // entries are sent; without any call the body is {}.
            json = new JSONObject(parameters);
            return this;
        }

        @Override
        RequestBody body() {
            return RequestBody.create(MediaType.get("application/json; charset=utf-8"), json.toString());
        }
    }

    abstract static class BodyBuilder<T extends BodyBuilder<T>> extends Builder<T> {
        String contentType;
        /**
         * The body starts empty, so a PostRequestBuilder without a body sends an empty POST rather
         * than a GET.
         */
        String body = "";

        BodyBuilder(String url) {
            super(url);
        }

        public T setContentType(String contentType) {
            this.contentType = contentType;
            return self();
        }

        public T addJsonObjectBody(JSONObject jsonObject) {
            // A null object leaves the body as it was.
            if (jsonObject != null) {
                body = jsonObject.toString();
            }
            return self();
        }
    }

    public static class PostRequestBuilder extends BodyBuilder<PostRequestBuilder> {
        PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addStringBody(String body) {
            this.body = body;
            return this;
        }

        @Override
        RequestBody body() {
            // Without setContentType the body has no media type, and the string is encoded as
            // UTF-8.
            return RequestBody.create(contentType == null ? null : MediaType.parse(contentType), body);
        }
    }

    public static class UploadRequestBuilder extends BodyBuilder<UploadRequestBuilder> {
        private final MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public UploadRequestBuilder(String url) {
            super(url);
        }

        public UploadRequestBuilder addMultipartParameters(Map<String, String> parameters) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public UploadRequestBuilder addMultipartFile(String key, File file) {
            // Each file part is named after the file and streams the file's bytes when the request
            // is written, with no media type of its own.
            multipart.addFormDataPart(key, file.getName(), RequestBody.create(null, file));
            return this;
        }

        public UploadRequestBuilder addMultipartFiles(Map<String, File> files) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                addMultipartFile(entry.getKey(), entry.getValue());
            }
            return this;
        }

        // 按 multipart/form-data 组装，setContentType 与 JSON 体不进入请求体
        @Override
        RequestBody body() {
            return multipart.build();
        }
    }

    public static class DownloadBuilder extends Builder<DownloadBuilder> {
        private final File file;
        private int percentageThreshold;

        DownloadBuilder(String url, String dirPath, String fileName) {
            super(url);
            // The target file is dirPath/fileName; the directory is not created here.
            file = new File(dirPath, fileName);
        }

        public DownloadBuilder setPercentageThreshold(int percentageThreshold) {
            this.percentageThreshold = percentageThreshold;
            return this;
        }

        @Override
        public OkRequest build() {
            // The file and threshold are copied onto the request after construction, before any
            // startDownload can run.
            OkRequest request = super.build();
            request.file = file;
            request.percentageThreshold = percentageThreshold;
            return request;
        }
    }
}
