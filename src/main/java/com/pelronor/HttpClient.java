/*
 * Wraps a request library built on OkHttp to send GET, form, JSON, multipart-upload and download
 * requests, and delivers every outcome to a ResponseCallback as success headers and body, an error
 * code and message, or progress. Each request method fills in a default tag and empty maps, then
 * asks buildClient for a fresh OkHttpClient. That client applies the timeout in seconds, optional
 * certificate files, an optional accept-any hostname check and optional IPv4-first DNS. For a
 * positive timeout, a delayed task on the main-thread Handler races the asynchronous response. Two
 * AtomicBooleans per call ensure that only one of them reaches the callback. sendPut is the one
 * blocking call, using HttpURLConnection directly.
 */
package com.pelronor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lzy.okgo.https.HttpsUtils;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class HttpClient {

    /**
     * Lazily created shared instance returned by getInstance. The constructor is public, so other
     * instances can still be made alongside it.
     */
    static HttpClient instance = null;

    /**
     * Bound to the main looper, so every timeout task posted by the request methods runs on the UI
     * thread, not on the network threads that deliver responses.
     */
    Handler mainHandler;

    // 请求共用的线程池，空闲的线程会自行结束
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Double-checked creation: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads that both saw null from each
     * creating one.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the Handler from Looper.getMainLooper(), so it can be built on any thread; all
     * timers still fire on the main thread.
     */
    public HttpClient() {
        mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Cancels through RequestFactory by tag. Callers can only target a request whose tag they
     * know. The two-argument get tags with the URL, and the other methods fall back to a
     * current-millisecond timestamp when no label is given.
     */
    public void cancel(String label) {
        RequestFactory.cancel(label);
    }


    /**
     * Uses the URL both as request URL and as tag, so cancel(url) can stop it. The 6000 is read by
     * request as seconds: that is 6000 s for the OkHttp timeouts and 6,000,000 ms for the timer
     * delay.
     */
    public void get(String url, final ResponseCallback callback) {
        request(false, url, null, null, null, url, 6000L, false, false, callback);
    }


    /**
     * Same as the short form, but with query parameters, extra headers and certificate settings
     * (hcMap) for buildClient; the URL is again the tag.
     */
    public void get(String url, Map<String, String> params, Map<String, String> headerMap, Map<String, String> hcMap, final ResponseCallback callback) {

        request(false, url, params, headerMap, hcMap, url, 6000L, false, false, callback);
    }

    /**
     * Lets the caller choose the cancel tag; an empty label is replaced by a timestamp inside
     * request.
     */
    public void get(String url, Map<String, String> params, Map<String, String> headerMap, Map<String, String> hcMap, String label, final ResponseCallback callback) {

        request(false, url, params, headerMap, hcMap, label, 6000L, false, false, callback);
    }


    /**
     * Asynchronous GET. The result reaches the callback exactly once, either as onSuccess followed
     * by onProgress(100, 100), or as onError with the library's error or with code 1 and "time
     * out" when the timer wins. The multiPart argument is accepted but not read here. useIpv4 and
     * hostnameVerifierNil are passed on to buildClient.
     */
    public void request(boolean useIpv4, final String url, Map<String, String> parameters, Map<String, String> headerMap,
                        final Map<String, String> hcMap, String label, final long timeout, final boolean multiPart,
                        boolean hostnameVerifierNil, final ResponseCallback callback) {
        // A timestamp tag keeps the request taggable, but a caller that passed no label cannot
        // later cancel it by name.
        if (TextUtils.isEmpty(label)) {
            label = String.valueOf(System.currentTimeMillis());
        }
        // Replacing null maps with empty ones lets the builder chain below call addQueryParameters
        // and addHeaders without null checks.
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        if (headerMap == null) {
            headerMap = new HashMap<>();
        }

        OkRequest.GetRequestBuilder requestBuilder = RequestFactory.get(url).setTag(label)
                                                                   .addQueryParameters(parameters)
                                                                   .addHeader("ACCEPT", "*/*")
                                                                   .addHeaders(headerMap);

        // Each call builds its own OkHttpClient, so timeouts, SSL settings and DNS choice apply to
        // this request only.
        final OkHttpClient.Builder builder = buildClient(useIpv4, hostnameVerifierNil, hcMap, timeout);
        if (null != builder)
            requestBuilder.setOkHttpClient(builder.build());

        final OkRequest call = requestBuilder.build();

        // timeOut is set by the timer and isFinish by the response listener. Each side checks the
        // other's flag, so a late response after a timeout, or a late timer after a response, is
        // dropped instead of reaching the callback a second time.
        final AtomicBoolean timeOut = new AtomicBoolean(false);
        final AtomicBoolean isFinish = new AtomicBoolean(false);
        // timeout is in seconds, matching buildClient. With 10 the task runs after 10 * 1000 =
        // 10000 ms. For zero or less no timer is posted, and only the OkHttp timeouts from
        // buildClient apply.
        if (timeout > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ANError error = new ANError();
                    error.setErrorCode(1);
                    error.setErrorBody("time out");
                    timeOut.set(true);
                    // The timer stays queued after the request has finished. When it fires late it
                    // still sets timeOut, but returns here without cancelling or calling back.
                    if (isFinish.get()) {
                        return;
                    }
                    // Cancelling before reporting is meant to keep the library from delivering a
                    // response after the timeout error.
                    call.cancel(true);
                    if (callback != null) callback.onError(error.getErrorCode(), error.getErrorBody());
                }
            }, timeout * 1000);
        }
        // Runs asynchronously; the listener methods are called back from the library, not from the
        // main Handler.
        call.getAsResponseAndString(new ResponseAndStringListener() {
            @Override
            public void onResponse(Response response, String body) {
                Headers headers = response.headers();
                Set<String> headerNames = headers.names();
                HashMap<String, Object> responseHeaders = new HashMap<>();
                // Flattens headers so that single-valued names map to a String and repeated names
                // map to the List of all values. For example, one Content-Type gives a string,
                // while two Set-Cookie lines give a two-element list.
                for (String name : headerNames) {

                    if (headers.values(name).size() > 1) {
                        responseHeaders.put(name, headers.values(name));
                    } else {
                        responseHeaders.put(name, headers.get(name));
                    }

                }
                // isFinish is raised before timeOut is checked. A timer that fires after this
                // point therefore sees isFinish and does not report a timeout.
                isFinish.set(true);
                if (timeOut.get()) {
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(responseHeaders, body);
                    // Success is always followed by a final 100/100 progress report, so progress
                    // consumers see completion even for plain requests that report no real
                    // progress.
                    callback.onProgress(100, 100);
                }
            }

            @Override
            public void onError(ANError anError) {
                // Here timeOut is checked before isFinish is set, so an error that follows a
                // timeout (such as the cancellation the timer itself triggers) is swallowed rather
                // than reported twice.
                if (timeOut.get()) return;
                isFinish.set(true);
                if (callback != null) {

                    // Falls back to the library's error detail when the message is empty, so the
                    // callback gets some text. postForm, getJson, postJson and the upload methods
                    // pass getMessage() as is.
                    String errorBody = anError.getMessage();
                    if (MDTextUtil.isEmpty(errorBody)) {
                        errorBody = anError.getErrorDetail();
                    }
                    callback.onError(anError.getErrorCode(), errorBody);
                }
            }
        });
    }

    /**
     * Same flow as request, but sends parameters as form body fields via a form-post builder.
     * multiPart is again unused by this method.
     */
    public void postForm(boolean useIpv4, final String url, Map<String, String> parameters, Map<String, String> headerMap,
                         final Map<String, String> hcMap, String label, final long timeout, final boolean multiPart,
                         boolean hostnameVerifierNil, final ResponseCallback callback) {
        if (TextUtils.isEmpty(label)) {
            label = String.valueOf(System.currentTimeMillis());
        }
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        if (headerMap == null) {
            headerMap = new HashMap<>();
        }

        // Parameters become body fields rather than query parameters; headers are applied the same
        // way as in request.
        OkRequest.FormPostRequestBuilder requestBuilder = RequestFactory.formPost(url).setTag(label)
                                                                                .addBodyParameter(parameters)
                                                                                .addHeader("ACCEPT", "*/*")
                                                                                .addHeaders(headerMap);

        final OkHttpClient.Builder builder = buildClient(useIpv4, hostnameVerifierNil, hcMap, timeout);
        if (null != builder)
            requestBuilder.setOkHttpClient(builder.build());

        final OkRequest call = requestBuilder.build();

        final AtomicBoolean timeOut = new AtomicBoolean(false);
        final AtomicBoolean isFinish = new AtomicBoolean(false);
        if (timeout > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ANError error = new ANError();
                    error.setErrorCode(1);
                    error.setErrorBody("time out");
                    timeOut.set(true);
                    if (isFinish.get()) {
                        return;
                    }
                    call.cancel(true);
                    if (callback != null) callback.onError(error.getErrorCode(), error.getErrorBody());
                }
            }, timeout * 1000);
        }


        call.getAsResponseAndString(new ResponseAndStringListener() {
            @Override
            public void onResponse(Response response, String body) {
                Headers headers = response.headers();
                Set<String> headerNames = headers.names();
                HashMap<String, Object> responseHeaders = new HashMap<>();
                for (String name : headerNames) {
                    if (headers.values(name).size() > 1) {
                        responseHeaders.put(name, headers.values(name));
                    } else {
                        responseHeaders.put(name, headers.get(name));
                    }
                }
                isFinish.set(true);

                if (timeOut.get()) {
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(responseHeaders, body);
                    callback.onProgress(100, 100);
                }
            }

            @Override
            public void onError(ANError anError) {
                if (timeOut.get()) return;
                isFinish.set(true);
                if (callback != null) {
                    // Unlike request, passes getMessage() without the error-detail fallback, so
                    // the message may be empty or null here.
                    callback.onError(anError.getErrorCode(), anError.getMessage());
                }

            }
        });
    }

    /**
     * GET that asks for JSON. The body still reaches the callback as a raw string together with
     * the flattened headers, and is not parsed here.
     */
    public void getJson(boolean useIpv4, final String url, Map<String, String> parameters, Map<String, String> headerMap,
                        final Map<String, String> hcMap, String label, final long timeout, final boolean multiPart,
                        boolean hostnameVerifierNil, final ResponseCallback callback) {
        if (TextUtils.isEmpty(label)) {
            label = String.valueOf(System.currentTimeMillis());
        }
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        if (headerMap == null) {
            headerMap = new HashMap<>();
        }

        OkRequest.JsonGetRequestBuilder requestBuilder = RequestFactory.jsonGet(url).setTag(label)
                                                                                       .addQueryParameters(parameters)
                                                                                       .addHeader("ACCEPT",
                                                                                          "application/json")
                                                                                       .addHeaders(headerMap);

        final OkHttpClient.Builder builder = buildClient(useIpv4, hostnameVerifierNil, hcMap, timeout);
        if (null != builder)
            requestBuilder.setOkHttpClient(builder.build());
        final OkRequest call = requestBuilder.build();
        final AtomicBoolean timeOut = new AtomicBoolean(false);
        final AtomicBoolean isFinish = new AtomicBoolean(false);
        if (timeout > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ANError error = new ANError();
                    error.setErrorCode(1);
                    error.setErrorBody("time out");
                    timeOut.set(true);
                    if (isFinish.get()) {
                        return;
                    }
                    call.cancel(true);
                    if (callback != null) callback.onError(error.getErrorCode(), error.getErrorBody());
                }
            }, timeout * 1000);
        }
        call.getAsResponseAndString(new ResponseAndStringListener() {
            @Override
            public void onResponse(Response response, String body) {
                Headers headers = response.headers();
                Set<String> headerNames = headers.names();
                HashMap<String, Object> responseHeaders = new HashMap<>();
                for (String name : headerNames) {
                    if (headers.values(name).size() > 1) {
                        responseHeaders.put(name, headers.values(name));
                    } else {
                        responseHeaders.put(name, headers.get(name));
                    }
                }
                isFinish.set(true);
                if (timeOut.get()) {
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(responseHeaders, body);
                    callback.onProgress(100, 100);
                }
            }

            @Override
            public void onError(ANError anError) {
                if (timeOut.get()) return;
                isFinish.set(true);
                if (callback != null) {
                    callback.onError(anError.getErrorCode(), anError.getMessage());
                }

            }
        });
    }

    /**
     * POST that sends parameters as a JSON body through the JSON post builder. The timeout, flags
     * and callback rules are the same as in request.
     */
    public void postJson(boolean useIpv4, final String url, Map<String, String> parameters, Map<String, String> headerMap,
                         final Map<String, String> hcMap, String label, final long timeout, final boolean multiPart,
                         boolean hostnameVerifierNil, final ResponseCallback callback) {
        if (TextUtils.isEmpty(label)) {
            label = String.valueOf(System.currentTimeMillis());
        }
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        if (headerMap == null) {
            headerMap = new HashMap<>();
        }

        // The parameter map is handed to the JSON post builder as body fields, with an Accept of
        // application/json.
        OkRequest.JsonPostRequestBuilder requestBuilder = RequestFactory.jsonPost(url).setTag(label)
                                                                                     .addBodyParameter(parameters)
                                                                                     .addHeader("ACCEPT", "application/json")
                                                                                     .addHeaders(headerMap);

        final OkHttpClient.Builder builder = buildClient(useIpv4, hostnameVerifierNil, hcMap, timeout);
        if (null != builder)
            requestBuilder.setOkHttpClient(builder.build());


        final OkRequest call = requestBuilder.build();

        final AtomicBoolean timeOut = new AtomicBoolean(false);
        final AtomicBoolean isFinish = new AtomicBoolean(false);
        if (timeout > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ANError error = new ANError();
                    error.setErrorCode(1);
                    error.setErrorBody("time out");
                    timeOut.set(true);
                    if (isFinish.get()) {
                        return;
                    }
                    call.cancel(true);
                    if (callback != null) callback.onError(error.getErrorCode(), error.getErrorBody());
                }
            }, timeout * 1000);
        }
        call.getAsResponseAndString(new ResponseAndStringListener() {
            @Override
            public void onResponse(Response response, String body) {
                Headers headers = response.headers();
                Set<String> headerNames = headers.names();
                HashMap<String, Object> responseHeaders = new HashMap<>();
                for (String name : headerNames) {
                    if (headers.values(name).size() > 1) {
                        responseHeaders.put(name, headers.values(name));
                    } else {
                        responseHeaders.put(name, headers.get(name));
                    }
                }
                isFinish.set(true);
                if (timeOut.get()) {
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(responseHeaders, body);
                    callback.onProgress(100, 100);
                }
            }

            @Override
            public void onError(ANError anError) {
                if (timeOut.get()) return;
                isFinish.set(true);

                if (callback != null) {
                    callback.onError(anError.getErrorCode(), anError.getMessage());

                }

            }
        });
    }

    /**
     * Blocking PUT on the calling thread, so it must not run on the main thread. It returns the
     * response text for HTTP 200, and an empty string for a malformed URL, any other status or any
     * exception.
     */
    public String sendPut(String strUrl, String... params) {
        String str = "";
        InputStreamReader streamReader = null;
        URL url = null;
        try {
            // A malformed URL is only logged; url stays null and the method falls through to
            // return the empty string.
            url = new URL(strUrl);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        if (url != null) {
            try {
                // setDoOutput(true) is required before getOutputStream can be used to write the
                // request body below.
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestProperty("content-type", "application/json");

                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                // Only the connect phase is limited (5000 ms); no read timeout is set on this
                // connection.
                httpUrlConnection.setConnectTimeout(5000);

                //设置请求模式
                httpUrlConnection.setRequestMethod("PUT");


                //设置请求属性
                httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                httpUrlConnection.setRequestProperty("Accept", "application/json");
                httpUrlConnection.setRequestProperty("Charset", "UTF-8");


                //写入固定的 JSON 请求体，params 未使用
                DataOutputStream out = new DataOutputStream(httpUrlConnection.getOutputStream());
                out.writeBytes("{\"appid\":6,\"appkey\":\"YOUR_APP_KEY\",\"openid\":200}");
                out.flush();
                out.close();


                // getResponseCode sends the request if needed and blocks until the status line
                // arrives.
                int code = httpUrlConnection.getResponseCode();

                //输入流读取结果
                if (code == 200) {
                    // The input stream is read only for 200; other statuses leave str empty.
                    streamReader = new InputStreamReader(httpUrlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(streamReader);
                    String lines = "";
                    // readLine drops line terminators, so a multi-line body comes back as one
                    // joined string without newlines.
                    while ((lines = reader.readLine()) != null) {
                        str += lines;
                    }
                    streamReader.close();
                }
                // Disconnect is skipped when an exception is thrown above, because it is inside
                // the same try block.
                httpUrlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The empty-string default means callers cannot tell failure apart from a 200 response
        // with an empty body.
        return str;
    }

    /**
     * POST with three body modes. It sends multipart when files holds at least one path, the raw
     * bodyString otherwise, or a URL-encoded form of text when bodyString is empty and text has
     * entries. A Content-Type in headerMap overrides the content type for both modes.
     */
    public void uploadForm(boolean useIpv4, String url, Map<String, String> text, Map<String, String> headerMap,
                           Map<String, String> hcMap, final Map<String, Set<String>> files, String bodyString,
                           String tag, final long timeout, boolean multiPart, boolean hostnameVerifierNil,
                           final ResponseCallback callback) {

        String requestTag = tag;
        if (TextUtils.isEmpty(requestTag)) {
            requestTag = String.valueOf(System.currentTimeMillis());
        }


        // The plain-POST branch always starts with this string body, using "" when bodyString is
        // null.
        String postBodyString = bodyString;
        if (postBodyString == null) {
            postBodyString = "";
        }
        String postBodyContentType = null;
        // Read before any defaults are set, so it is only non-null when the caller supplied it; a
        // null headerMap is replaced by an empty map.
        if (headerMap != null) {
            postBodyContentType = headerMap.get("Content-Type");
        } else {
            headerMap = new HashMap<>();
        }

        if (text == null) {
            text =  new HashMap<>();
        }
        // Counts paths across all keys. For example, files = {"a": {}} counts 0, so a map with
        // keys but no paths still takes the plain POST branch.
        boolean useUpload = true;
        if (files == null || files.size() <= 0) {
            useUpload = false;
        } else {
            int fileCount = 0;
            for (String key : files.keySet()) {
                Set<String> value = files.get(key);
                for (String item : value) {
                    fileCount++;
                }
            }
            if (fileCount < 1) {
                useUpload = false;
            }
        }


        final OkRequest call;


        if (useUpload) {
            // The text entries become multipart form fields. LOW priority and the shared cached
            // executor apply to this upload.
            final OkRequest.UploadRequestBuilder uploadRequestBuilder = new OkRequest.UploadRequestBuilder(url).setTag(
                    requestTag).addMultipartParameters(text).addHeaders(headerMap).addHeader("ACCEPT", "*/*").setPriority(Priority.LOW).setExecutor(executor);


            // Same per-call client as the other methods: timeout in seconds, certificates from
            // hcMap, optional IPv4-first DNS.
            final OkHttpClient.Builder builder = buildClient(useIpv4, hostnameVerifierNil, hcMap, timeout);

            if (null != builder)
                uploadRequestBuilder.setOkHttpClient(builder.build());

            // Each path becomes one file part under its key, so a key with two paths sends two
            // parts with the same name.
            Set<String> keys = files.keySet();
            for (String key : keys) {
                Set<String> value = files.get(key);
                for (String item : value) {
                    uploadRequestBuilder.addMultipartFile(key, new File(item));
                }
            }

            // An explicit Content-Type header is set as the multipart content type when the caller
            // gave one.
            if (!TextUtils.isEmpty(postBodyContentType)) {
                uploadRequestBuilder.setContentType(postBodyContentType);
            }

            call = uploadRequestBuilder.build();
        } else {

            // The string body is attached first; the URL-encoding step below may replace it.
            OkRequest.PostRequestBuilder requestBuilder = RequestFactory.post(url).setTag(requestTag)
                                                                                   .addHeaders(headerMap)
                                                                                   .addHeader("ACCEPT", "*/*")
                                                                                   .addStringBody(postBodyString)
                                                                                   .setPriority(Priority.LOW)
                                                                                   .setExecutor(executor);

            final OkHttpClient.Builder builder = buildClient(useIpv4, hostnameVerifierNil, hcMap, timeout);
            if (null != builder)
                requestBuilder.setOkHttpClient(builder.build());

            // Tests the original bodyString rather than postBodyString. With text = {a=1, b=2} and
            // no bodyString, the body becomes the URL-encoded form of text, sent as
            // application/x-www-form-urlencoded.
            if (TextUtils.isEmpty(bodyString) && text.size() > 0) {
                String requestBody = MDHttpUtil.getUrlEncodedBody(text);
                requestBuilder.addStringBody(requestBody);
                requestBuilder.setContentType("application/x-www-form-urlencoded");
            }


            // Runs last, so a caller's Content-Type wins over the form-urlencoded type set just
            // above.
            if (!TextUtils.isEmpty(postBodyContentType)) {
                requestBuilder.setContentType(postBodyContentType);
            }

            call = requestBuilder.build();
        }

        // Same two-flag guard as in request, but the timer here is a TimeoutTask that holds the
        // call.
        final AtomicBoolean isFinish = new AtomicBoolean(false);
        final AtomicBoolean isTimeOut = new AtomicBoolean(false);
        if (timeout > 0) {
            // The task keeps its own reference to the call and clears it after cancelling.
            TimeoutTask taskTimeOut = new TimeoutTask(call) {
                @Override
                public void run() {
                    ANError error = new ANError();
                    error.setErrorCode(1);
                    error.setErrorBody("time out");
                    isTimeOut.set(true);

                    // The call is cancelled before isFinish is checked, so a timer that fires
                    // after a finished request still cancels it. Only the error callback is
                    // suppressed in that case.
                    if (this.request != null) {
                        this.request.cancel(true);
                        this.request = null;
                    }
                    if (isFinish.get()) {
                        return;
                    }
                    if (callback != null) {
                        callback.onError(error.getErrorCode(), error.getErrorBody());
                    }
                }
            };
            mainHandler.postDelayed(taskTimeOut, timeout * 1000);
        }
        call.getAsResponseAndString(new ResponseAndStringListener() {
            @Override
            public void onResponse(Response response, String body) {
                Headers headers = response.headers();
                Set<String> headerNames = headers.names();
                HashMap<String, Object> responseHeaders = new HashMap<>();
                for (String name : headerNames) {
                    if (headers.values(name).size() > 1) {
                        responseHeaders.put(name, headers.values(name));
                    } else {
                        responseHeaders.put(name, headers.get(name));
                    }
                }
                // Marks completion before checking the timeout flag, so a late timer will not
                // report a second outcome.
                isFinish.set(true);
                if (isTimeOut.get()) {
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(responseHeaders, body);
                    callback.onProgress(100, 100);
                }

            }

            @Override
            public void onError(ANError anError) {
                // Errors after a timeout, including the one caused by the timer's own cancel, are
                // ignored.
                if (isTimeOut.get()) return;

                isFinish.set(true);
                if (callback != null) {

                    callback.onError(anError.getErrorCode(), anError.getMessage());
                }
            }
        });
    }


    /**
     * A Runnable that carries the OkRequest to cancel; subclasses implement run and set request to
     * null once it has been cancelled.
     */
    abstract class TimeoutTask implements Runnable {
        OkRequest request;

        public TimeoutTask(OkRequest call) {
            this.request = call;
        }
    }


    /**
     * OkHttp Dns that returns all system-resolved addresses with IPv4 ones moved ahead of the
     * rest, so the connection tries IPv4 first.
     */
    public class Ipv4FirstDns implements Dns {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // OkHttp's Dns contract reports lookup failures as UnknownHostException, so a null
            // host is reported that way.
            if (hostname == null) {
                throw new UnknownHostException("hostname == null");
            }
            try {
                List<InetAddress> inetAddresses = new ArrayList<>();
                // Inserting each IPv4 address at index 0 reverses their relative order, while
                // other addresses keep theirs. For example, [v6a, v4a, v4b] becomes [v4b, v4a,
                // v6a].
                for (InetAddress address : InetAddress.getAllByName(hostname)) {
                    if (address instanceof Inet4Address) {
                        inetAddresses.add(0, address);
                    } else {
                        inetAddresses.add(address);
                    }
                }
                return inetAddresses;
            } catch (NullPointerException e) {
                UnknownHostException unknownHostException = new UnknownHostException(
                        "Broken system behaviour");
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        }
    }

    // 接受任何主机名，仅在调用方要求不校验主机名时使用
    HostnameVerifier trustAllVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };


    /**
     * Builds a new client builder per request. It applies the hostname verifier if asked, the
     * timeout in seconds to connect, read and write, an SSL socket factory from certificate files
     * in hcMap, and the IPv4-first DNS when isReturnFirstIpv4 is set. An IOException while opening
     * certificate files is logged, and the builder is returned without the SSL setting.
     */
    private OkHttpClient.Builder buildClient(boolean isReturnFirstIpv4, boolean hostnameVerifierNil,
                                             Map<String, String> hcMap, long timeout) {
        Context context = MDApplication.getContext();
        // Starts from a default OkHttpClient, so nothing is shared between requests except what
        // newBuilder copies from that new default.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        if (hostnameVerifierNil) {
            builder.hostnameVerifier(trustAllVerifier);     //不校验主机名
        }

        // In OkHttp a value of 0 means no timeout, and a negative value throws
        // IllegalArgumentException; the same seconds value also drives the callers' Handler timer.
        builder.connectTimeout(timeout, TimeUnit.SECONDS)
               .readTimeout(timeout, TimeUnit.SECONDS)
               .writeTimeout(timeout, TimeUnit.SECONDS);

        // Recognised keys are "path" for the server certificate, "bksPath" for the client key
        // store and "password"; any missing key stays "".
        if (hcMap != null) {
            String filePath = "";
            String bksPath = "";
            String password = "";
            if (hcMap.containsKey("path")) {
                filePath = hcMap.get("path");
            }
            if (hcMap.containsKey("bksPath")) {
                bksPath = hcMap.get("bksPath");
            }
            if (hcMap.containsKey("password")) {
                password = hcMap.get("password");
            }
            HttpsUtils.SSLParams sslParams = null;
            try {
                // Without a key store, only a server certificate is used, if its resolved path
                // exists; otherwise a null stream is passed.
                if (MDTextUtil.isEmpty(bksPath)) {
                    File serverFile = null;
                    if (!MDTextUtil.isEmpty(filePath)) {
                        String tempPath = MDModlueUtil.getRealFilePath(filePath, context);
                        if (!MDTextUtil.isEmpty(tempPath)) {
                            File serverFile1 = new File(tempPath);
                            if (serverFile1.exists())
                                serverFile = serverFile1;
                        }
                    }
                    // Opening a FileInputStream can throw FileNotFoundException, which is caught
                    // below as an IOException.
                    sslParams = HttpsUtils.getSslSocketFactory(serverFile == null ? null : new FileInputStream(serverFile));
                } else if (!MDTextUtil.isEmpty(password)) {
                    File clientFile = null;
                    File serverFile = null;
                    if (!MDTextUtil.isEmpty(bksPath)) {
                        String tempPath = MDModlueUtil.getRealFilePath(bksPath, context);
                        if (!MDTextUtil.isEmpty(tempPath)) {
                            File clientFile1 = new File(tempPath);
                            if (clientFile1.exists())
                                clientFile = clientFile1;
                        }
                    }
                    if (!MDTextUtil.isEmpty(filePath)) {
                        String tempPath = MDModlueUtil.getRealFilePath(filePath, context);
                        if (!MDTextUtil.isEmpty(tempPath)) {
                            File serverFile1 = new File(tempPath);
                            if (serverFile1.exists())
                                serverFile = serverFile1;
                        }
                    }
                    // Passes the client key store with its password and the server certificate;
                    // either stream is null when its file was not found.
                    sslParams = HttpsUtils.getSslSocketFactory(clientFile == null ? null : new FileInputStream(clientFile), password, serverFile == null ? null : new FileInputStream(serverFile));
                }

                // Applies the factory together with its matching trust manager, as OkHttp requires
                // both.
                if (sslParams != null)
                    builder.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager);
            } catch (IOException e) {
                // A failure here is only logged, and the request continues with the default SSL
                // setup.
                e.printStackTrace();
            }
        }

        // Only requests with useIpv4 set get the custom resolver; the rest use OkHttp's system
        // DNS.
        if (isReturnFirstIpv4) {
            builder.dns(new Ipv4FirstDns());
        }

        return builder;
    }

    // 数据的类型传递
    public void postJsonObject(final String url, JSONObject jsonObj, String type, Map<String, String> text, Map<String, String> headerMap, Map<String, String> hcMap,
                               final Map<String, Set<String>> files, String bodyString, String tag, final long timeout,
                               boolean hostnameVerifierNil, final ResponseCallback callback) {

        // Timestamp tag when none is given, as in the other methods.
        String requestTag = tag;
        if (TextUtils.isEmpty(requestTag)) {
            requestTag = String.valueOf(System.currentTimeMillis());
        }

        String postBodyContentType = null;
        if (headerMap != null) {
            postBodyContentType = headerMap.get("Content-Type");
        } else {
            headerMap = new HashMap<>();
        }

        String postBodyString = bodyString;
        if (postBodyString == null) {
            postBodyString = "";
        }

        if (text == null) {
            text =  new HashMap<>();
        }
        boolean useUpload = true;
        if (files == null || files.size() <= 0) {
            useUpload = false;
        } else {
            int fileCount = 0;
            for (String key : files.keySet()) {
                Set<String> value = files.get(key);
                for (String item : value) {
                    fileCount++;
                }
            }
            if (fileCount < 1) {
                useUpload = false;
            }
        }

        // Built once before the branch and always without the IPv4-first DNS, since false is
        // passed here.
        final OkHttpClient.Builder builder = buildClient(false, hostnameVerifierNil, hcMap, timeout);
        final OkRequest call;
        if (useUpload) {
            // Unlike uploadForm, the multipart builder also gets the caller's type as content type
            // and the JSON object as a body; a Content-Type header still overrides type below.
            final OkRequest.UploadRequestBuilder uploadRequestBuilder = new OkRequest.UploadRequestBuilder(url).setTag(
                    requestTag).addMultipartParameters(text).addHeaders(headerMap).addHeader("ACCEPT", "*/*").setPriority(Priority.LOW).setContentType(type).addJsonObjectBody(jsonObj).setExecutor(executor);
            if (null != builder)
                uploadRequestBuilder.setOkHttpClient(builder.build());

            Set<String> keys = files.keySet();
            for (String key : keys) {
                Set<String> value = files.get(key);
                for (String item : value) {
                    uploadRequestBuilder.addMultipartFile(key, new File(item));
                }
            }

            if (!TextUtils.isEmpty(postBodyContentType)) {
                uploadRequestBuilder.setContentType(postBodyContentType);
            }

            call = uploadRequestBuilder.build();

        } else {
            // Both a string body and the JSON object are attached to the same builder; which one
            // is sent is decided inside OkRequest.
            OkRequest.PostRequestBuilder requestBuilder = RequestFactory.post(url).setTag(requestTag)
                                                                                   .addHeaders(headerMap)
                                                                                   .addHeader("ACCEPT", "*/*")
                                                                                   .addStringBody(postBodyString)
                                                                                   .setPriority(Priority.LOW)
                                                                                   .setContentType(type)
                                                                                   .addJsonObjectBody(jsonObj)
                                                                                   .setExecutor(executor);
            if (null != builder)
                requestBuilder.setOkHttpClient(builder.build());
            // As in uploadForm, an empty bodyString with non-empty text attaches a URL-encoded
            // body and the form-urlencoded type.
            if (TextUtils.isEmpty(bodyString) && text.size() > 0) {
                String requestBody = MDHttpUtil.getUrlEncodedBody(text);
                requestBuilder.addStringBody(requestBody);
                requestBuilder.setContentType("application/x-www-form-urlencoded");
            }

            // Applied after type and the form type, so a caller's Content-Type header takes
            // precedence over both.
            if (!TextUtils.isEmpty(postBodyContentType)) {
                requestBuilder.setContentType(postBodyContentType);
            }

            call = requestBuilder.build();
        }

        final AtomicBoolean isFinish = new AtomicBoolean(false);
        final AtomicBoolean isTimeOut = new AtomicBoolean(false);
        if (timeout > 0) {
            // Same cancel-then-check timer as uploadForm: cancels the call whether or not it has
            // finished, and reports only if it has not.
            TimeoutTask taskTimeOut = new TimeoutTask(call) {
                @Override
                public void run() {
                    ANError error = new ANError();
                    error.setErrorCode(1);
                    error.setErrorBody("time out");
                    isTimeOut.set(true);

                    if (this.request != null) {
                        this.request.cancel(true);
                        this.request = null;
                    }
                    if (isFinish.get()) {
                        return;
                    }
                    if (callback != null) {
                        callback.onError(error.getErrorCode(), error.getErrorBody());
                    }
                }
            };
            mainHandler.postDelayed(taskTimeOut, timeout * 1000);
        }


        call.getAsResponseAndString(new ResponseAndStringListener() {
            @Override
            public void onResponse(Response response, String body) {
                Headers headers = response.headers();
                Set<String> headerNames = headers.names();
                HashMap<String, Object> responseHeaders = new HashMap<>();
                for (String name : headerNames) {
                    if (headers.values(name).size() > 1) {
                        responseHeaders.put(name, headers.values(name));
                    } else {
                        responseHeaders.put(name, headers.get(name));
                    }
                }
                isFinish.set(true);
                if (isTimeOut.get()) {
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(responseHeaders, body);
                    callback.onProgress(100, 100);
                }

            }

            @Override
            public void onError(ANError anError) {
                if (isTimeOut.get()) return;

                isFinish.set(true);
                if (callback != null) {

                    callback.onError(anError.getErrorCode(), anError.getMessage());
                }
            }
        });
    }


    /**
     * Multipart upload with HIGH priority on the shared executor. It has no timeout timer and no
     * custom client, so OkRequest's defaults apply. Upload progress is forwarded as it arrives,
     * and success gives the parsed JSON object as a string with null headers.
     */
    public void uploadFiles(String url, Map<String, File> fileMap, String tag, final ResponseCallback callback) {
        RequestFactory.upload(url)
                                        .setTag(tag)
                                        .addMultipartFiles(fileMap)
                                        .addHeader("ACCEPT", "application/json")
                                        .setPriority(Priority.HIGH)
                                        .setExecutor(executor)
                                        .build()
                                        .setUploadProgressListener(new UploadProgressListener() {
                                            @Override
                                            public void onProgress(long bytesUploaded, long totalBytes) {
                                                // Forwards raw byte counts; for plain requests the
                                                // other methods report only the final 100/100.
                                                if (callback != null) callback.onProgress(bytesUploaded, totalBytes);
                                            }
                                        })
                                        .getAsJsonObject(new JsonObjectListener() {
                                            @Override
                                            public void onResponse(JSONObject jsonObject) {
                                                if (callback != null) {
                                                    // Headers are not forwarded for uploads, so callers
                                                    // must accept null for the header map.
                                                    callback.onSuccess(null, jsonObject
                                                            .toString());
                                                    callback.onProgress(100, 100);

                                                }
                                            }

                                            @Override
                                            public void onError(ANError anError) {
                                                if (callback != null) {
                                                    callback.onError(anError.getErrorCode(), anError.getMessage());
                                                }
                                            }
                                        });
    }


    /**
     * Creates missing parent directories, then delegates to the File overload, which checks them
     * again.
     */
    public void download(String url, String filePath, final ResponseCallback callback) {

        File file = new File(filePath);
        // mkdirs creates every missing level; its result is not checked, so a failure only shows
        // up later as a download error.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        download(url, file, callback);
    }

    /**
     * Splits the file into its directory and name for downloadFile, and uses the URL as tag so the
     * download can be cancelled by URL.
     */
    public void download(String url, File file, final ResponseCallback callback) {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // The absolute parent path is passed so the directory does not depend on the process's
        // working directory.
        downloadFile(url, file.getParentFile().getAbsolutePath(), file.getName(), url, callback);
    }


    /**
     * Streams the URL into dirPath/fileName with MEDIUM priority. Progress is forwarded and
     * completion is reported as onSuccess(null, null), since the content goes to the file and not
     * to the callback. An empty tag becomes a timestamp.
     */
    public void downloadFile(String url, String dirPath, String fileName, String tag, final ResponseCallback callback) {
        if (TextUtils.isEmpty(tag)) {
            tag = String.valueOf(System.currentTimeMillis());
        }
        // The percentage threshold of 50 is handed to the download builder; no timeout timer or
        // custom client is set up here.
        RequestFactory.download(url, dirPath, fileName)
                                                       .setTag(tag)
                                                       .setPriority(Priority.MEDIUM)
                                                       .setPercentageThreshold(50)
                                                       .build()
                                                       .setDownloadProgressListener(new DownloadProgressListener() {
                                                           @Override
                                                           public void onProgress(long bytesDownloaded, long totalBytes) {
                                                               if (callback != null) callback.onProgress(bytesDownloaded, totalBytes);
                                                           }
                                                       })
                                                       .startDownload(new DownloadListener() {
                                                           @Override
                                                           public void onDownloadComplete() {
                                                               // Completion carries neither headers nor a body; the
                                                               // caller reads the file it asked for.
                                                               if (callback != null) callback.onSuccess(null, null);
                                                           }

                                                           @Override
                                                           public void onError(ANError anError) {
                                                               if (callback != null) {
                                                                   callback.onError(anError.getErrorCode(), anError.getMessage());
                                                               }
                                                           }
                                                       });
    }

}
