/*
 * Runs PotsdamHttpClient against a local HttpServer to fix how responses are classified. A 200 is
 * a success and exposes its raw body. A 201 whose body has error fields is a failure, with the
 * error type and message read from that JSON. A request to a stopped server gives an UNKNOWN error
 * with status 0. Each test gets a fresh server from start, and stop shuts it down afterwards.
 */
package com.drabeza.android.potsdam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.android.potsdam.utils.http.PotsdamHttpClient;
import com.drabeza.android.potsdam.utils.http.PotsdamHttpRequest;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpClientRulesTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port, so base has to be read back from the bound address
        // once the server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> reply(exchange, 200, "{\"user_id\":\"7\"}"));
        // Answers 201 with a body shaped like an error response; the test expects these error
        // fields to be parsed even though the status is in the 2xx range.
        server.createContext("/created", exchange -> reply(exchange, 201,
                "{\"status\":201,\"error\":\"INVALID_USER_ID\",\"error_message\":\"who\"}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body)
            throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A positive length sends a fixed-length body; a length of 0 would switch the exchange to
        // chunked encoding.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private PotsdamResponse get(String url) {
        return new PotsdamHttpClient().call(new PotsdamHttpRequest.Builder(url).setMethod("GET").build());
    }

    @Test
    public void onlyAnExact200IsASuccess() {
        PotsdamResponse ok = get(base + "/ok");
        assertTrue(ok.isSuccess());
        assertEquals("{\"user_id\":\"7\"}", ok.body());

        PotsdamResponse created = get(base + "/created");
        assertFalse(created.isSuccess());
        assertEquals(PotsdamError.ErrorType.INVALID_USER_ID, created.error().getErrorType());
        assertEquals("who", created.error().getErrorMessage());
    }

    @Test
    public void anUnreachableServerIsAnUnknownError() {
        // Stopping the server first makes the connection itself fail, so there is no HTTP status
        // and the code is expected to be 0.
        server.stop(0);
        PotsdamResponse response = get(base + "/ok");
        assertEquals(PotsdamError.ErrorType.UNKNOWN, response.error().getErrorType());
        assertEquals(0, response.error().getHttpStatusCode());
    }
}
