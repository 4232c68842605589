/*
 * Tests NetworkClient end to end against throwaway HTTP servers on the loopback interface under
 * Robolectric. Each test fires one request with a shared callback that records the outcome, the
 * data and the calling thread, then awaitCallback waits for it. The assertions cover the method
 * and form body of a POST, the query string of a GET, a refused connection, and that results
 * arrive on the main looper's thread.
 */
package com.cj.lib.app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    /**
     * Boxed, so null means the callback has not run yet; awaitCallback loops on that.
     */
    private Boolean success;
    private JSONObject answer;
    private Thread callbackThread;

    private final NetworkClient.ResultCallback<JSONObject> callback = new NetworkClient.ResultCallback<JSONObject>() {
        @Override
        public void onResult(boolean ok, JSONObject data) {
            success = ok;
            answer = data;
            callbackThread = Thread.currentThread();
        }
    };

    private void awaitCallback() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (success == null && System.currentTimeMillis() < end) {
            // The callback is delivered on the main looper, which Robolectric runs only when
            // idled, so each round idles it before sleeping. After 10 s the loop gives up and the
            // assertions report the failure.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void postsFormParamsAndAnswersOnMainThread() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/echo.php", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            String form = body.toString("UTF-8");
            // Pulls the uid part out of the multipart body. Its value sits between the blank line
            // after the part headers and the next boundary, e.g. the headers, a blank line, then
            // 42 followed by CRLF and "--" yields "42".
            int start = form.indexOf("name=\"uid\"");
            String uid = form.substring(form.indexOf("\r\n\r\n", start) + 4, form.indexOf("\r\n--", start));
            byte[] out = ("{\"code\":200,\"uid\":\"" + uid + "\",\"method\":\"" + exchange.getRequestMethod() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
        });
        server.start();
        try {
            NetworkClient.RequestParams params = new NetworkClient.RequestParams();
            params.putString("uid", "42");
            // postString takes host and port without a scheme, with the path passed separately.
            NetworkClient.getInstance().postString("127.0.0.1:" + server.getAddress().getPort(), "/app/echo.php", params, callback);
            awaitCallback();
        } finally {
            // Stopped in finally, so a timed-out wait does not leave the port bound.
            server.stop(0);
        }
        assertTrue(success);
        assertEquals("POST", answer.getString("method"));
        assertEquals("42", answer.getString("uid"));
        assertEquals(Looper.getMainLooper().getThread(), callbackThread);
    }

    @Test
    public void getJsonSendsParamsAsTheQuery() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/query.php", exchange -> {
            byte[] out = ("{\"query\":\"" + exchange.getRequestURI().getRawQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
        });
        server.start();
        try {
            NetworkClient.RequestParams params = new NetworkClient.RequestParams();
            params.putString("uid", "42");
            NetworkClient.getInstance().getJson("http://127.0.0.1:" + server.getAddress().getPort() + "/app/query.php", params, callback);
            awaitCallback();
        } finally {
            server.stop(0);
        }
        assertEquals("uid=42", answer.getString("query"));
    }

    @Test
    public void refusedRequestHandsBackError() throws Exception {
        int port;
        // Binding port 0 and closing it at once yields a port with no listener, so the connection
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        NetworkClient.getInstance().getJson("http://127.0.0.1:" + port + "/app/none.php", null, callback);
        awaitCallback();
        assertFalse(success);
        assertTrue(answer.has("error"));
        assertEquals(Looper.getMainLooper().getThread(), callbackThread);
    }
}
