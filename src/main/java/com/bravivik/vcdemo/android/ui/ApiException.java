/*
 * Exception for API failures. The one-argument form carries only a message. The four-argument form
 * also stores the server's error code, error text and HTTP status, and folds them into the
 * message, e.g. "API error. code=3, message=bad, responseCode=400".
 */
package com.bravivik.vcdemo.android.ui;

public class ApiException extends Exception {
    /**
     * These stay null when the one-argument constructor is used.
     */
    private String  error           = null;
    private Integer code            = null;
    private Integer responseCode    = null;

    public ApiException(
        String message
    ) {
        super(message);
    }
    

    public ApiException(
        String message, 
        int code,
        String error,
        int responseCode
    ) {
        super(message + " code=" + code + ", message=" + error + ", responseCode=" + responseCode);
        this.code = code;
        this.error = error;
        this.responseCode = responseCode;
    }

}
