/*
 * Result of one call: either a code and body text on success, or an error alone, leaving code 0
 * and body null.
 */
package com.drabeza.android.potsdam.utils.http;

public class PotsdamResponse {


    private int mCode;
    private String mBody;
    private PotsdamError mError;

    public PotsdamResponse(int code, String body) {
        mCode = code;
        mBody = body;
    }

    public PotsdamResponse(PotsdamError error) {
        mError = error;
    }

    public PotsdamError error() {
        return mError;
    }

    /**
     * Success is judged only by the absence of an error, never by the code.
     */
    public boolean isSuccess() {
        return mError == null;
    }

    public int code() {
        return mCode;
    }

    public String body() {
        return mBody;
    }
}
