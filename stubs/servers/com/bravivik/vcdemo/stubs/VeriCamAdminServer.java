package com.bravivik.vcdemo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for VeriCam's admin server (consent_connect.php) on 127.0.0.1:8386, where the app's
 * VC_ENDPOINT_URL points. get_client_settings answers the "client" object of a settings file
 * (stubs/servers/vericam-settings.json or a test's copy), read on each call; an upload_image post
 * is stored as a numbered folder holding one file per form part. Multipart bodies are parsed
 * strictly: a part without headers or a body without its closing boundary is refused.
 */
public class VeriCamAdminServer {
    public static final int PORT = 8386;
    private static final Pattern PART_NAME =
            Pattern.compile("(?i)content-disposition: *form-data; *name=\"([^\"]*)\"");

    private final File settings;
    private final File uploads;
    private HttpServer server;

    public VeriCamAdminServer(File settings, File uploads) {
        this.settings = settings;
        this.uploads = uploads;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/consent_connect.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored uploads, oldest first. */
    public synchronized File[] uploads() {
        File[] stored = uploads.listFiles();
        Arrays.sort(stored, (a, b) -> Integer.parseInt(a.getName()) - Integer.parseInt(b.getName()));
        return stored;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    int at = pair.indexOf('=');
                    if (at > 0) {
                        query.put(pair.substring(0, at),
                                URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                    }
                }
                if ("get_client_settings".equals(query.get("function_name"))) {
                    reply(exchange, 200, settings(settings).getJSONObject("client"));
                    return;
                }
            } else {
                Map<String, byte[]> form = form(exchange);
                if (form != null && Arrays.equals(form.get("function_name"), "upload_image".getBytes())) {
                    store(form);
                    reply(exchange, 200, new JSONObject().put("status", "stored"));
                    return;
                }
            }
            reply(exchange, 400, new JSONObject().put("error", "bad request"));
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private synchronized void store(Map<String, byte[]> form) throws IOException {
        File folder = new File(uploads, String.valueOf(uploads.list().length + 1));
        folder.mkdirs();
        for (Map.Entry<String, byte[]> part : form.entrySet()) {
            Files.write(new File(folder, part.getKey()).toPath(), part.getValue());
        }
    }

    static JSONObject settings(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The parts of a multipart/form-data body by name, or null when the body is not one. */
    static Map<String, byte[]> form(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (at < 0 || !type.startsWith("multipart/form-data")) {
            return null;
        }
        String delimiter = "--" + type.substring(at + 9).replace("\"", "").trim();
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length();
            if (indexOf(body, "--", from) == from) {
                return parts;
            }
            int headersEnd = indexOf(body, "\r\n\r\n", from);
            int next = headersEnd < 0 ? -1 : indexOf(body, "\r\n" + delimiter, headersEnd);
            if (indexOf(body, "\r\n", from) != from || next < 0) {
                return null;
            }
            String headers = new String(body, from + 2, headersEnd - from - 2, StandardCharsets.ISO_8859_1);
            for (String line : headers.split("\r\n")) {
                if (line.indexOf(':') <= 0) {
                    return null;
                }
            }
            Matcher name = PART_NAME.matcher(headers);
            if (!name.find()) {
                return null;
            }
            parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, String text, int from) {
        byte[] needle = text.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
