package com.drabeza.chat.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the media and avatar file store (S3-like): a PUT or POST stores the request body
 * under its path and answers 200; a GET serves it back, or 404.
 */
final class MediaFileStore implements HttpHandler {

    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] reply;
        int status = 200;
        if ("PUT".equals(method) || "POST".equals(method)) {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (mFiles) {
                mFiles.put(path, body);
            }
            reply = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            synchronized (mFiles) {
                reply = mFiles.get(path);
            }
            if (reply == null) {
                status = 404;
                reply = new byte[0];
            }
        }
        // no kept-alive connection outlives a restart of the store between test classes
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
