/*
 * Sends a PotsdamHttpRequest through OkHttp and turns each outcome into a PotsdamResponse. A 200
 * reply keeps its code and body text, any other code has its body parsed as a PotsdamError, and an
 * IOException becomes an UNKNOWN error. The call blocks the calling thread until the reply body
 * has been read.
 */
package com.drabeza.android.potsdam.utils.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

public class PotsdamHttpClient implements PotsdamHttp {

    private static final String TAG = PotsdamHttpClient.class.getSimpleName();

    public static final MediaType CONTENT_TYPE = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient mClient;
    private Gson mGson;

    public PotsdamHttpClient() {
        mGson = new Gson();
        mClient = new OkHttpClient();
    }

    @Override
    public PotsdamResponse call(PotsdamHttpRequest request) {
        PotsdamResponse response;
        try {
            Request.Builder builder = new Request.Builder().url(request.url());
            if (null != request.header())
                for (Map.Entry<String, String> entry : request.header().map().entrySet())
                    builder.addHeader(entry.getKey(), entry.getValue());
            RequestBody body = null;
            if (null != request.body())
                body = RequestBody.create(CONTENT_TYPE, request.body());
            // OkHttp rejects a body on GET and requires one for POST and PUT by throwing
            // IllegalArgumentException, which this method does not catch, so the request's method
            // and body must agree.
            builder.method(request.method(), body);
            Response okResponse = mClient.newCall(builder.build()).execute();
            // Only exactly 200 counts as success; a 201 or 204 goes down the error path, and an
            // empty body there ends as UNKNOWN.
            if (okResponse.code() == 200)
                response = new PotsdamResponse(okResponse.code(), okResponse.body().string());
            else
                response = new PotsdamResponse(parseError(okResponse.body().string()));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            PotsdamError potsdamError = new PotsdamError();
            potsdamError.setErrorType(PotsdamError.ErrorType.UNKNOWN);
            response = new PotsdamResponse(potsdamError);
        }
        return response;
    }

    /**
     * Always returns an error object: Gson yields null for an empty body and throws
     * JsonSyntaxException for malformed JSON, and both cases fall back to a fresh UNKNOWN error.
     */
    private PotsdamError parseError(String body) {
        PotsdamError error = null;
        try {
            error = mGson.fromJson(body, PotsdamError.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (null == error) {
            error = new PotsdamError();
            error.setErrorType(PotsdamError.ErrorType.UNKNOWN);
        }
        return error;
    }
}
