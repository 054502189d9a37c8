/*
 * Gson target for an error body from the Potsdam server: the status, error and error_message keys
 * fill the three fields, and the setters let the client build one itself. Gson matches the error
 * key against ErrorType constant names, and a name no constant has leaves the type null rather
 * than UNKNOWN.
 */
package com.drabeza.android.potsdam.utils.http;

import com.google.gson.annotations.SerializedName;

public class PotsdamError {

    @SerializedName("status")
    protected int mHttpStatusCode;
    @SerializedName("error")
    protected ErrorType mErrorType;

    @SerializedName("error_message")
    protected String mErrorMessage;

    /**
     * Holds the body's status value, or 0 when that key is absent; the client never copies the
     * HTTP reply code in here.
     */
    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int code) {
        mHttpStatusCode = code;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.mErrorType = errorType;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    public static enum ErrorType {
        UNKNOWN,
        MISSING_PARAMETERS,
        INVALID_PHONE_NUMBER,
        PINCODE_FAILED_TO_SEND,
        INVALID_USER_TOKEN,
        INVALID_METHOD_REQUESTED,
        INVALID_PROTOCOL,
        CREDENTIAL_NOT_CREATED,
        INVALID_AUTH_TYPE,
        INVALID_USER_ID,

        /**
         * http errors
         */
        SERVICE_UNAVAILABLE,
        NOT_FOUND,
        UNAUTHORIZED
    }
}
