/*
 * Runs URLRequest's native-facing calls against a local HttpServer and checks response codes,
 * bodies and downloaded files. A request goes through nativeConnect, nativeOpenRequest, an
 * optional nativeAddRequestHeaders and nativeSendRequest, and each call returns the same id.
 * Results arrive off the test thread, so callers poll with Engine.await until the response code
 * leaves -1. The /hold path blocks on the release latch, so a test can see queued requests still
 * pending before it counts the latch down.
 */
package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorrovo.aft.Engine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLRequestTest {
    /**
     * Counted down either by a test or by stop; until then /hold does not answer.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /**
     * /hold answers once released (it keeps the one network thread busy till then), /echo tells what it got,
     * /empty fails with no body, /cut drops the connection halfway through its body.
     */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                // Any path not matched below keeps code 404 and body "nope".
                String path = x.getRequestURI().getPath(), answer = "nope";
                int code = 404;
                if (path.equals("/hold")) {
                    try { release.await(); } catch (InterruptedException e) { }
                    code = 200; answer = "held";
                } else if (path.equals("/echo")) {
                    code = 200;
                    // getFirst gives null when X-Test is absent, so the echo shows "null" there.
                    answer = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Test") + " "
                            + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                } else if (path.equals("/empty")) {
                    // A length of -1 sends the status with no body at all.
                    x.sendResponseHeaders(503, -1);
                    x.close();
                    return;
                } else if (path.equals("/cut")) {
                    // A length of 0 means a chunked body of unknown length, so writing "part" and
                    // then throwing breaks the body partway through.
                    x.sendResponseHeaders(200, 0);
                    x.getResponseBody().write("part".getBytes(StandardCharsets.UTF_8));
                    x.getResponseBody().flush();
                    throw new java.io.IOException("connection dropped");
                } else if (path.equals("/maps/earth.png")) {
                    code = 200; answer = "PNG";
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(code, bytes.length);
                OutputStream out = x.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Starts the activity that URLRequest works against; the controller is not kept.
        Engine.start();
    }

    @After
    public void stop() {
        // Frees any handler still blocked on /hold, so that stop(0) does not leave it waiting.
        release.countDown();
        server.stop(0);
    }

    private int request(String method, String resource, String header, String body) {
        // nativeConnect makes a new id for the base URL, and the following calls return that id
        // back on success.
        int id = URLRequest.nativeConnect(base, 0);
        assertEquals(id, URLRequest.nativeOpenRequest(id, method, resource));
        if (header != null)
            assertEquals(1, URLRequest.nativeAddRequestHeaders(id, "X-Test", header));
        assertEquals(id, URLRequest.nativeSendRequest(id, body));
        return id;
    }

    /**
     * Polls until the code leaves -1, the pending value, then reads it.
     */
    private static int code(int id) throws Exception {
        Engine.await(() -> URLRequest.nativeGetResultResponseCode(id) != -1);
        return URLRequest.nativeGetResultResponseCode(id);
    }

    private static String content(int id) {
        return new String(URLRequest.nativeGetResultContent(id), StandardCharsets.UTF_8);
    }

    @Test
    public void requestsGetPostAndErrorStatus() throws Exception {
        // held goes first and occupies the handler, and the rest queue behind it, which is why get
        // still reads -1 below.
        int held = request("GET", "hold", null, "");
        int get = request("GET", "echo", "hello", "");
        int post = request("POST", "echo", null, "a=1&b=2");
        int missing = request("GET", "missing", null, null);
        int empty = request("GET", "empty", null, null);
        int cut = request("GET", "cut", null, null);
        assertEquals(-1, URLRequest.nativeGetResultResponseCode(held));
        assertEquals(-1, URLRequest.nativeGetResultResponseCode(get));
        release.countDown();

        assertEquals(200, code(held));
        assertEquals(200, code(get));
        // No body follows the header value, so the echo ends with a space.
        assertEquals("GET hello ", content(get));
        assertEquals(200, code(post));
        assertEquals("POST null a=1&b=2", content(post));
        assertEquals(404, code(missing));
        assertEquals("nope", content(missing));
        assertEquals(503, code(empty));
        assertEquals("", content(empty));
        // A body broken partway through is reported as 400, the same code a closed id gives below.
        assertEquals(400, code(cut));

        // An id is sent once; a closed id is unknown.
        assertEquals(get, URLRequest.nativeSendRequest(get, ""));
        assertEquals(200, URLRequest.nativeGetResultResponseCode(get));
        URLRequest.nativeCloseRequest(get);
        // Once closed, the id is unknown: the setup calls return 0, the code is 400 and the
        // content is null.
        assertEquals(0, URLRequest.nativeOpenRequest(get, "GET", "echo"));
        assertEquals(0, URLRequest.nativeAddRequestHeaders(get, "X-Test", "again"));
        assertEquals(0, URLRequest.nativeSendRequest(get, ""));
        assertEquals(400, URLRequest.nativeGetResultResponseCode(get));
        assertNull(URLRequest.nativeGetResultContent(get));
    }

    @Test
    public void requestWithoutAValidUrlFails() throws Exception {
        // A string that is not a URL still gets an id; the failure shows only as 500 once the send
        // has run.
        int bad = URLRequest.nativeConnect("no url", 0);
        assertEquals(bad, URLRequest.nativeOpenRequest(bad, "GET", "echo"));
        assertEquals(bad, URLRequest.nativeSendRequest(bad, ""));
        assertEquals(500, code(bad));
    }

    @Test
    public void downloadsWriteTheFileOrFail() throws Exception {
        // hold keeps the server busy, so both downloads are still pending with status 0 when first
        // read.
        request("GET", "hold", null, "");
        int earth = URLRequest.nativeDownloadFile(base + "/maps/earth.png");
        int missing = URLRequest.nativeDownloadFile(base + "/maps/none.png");
        assertEquals(0, URLRequest.nativeDownloadGetStatus(earth));
        // An unusable URL reports 500 at once.
        assertEquals(500, URLRequest.nativeDownloadGetStatus(URLRequest.nativeDownloadFile("x")));
        release.countDown();

        // Waits only on missing, which was queued after earth, and then reads earth as finished.
        Engine.await(() -> URLRequest.nativeDownloadGetStatus(missing) != 0);
        assertEquals(200, URLRequest.nativeDownloadGetStatus(earth));
        assertEquals(400, URLRequest.nativeDownloadGetStatus(missing));
        // The file takes the last path segment as its name and is written to the app's files
        // directory.
        File file = new File(AppActivity.instance.getFilesDir(), "earth.png");
        assertEquals(file.getAbsolutePath(), URLRequest.nativeDownloadGetPath(earth));
        assertEquals("PNG", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Reading the path once consumes the download: afterwards the path is empty and the status
        // is 400.
        assertEquals("", URLRequest.nativeDownloadGetPath(earth));
        assertEquals(400, URLRequest.nativeDownloadGetStatus(earth));
    }
}
