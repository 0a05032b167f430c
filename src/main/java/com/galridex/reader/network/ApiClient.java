/*
 * Sends GET requests or form-encoded POST requests and wraps the reply in a ServiceResponse. Both
 * go through open, which joins the base URL and path, sets timeouts and the user header. They then
 * go through read, which takes the body from the normal or the error stream and disconnects.
 */
package com.galridex.reader.network;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Talks to the app's server: GET with query parameters, POST with form fields. The server's base
 * URL is the system property "galridex.api.url", so runs and tests can point it at this machine.
 */
public class ApiClient {

    public static final String BASE_URL_PROPERTY = "galridex.api.url";
    private static final String DEFAULT_BASE_URL = "https://learn.platform.example/readerapi/";

    public static ServiceResponse doGetRequest(String path, Map<String, String> params) throws IOException {
        String query = encode(params);
        // An empty map gives an empty query, so no "?" is added.
        HttpURLConnection connection = open(path + (query.isEmpty() ? "" : "?" + query));
        return read(connection);
    }

    public static ServiceResponse doPostRequest(String path, Map<String, String> params) throws IOException {
        HttpURLConnection connection = open(path);
        connection.setRequestMethod("POST");
        // Output has to be enabled before getOutputStream, or the connection refuses to send a
        // body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // Params {"q": "a b"} are sent as the body q=a+b.
            out.write(encode(params).getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    private static HttpURLConnection open(String path) throws IOException {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        // Slashes are evened out, so base "x/api" with path "//courses" and base "x/api/" with
        // path "courses" both give "x/api/courses".
        if (!base.endsWith("/")) {
            base += "/";
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Before the Application has run onCreate there is no instance, and the user header is
        // left off.
        if (app != null) {
            connection.setRequestProperty("X-User-Id", app.getLoggedInUserId());
        }
        return connection;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    private static ServiceResponse read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // Status 400 and above read the error stream, which can be null when the server sent
            // no body; then the body stays empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Stops at end of stream, when read returns -1.
                    while ((n = stream.read(buffer)) > 0) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new ServiceResponse(body.toString("UTF-8"), status);
        } finally {
            // Disconnect runs even when getResponseCode throws.
            connection.disconnect();
        }
    }
}
