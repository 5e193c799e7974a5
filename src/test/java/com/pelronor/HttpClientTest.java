/*
 * Robolectric tests of HttpClient against a MockWebServer. Each test queues canned responses and
 * makes a call with a Result as its ResponseCallback. It then checks both what the server recorded
 * and what the callback got. A call that never reaches a callback fails after ten seconds in
 * await. The tests cover query and header encoding, form, JSON, multipart and plain bodies, upload
 * and download progress, a blocking PUT, cancelling by tag, a timeout, and HTTPS with a server
 * certificate file and a client key.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Rule
    public MockWebServer server = new MockWebServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final HttpClient client = new HttpClient();

    // 记下回调收到的内容
    static class Result implements ResponseCallback {
        Map<String, Object> headers;
        String body;
        int code;
        String message;
        /**
         * Both onSuccess and onError set done, so await returns on either outcome, and a later
         * callback would overwrite the earlier fields.
         */
        boolean done;
        /**
         * Each progress call is stored as "current/total", e.g. "100/100", so tests compare plain
         * strings.
         */
        final List<String> progress = new ArrayList<>();

        @Override
        public void onSuccess(Map<String, Object> headers, String response) {
            this.headers = headers;
            body = response;
            done = true;
        }

        @Override
        public void onProgress(long current, long total) {
            progress.add(current + "/" + total);
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }
    }

    // 让主线程处理投递来的回调，直到请求结束
    private static void await(Result result) throws InterruptedException {
        // Ten seconds of wall time. Each round runs queued main-looper work, then sleeps 10 ms so
        // the network thread can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!result.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(result.done);
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void getSendsQueryAndHeadersAndReadsHeadersAndBody() throws Exception {
        // Responses are served in queue order: the first answers /a and the second answers /b.
        server.enqueue(new MockResponse().addHeader("X-One", "1").addHeader("X-Two", "a").addHeader("X-Two", "b").setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Result ok = new Result();
        client.get(url("/a"), map("q", "1 2"), map("X-Client", "c"), null, ok);
        await(ok);
        RecordedRequest request = server.takeRequest();
        // The space in "1 2" is percent-encoded as %20 in the query string.
        assertEquals("GET /a?q=1%202", request.getMethod() + " " + request.getPath());
        assertEquals("c", request.getHeader("X-Client"));
        assertEquals("*/*", request.getHeader("Accept"));
        assertEquals("hello", ok.body);
        assertEquals("1", ok.headers.get("X-One"));
        // A header sent once comes back as a String, and one sent twice comes back as a List of
        // its values in order.
        assertEquals(Arrays.asList("a", "b"), ok.headers.get("X-Two"));
        // A plain GET reports progress once, as 100/100.
        assertEquals("[100/100]", ok.progress.toString());

        Result error = new Result();
        client.get(url("/b"), error);
        await(error);
        assertEquals(404, error.code);
        // The message is the reason phrase MockWebServer writes for a 4xx code, not the response
        // body.
        assertEquals("Client Error", error.message);
    }

    @Test
    public void formAndJsonCallsSendWhatTheirNamesSay() throws Exception {
        server.enqueue(new MockResponse().setBody("form"));
        server.enqueue(new MockResponse().setBody("json get"));
        server.enqueue(new MockResponse().setBody("json post"));
        Result form = new Result();
        client.postForm(false, url("/f"), map("a", "1"), null, null, null, 0, false, false, form);
        await(form);
        RecordedRequest request = server.takeRequest();
        // A form post sends the fields URL-encoded in the body, with a Content-Type that has no
        // charset.
        assertEquals("POST /f application/x-www-form-urlencoded a=1", request.getMethod() + " " + request.getPath() + " " + request.getHeader("Content-Type") + " " + request.getBody().readUtf8());
        assertEquals("form", form.body);

        Result jsonGet = new Result();
        client.getJson(false, url("/j"), map("a", "1"), null, null, null, 0, false, false, jsonGet);
        await(jsonGet);
        request = server.takeRequest();
        // A JSON GET puts the fields in the query rather than a body and asks for JSON through
        // Accept.
        assertEquals("GET /j?a=1 application/json", request.getMethod() + " " + request.getPath() + " " + request.getHeader("Accept"));
        assertEquals("json get", jsonGet.body);

        Result jsonPost = new Result();
        client.postJson(false, url("/g"), map("a", "1"), null, null, null, 0, false, false, jsonPost);
        await(jsonPost);
        request = server.takeRequest();
        // A JSON post sends the map as a JSON object with string values, e.g. "1", and adds a
        // charset to the Content-Type.
        assertEquals("POST /g application/json; charset=utf-8 {\"a\":\"1\"}", request.getMethod() + " " + request.getPath() + " " + request.getHeader("Content-Type") + " " + request.getBody().readUtf8());
        assertEquals("application/json", request.getHeader("Accept"));
        assertEquals("json post", jsonPost.body);
    }

    @Test
    public void postBodiesAreStringJsonUrlEncodedOrMultipart() throws Exception {
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("ok" + i));
        }
        Result json = new Result();
        // The third argument is the media type of the JSONObject body. The header that arrives
        // ends with charset=utf-8.
        client.postJsonObject(url("/1"), new JSONObject().put("k", "v"), "application/json", null, null, null, null, null, null, 0, false, json);
        await(json);
        RecordedRequest request = server.takeRequest();
        assertEquals("application/json; charset=utf-8 {\"k\":\"v\"}", request.getHeader("Content-Type") + " " + request.getBody().readUtf8());
        assertEquals("ok0", json.body);

        Result encoded = new Result();
        client.postJsonObject(url("/2"), null, null, map("a", "1 2"), null, null, null, null, null, 0, false, encoded);
        await(encoded);
        request = server.takeRequest();
        // With a field map instead of a JSONObject, the body is form-encoded and the space becomes
        // +, unlike the %20 of a GET query.
        assertEquals("application/x-www-form-urlencoded; charset=utf-8 a=1+2", request.getHeader("Content-Type") + " " + request.getBody().readUtf8());

        Result string = new Result();
        client.uploadForm(false, url("/3"), null, null, null, null, "plain text", null, 0, false, false, string);
        await(string);
        assertEquals("plain text", server.takeRequest().getBody().readUtf8());

        File file = folder.newFile("a.txt");
        Files.write(file.toPath(), "file text".getBytes());
        // Files are given per field name as a set of paths, so one field can carry several files.
        Map<String, Set<String>> files = Collections.singletonMap("f", Collections.singleton(file.getPath()));
        Result multipart = new Result();
        client.uploadForm(false, url("/4"), map("t", "x"), null, null, files, null, null, 0, false, false, multipart);
        await(multipart);
        request = server.takeRequest();
        String body = request.getBody().readUtf8();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        // Each multipart part states its Content-Length: 1 for "x" and 9 for "file text". The file
        // part's filename is the file's own name.
        assertTrue(body.contains("name=\"t\"\r\nContent-Length: 1\r\n\r\nx\r\n"));
        assertTrue(body.contains("name=\"f\"; filename=\"a.txt\"\r\nContent-Length: 9\r\n\r\nfile text\r\n"));
        assertEquals("ok3", multipart.body);
    }

    @Test
    public void uploadFilesReportsProgressAndReadsJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        File file = folder.newFile("b.bin");
        Files.write(file.toPath(), new byte[20000]);
        Result result = new Result();
        client.uploadFiles(url("/u"), Collections.singletonMap("file", file), "u", result);
        await(result);
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getBody().readUtf8().contains("filename=\"b.bin\""));
        long size = request.getBodySize();
        // The last byte count equals the whole request body size, multipart framing included, and
        // a final 100/100 follows it as with GET.
        assertEquals(size + "/" + size, result.progress.get(result.progress.size() - 2));
        assertEquals("100/100", result.progress.get(result.progress.size() - 1));
        assertEquals("{\"ok\":true}", result.body);
    }

    @Test
    public void downloadSavesTheFileWithProgress() throws Exception {
        char[] data = new char[20000];
        Arrays.fill(data, 'd');
        server.enqueue(new MockResponse().setBody(new String(data)));
        // The dir folder does not exist yet, so the download has to create it.
        File file = new File(folder.getRoot(), "dir/c.txt");
        Result result = new Result();
        client.download(url("/d"), file.getPath(), result);
        await(result);
        assertEquals(new String(data), new String(Files.readAllBytes(file.toPath())));
        // There are exactly two progress entries, the second being 20000/20000, and a download's
        // success carries no body.
        assertEquals(2, result.progress.size());
        assertEquals("20000/20000", result.progress.get(1));
        assertNull(result.body);
    }

    @Test
    public void sendPutSendsTheFixedBody() throws Exception {
        server.enqueue(new MockResponse().setBody("put done"));
        // sendPut blocks and returns the response body directly, with no callback or looper
        // involved.
        assertEquals("put done", client.sendPut(url("/p"), "unused"));
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT application/json", request.getMethod() + " " + request.getHeader("Content-Type"));
        // The request body is this fixed JSON, not the second argument.
        assertEquals("{\"appid\":6,\"appkey\":\"YOUR_APP_KEY\",\"openid\":200}", request.getBody().readUtf8());
    }

    @Test
    public void cancelByLabelAndTimeOut() throws Exception {
        // Neither response ever answers, so each call stays open until it is cancelled or times
        // out.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Result cancelled = new Result();
        client.get(url("/c"), null, null, null, "label", cancelled);
        // Waiting until the server has the request makes sure the cancel hits a call already in
        // flight.
        server.takeRequest();
        client.cancel("label");
        // 不取消的话，服务器不回应的请求等不到结束
        await(cancelled);
        // Cancellation is reported through onError with code 0.
        assertEquals(0, cancelled.code);

        Result late = new Result();
        // The 2 here is a limit that the next assertion reaches only by moving the main looper's
        // clock two seconds ahead. After that the call reports code 1 and "time out".
        client.request(false, url("/t"), null, null, null, "t", 2, false, false, late);
        server.takeRequest();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1 time out", late.code + " " + late.message);
    }

    @Test
    public void httpsTrustsTheCertificateAtPathWithTheClientKeyFromBks() throws Exception {
        // 证书没有主机名，只有关掉主机名校验才能连上
        HeldCertificate serverCertificate = new HeldCertificate.Builder().build();
        HeldCertificate clientCertificate = new HeldCertificate.Builder().commonName("client").build();
        // The server presents its certificate, trusts the client certificate, and with
        // requireClientAuth refuses a handshake in which the client presents no certificate.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate)
                .addTrustedCertificate(clientCertificate.certificate()).build().sslSocketFactory(), false);
        server.requireClientAuth();
        server.enqueue(new MockResponse().setBody("secure"));
        File pem = folder.newFile("server.pem");
        Files.write(pem.toPath(), serverCertificate.certificatePem().getBytes());
        KeyStore bks = KeyStore.getInstance("BKS");
        bks.load(null, null);
        // The client key and its certificate go into a BKS key store. One password protects both
        // the entry and the store, and it is passed under the password key.
        bks.setKeyEntry("client", clientCertificate.keyPair().getPrivate(), "secret".toCharArray(),
                new Certificate[]{clientCertificate.certificate()});
        File bksFile = folder.newFile("client.bks");
        try (FileOutputStream out = new FileOutputStream(bksFile)) {
            bks.store(out, "secret".toCharArray());
        }
        Result result = new Result();
        client.request(true, url("/s"), null, null, map("path", "file://" + pem, "bksPath", bksFile.getPath(), "password", "secret"),
                "s", 0, false, true, result);
        await(result);
        assertEquals("secure", result.body);
        // The peer principal CN=client shows that the client certificate from the key store was
        // sent.
        assertEquals("CN=client", server.takeRequest().getHandshake().peerPrincipal().getName());

        server.enqueue(new MockResponse().setBody("secure post"));
        Result post = new Result();
        // postJsonObject takes the same certificate map, here as its sixth argument.
        client.postJsonObject(url("/s"), null, null, null, null, map("path", "file://" + pem, "bksPath", bksFile.getPath(), "password", "secret"),
                null, null, "s", 0, true, post);
        await(post);
        assertEquals("secure post", post.body);
    }
}
