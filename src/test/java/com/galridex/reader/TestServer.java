/*
 * Runs a throwaway HTTP server on a free loopback port, so app code under test talks to it instead
 * of a real backend. The constructor starts the server and points the ApiClient base-URL system
 * property at it, and close() clears that property, so only one instance should be open at a time.
 * Tests register answers with on() before the app makes its calls. Afterwards they check what was
 * sent through requests or made().
 */
package com.galridex.reader;

import com.galridex.reader.network.ApiClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server on 127.0.0.1 for tests: answers "METHOD path" with the body set by on(),
 * 404 otherwise, records each request, and points the app's base-URL setting at itself.
 */
public class TestServer implements AutoCloseable {

    /**
     * One recorded call. The path has its leading slashes stripped, and params holds the query and
     * body parameters in one map; a body value replaces a query value with the same name.
     */
    public static class Request {
        public final String method, path;
        public final Map<String, String> params = new ConcurrentHashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the real one back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // With leading slashes removed, "/api/x" and "//api/x" both match the key "GET api/x".
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            Request request = new Request(exchange.getRequestMethod(), path);
            parse(exchange.getRequestURI().getRawQuery(), request.params);
            // The body is parsed as form pairs whatever its content type; a body without
            // name=value pairs adds nothing.
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), request.params);
            // Recorded before answering, so unanswered requests that get 404 still show up in
            // requests and made().
            requests.add(request);
            Object[] answer = answers.getOrDefault(request.method + " " + path, new Object[]{404, "{}".getBytes()});
            byte[] body = (byte[]) answer[1];
            // A length of -1 tells HttpServer there is no body, so an empty answer is sent without
            // content and the write below writes nothing.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ApiClient.BASE_URL_PROPERTY, url(""));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Answers "METHOD path" (path without a leading slash) with status and body. */
    public TestServer on(String request, int status, String body) {
        return on(request, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer on(String request, int status, byte[] body) {
        // A later call with the same key replaces the earlier answer; returning this lets answers
        // be chained.
        answers.put(request, new Object[]{status, body});
        return this;
    }

    /** The requests made to "METHOD path". */
    public List<Request> made(String request) {
        // A new list of matches in arrival order; requests made later are not added to it.
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request r : requests) {
            if ((r.method + " " + r.path).equals(request)) {
                found.add(r);
            }
        }
        return found;
    }

    @Override
    public void close() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        // A delay of 0 stops at once without waiting for exchanges still running.
        server.stop(0);
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Skips pairs with no '=' or an empty name, such as "flag" or "=x"; a repeated name
            // keeps its last value.
            if (eq > 0) {
                // Turns '+' into a space and %XX into characters, e.g. "q=a+b%21" gives q = "a
                // b!".
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
