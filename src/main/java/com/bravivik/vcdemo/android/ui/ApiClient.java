/*
 * Sends an authenticated multipart POST to a JSON web API and returns the parsed reply. A caller
 * fills a MultipartBuilder and calls detect, which goes through post. post builds the URL from
 * baseUrl, group and action, adds api_key and api_secret to the builder's entity and streams it
 * out. It then reads the body, using the error body for a non-200 reply, and turns any "error"
 * field or failure into an ApiException. Each call opens its own connection and disconnects it
 * afterwards.
 */
package com.bravivik.vcdemo.android.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class ApiClient {
    private String           apiKey     = null;
    private String           apiSecret  = null;
    private int              TIMEOUT_MILLISECONDS = 30*1000;
    private String           baseUrl    = null;
    
    /**
     * Leaves key, secret and base URL null, so post only gets a usable URL after the
     * three-argument form.
     */
    public ApiClient() {
        
    }

    
    public ApiClient(String apiKey, String apiSecret, String baseUrl) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.baseUrl = baseUrl;
    }
    
    
    public JSONObject post(
        String group,
        String action,
        MultipartBuilder multipart
    ) throws ApiException {
        HttpURLConnection conn  = null;
        String            body  = null;
        JSONObject        json  = null;
        
        try {
            // Plain concatenation: baseUrl "base/" with group "detection" and action "detect"
            // gives "base/detection/detect", so baseUrl must carry its trailing slash.
            URL url = new URL(baseUrl + group + "/" + action);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(TIMEOUT_MILLISECONDS);
            conn.setDoOutput(true);

            conn.setRequestProperty("connection", "keep-alive");
            // The header's boundary must equal the one the entity was built with, which is why
            // both come from the same builder.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + multipart.getBoundary());

            MultipartEntity entity = multipart.getEntity();
            entity.addPart("api_key", new StringBody(this.apiKey));
            entity.addPart("api_secret", new StringBody(this.apiSecret));
            entity.writeTo(conn.getOutputStream());

            // A non-200 reply is read from the error stream so that the server's JSON error body
            // is still parsed.
            if (conn.getResponseCode() == 200) {
                body = readResponse(conn.getInputStream());
            } else {
                body = readResponse(conn.getErrorStream());
            }
            json = new JSONObject(body);

            if (json.has("error")) {
                // This message gets the short exception with no code or status fields.
                if ( json.getString("error").equals("API not found")) {
                    throw new ApiException("API not found");
                } else {
                    throw new ApiException("API error.",
                        json.getInt("error_code"), json.getString("error"), conn.getResponseCode());
                }
            }
            // The HTTP status is added to the returned JSON so callers can read it alongside the
            // body.
            json.put("response_code", conn.getResponseCode());
            conn.getInputStream().close();

        } catch (Exception e) {
            // Every exception here, including the ApiException thrown above, is rethrown as a new
            // ApiException holding only the original's text.
            throw new ApiException("error :" + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return json;
    }
    
    
    private static String readResponse(
        InputStream in
    ) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The bytes are collected and decoded as UTF-8 once reading ends. On a read error, the
        // text read so far is returned.
        byte[] bbuf = new byte[1048576];
        int rc;
        try {
            // Reads up to 1048576 bytes per call until read returns 0 or -1.
            while ((rc = in.read(bbuf)) > 0) {
                for (int i = 0; i < rc; i++) {
                    buf.write(bbuf[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(buf.toByteArray(), Charset.forName("UTF-8"));
    }

    
    public JSONObject detect(
        MultipartBuilder multipart
    ) throws ApiException {
        return this.post("detection", "detect", multipart);
    }
    
}
