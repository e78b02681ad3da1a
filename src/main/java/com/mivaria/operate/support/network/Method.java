/*
 * Turns a Request into an HttpURLConnection for the enum's HTTP method name, with a 15-second
 * connect and read timeout. GET and HEAD send only the URL query and headers; POST also writes the
 * form-encoded body here.
 */
package com.mivaria.operate.support.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP methods. openConnection prepares the connection for a request (query, headers, and for
 * POST the form body); the connection is made when its answer is read.
 */
public enum Method {
    GET, POST, HEAD;

    public static final int TIMEOUT_MS = 15000;

    public HttpURLConnection openConnection(Request request) throws IOException {
        String url = request.url;
        String query = Request.encode(request.params);
        if (!query.isEmpty()) {
            // Keeps a query already in the URL: "a?x=1" with query "y=2" becomes "a?x=1&y=2".
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(name());
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            byte[] body = Request.encode(request.body).getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // Set before getOutputStream, since once output begins the request properties can no
            // longer change.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }
}
