package com.bravivik.vcdemo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the face-detect cloud service's detection/detect endpoint on 127.0.0.1:8387, the
 * "server" that the admin settings hand out. A plain one: it estimates nothing from the picture.
 * It takes a well-formed multipart form with a non-empty img part and the api_key and api_secret
 * of the settings file's client, and answers one face with the requested attributes (the
 * "attribute" part) taken from the settings file's "face".
 */
public class VeriCamDetectServer {
    public static final int PORT = 8387;

    private final File settings;
    private HttpServer server;

    public VeriCamDetectServer(File settings) {
        this.settings = settings;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/detection/detect", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject all = VeriCamAdminServer.settings(settings);
            JSONObject client = all.getJSONObject("client");
            Map<String, byte[]> form = VeriCamAdminServer.form(exchange);
            if (form == null) {
                VeriCamAdminServer.reply(exchange, 400, error("BAD_REQUEST", 1000));
            } else if (!Arrays.equals(form.get("api_key"), client.getString("apikey").getBytes())
                    || !Arrays.equals(form.get("api_secret"), client.getString("secretkey").getBytes())) {
                VeriCamAdminServer.reply(exchange, 401, error("AUTHENTICATION_ERROR", 1001));
            } else if (form.get("img") == null || form.get("img").length == 0) {
                VeriCamAdminServer.reply(exchange, 400, error("MISSING_ARGUMENTS: img", 1002));
            } else {
                JSONObject attributes = new JSONObject();
                byte[] asked = form.get("attribute");
                for (String name : asked == null ? new String[0] : new String(asked).split(",")) {
                    if (all.getJSONObject("face").has(name)) {
                        attributes.put(name, all.getJSONObject("face").get(name));
                    }
                }
                VeriCamAdminServer.reply(exchange, 200, new JSONObject().put("face",
                        new JSONArray().put(new JSONObject().put("attribute", attributes))));
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private static JSONObject error(String error, int code) throws JSONException {
        return new JSONObject().put("error", error).put("error_code", code);
    }
}
