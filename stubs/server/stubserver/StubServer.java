// Stands in for the app's backend (the /app/... API paths and the images and videos it serves) and for the map
// web API paths the app calls (/location/ip, /geocoder/v2/, /staticimage). It runs on the JDK's
// com.sun.net.httpserver at 127.0.0.1 and a free port, with in-memory state seeded from
// stubs/server/seed.json (read relative to the project root).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    private final HttpServer http;
    private final Backend backend;

    private StubServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        backend = new Backend(host(), new JSONObject(seed));
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** "127.0.0.1:PORT", the value the app's API and map hosts are set to. */
    public String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The payment for order oid arrived: grants its VIP type or flowers; check_order then answers 1. */
    public void markOrderPaid(String oid) {
        backend.markOrderPaid(oid);
    }

    /** What pay_switch.php answers next: 1 the WeChat H5 page, 2 unify pay. */
    public void setPaySwitch(int paySwitch) {
        synchronized (backend) {
            backend.paySwitch = paySwitch;
        }
    }

    /** A copy of the stored user record, or null. */
    public JSONObject user(int id) {
        return backend.copy(backend.users.get(id));
    }

    /** The code send_sms.php generated for phone, or null. */
    public String smsCode(String phone) {
        return backend.smsCode(phone);
    }

    /** A copy of uid's newest order (keys oid, uid, consume_type, total_fee, pay_type, paid), or null. */
    public JSONObject lastOrder(int uid) {
        return backend.copy(backend.lastOrder(uid));
    }

    /** Copies of the messages sent by uid (keys from, to, content, content_type, kind, time). */
    public JSONArray messagesFrom(int uid) {
        return backend.messagesFrom(uid);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body;
        try {
            Req req = new Req(exchange);
            synchronized (backend) {
                Object answer = backend.handle(req);
                if (answer == null) {
                    status = 404;
                    answer = "not found: " + req.path;
                } else if (answer instanceof JSONObject) {
                    type = "application/json; charset=utf-8";
                } else if (answer instanceof byte[]) {
                    type = ((byte[]) answer)[0] == (byte) 0x89 ? "image/png" : req.path.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
                }
                body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = ("{\"code\":500,\"desc\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** One request: path, query/form/multipart fields in p, uploaded files in files, caller ip. */
    static class Req {
        String path;
        String ip;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Req(HttpExchange exchange) throws IOException {
            String raw = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            // The app may append "&k=v" to a path that has no "?".
            int amp = raw.indexOf('&');
            if (amp >= 0) {
                query = raw.substring(amp + 1) + (query == null ? "" : "&" + query);
                raw = raw.substring(0, amp);
            }
            path = decode(raw);
            ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            if (query != null) {
                form(query);
            }
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (body.length > 0) {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        String s(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        int i(String key) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean has(String key) {
            return p.containsKey(key);
        }

        private void form(String text) {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        /** Parts are "--boundary CRLF headers CRLF CRLF data CRLF"; the list ends with "--boundary--". */
        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0 && pos + delim.length + 1 < body.length && body[pos + delim.length] != '-') {
                int start = pos + delim.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
                int next = indexOf(body, delim, headEnd);
                if (headEnd < 0 || next < 0) return;
                String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = new byte[next - 2 - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null && data.length > 0) {
                    files.put(name, data);
                    p.put(name, fileName);
                } else {
                    p.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attribute(String headers, String key) {
            int at = headers.indexOf("; " + key + "=\"");
            if (at < 0) return null;
            int from = at + key.length() + 4;
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) {
                    if (a[i + j] != b[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                // The WebView form is not URL-encoded; keep a stray "%" as it is.
                return s;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
