// Backend stand-in (test-side): an HTTPS server on 127.0.0.1 that serves the app's /conference/api endpoints
// from in-memory state (StandInState, seeded from seed.json). Start it in-process with start(), or run main(port).
package net.caldetra.mea.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every endpoint under /conference/api (the prefix may also be left out); the hosts of the app's URLs all map
 * here. Identity is the path segment: {sid} is a session id from /me/login ("S" + 40 hex digits; unknown ones give
 * 401, an account whose password expired gets 423 outside profile, configuration and data downloads), {id} a session
 * id or any device id (a guest). Bodies: multipart or URL-encoded forms (also under "application/text") and JSON.
 * An unknown convention gives 403. Wrong login data give 403 (a 401 would start the client's re-login).
 * <pre>
 * POST me/login, me/register; POST|PUT password; POST email (token check); GET|POST me/profile/{sid}[/{conv}]
 * GET convention[/{sid}], configuration[/{conv}][/{sid}], offline/{conv}[/{sid}], native-persons/{conv}[/{sid}][/{ts}],
 *     version[/{conv}][/{sid}], weather/{conv}
 * GET|POST user-data/{conv}/{sid}; GET|POST me/messages/{sid}/{conv}[/{partner}]; POST me/syncchat/{sid}/{conv}
 * GET|POST quiz/{conv}/{id}/{quiz}; GET votings/{conv}/{id}/{voting}[/{event}]; POST votings/{conv}/{id}
 * GET ranking/{conv}/{id}; POST location-visit/{conv}/{id}, personscan/{conv}/{id}, beacon-tracking/{conv}/{id},
 *     lead/create/{conv}/{sid}, question/{conv}/{id}, rating/{conv}/{id}
 * GET|POST|PUT wall-of-ideas/{conv}/{id}/{wall}; POST push[/{sid}]; GET|POST notifications[/{conv}]/{id}
 * GET documents/{file}.pdf, images/{file}.png; GET|POST piwik.php (hits counted)
 * </pre>
 */
public class BackendStandIn {

    static final ObjectMapper JSON = new ObjectMapper();
    static final JsonNodeFactory F = JsonNodeFactory.instance;
    private static final String PREFIX = "/conference/api";

    private static HttpsServer sServer;
    private static ExecutorService sExecutor;
    private static StandInState sState;
    private static String sBaseUrl;

    /** Starts on a free port with a fresh state; returns the base URL "https://127.0.0.1:PORT". */
    public static synchronized String start() throws IOException {
        return start(0);
    }

    public static synchronized String start(int port) throws IOException {
        stop();
        sState = new StandInState(StandInState.loadSeed());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        sExecutor = Executors.newFixedThreadPool(4);
        server.setExecutor(sExecutor);
        server.start();
        sServer = server;
        sBaseUrl = "https://127.0.0.1:" + server.getAddress().getPort();
        return sBaseUrl;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
            sServer = null;
        }
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    /** The running server's state, for tests (tokens "mailed", analytics hits, session expiry). */
    public static StandInState state() {
        return sState;
    }

    /** java ... net.caldetra.mea.stub.BackendStandIn [port] (the keystore: -Dstub.keystore=target/stub.p12). */
    public static void main(String[] args) throws IOException {
        String base = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println(base);
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("stub.keystore", "target/stub.p12");
        char[] pass = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ------------------------------------------------------------------ request plumbing

    /** One parsed request. */
    static class Req {
        String method;
        String[] seg;
        String base;
        String contentType = "";
        byte[] body;
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, String> query = new LinkedHashMap<>();
        JsonNode json;

        String seg(int i) {
            return i < seg.length ? seg[i] : null;
        }

        /** A value from the form, the query or a JSON object body. */
        String param(String key) {
            if (form.containsKey(key)) return form.get(key);
            if (query.containsKey(key)) return query.get(key);
            if (json != null && json.isObject() && json.has(key) && !json.get(key).isNull()) return json.get(key).asText();
            return null;
        }
    }

    /** A reply: status, content type, body. */
    static class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static Res json(int status, Object node) {
        try {
            return new Res(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(node));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Res error(int status, String message) {
        ObjectNode o = F.objectNode();
        o.put("status", "error");
        o.put("code", status);
        o.put("message", message);
        return json(status, o);
    }

    private static void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = parse(ex);
            synchronized (sState) {
                res = new Dispatcher(sState, req).dispatch();
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = error(500, String.valueOf(e));
        }
        byte[] body = res.body;
        if (res.type.startsWith("application/json")) {
            // Absolute URLs in the data point back at the host the client used.
            String host = ex.getRequestHeaders().getFirst("Host");
            String text = new String(body, StandardCharsets.UTF_8).replace("${base}", "https://" + (host != null ? host : "127.0.0.1"));
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        if (res.status == 204 || ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(res.status, -1);
        } else {
            ex.sendResponseHeaders(res.status, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith(PREFIX)) path = path.substring(PREFIX.length());
        List<String> segs = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segs.add(URLDecoder.decode(s, "UTF-8"));
        }
        r.seg = segs.toArray(new String[0]);
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "https://" + (host != null ? host : "127.0.0.1");
        if (ex.getRequestURI().getRawQuery() != null) urlEncoded(ex.getRequestURI().getRawQuery(), r.query);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = ct == null ? "" : ct;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        r.body = buf.toByteArray();
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        if (r.contentType.startsWith("multipart/form-data")) {
            multipart(r.body, r.contentType, r.form);
        } else if (text.startsWith("{") || text.startsWith("[")) {
            r.json = JSON.readTree(text);
        } else if (!text.isEmpty() && text.contains("=")) {
            // Forms, and the PUT bodies sent as "application/text".
            urlEncoded(text, r.form);
        }
        return r;
    }

    private static void urlEncoded(String text, Map<String, String> into) throws IOException {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String contentType, Map<String, String> into) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            int n = head.indexOf("name=\"");
            if (n < 0) continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            into.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    static ArrayNode array() {
        return F.arrayNode();
    }

    static ObjectNode object() {
        return F.objectNode();
    }
}
