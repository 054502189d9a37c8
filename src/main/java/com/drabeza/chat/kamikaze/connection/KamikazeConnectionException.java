package com.drabeza.chat.kamikaze.connection;

/**
 * Exceptions thrown by the KAmikaze Connection
 *
 */
public class KamikazeConnectionException extends Exception {


    /**
     * Used by KamikazeMqttConnection.connect when hasValidCredentials returns false.
     */
    public static final String MSG_INVALID_USER_CREDENTIALS = "Invalid user credentials";

    // Reason code related to the exception
    private int mReasonCode;

    public KamikazeConnectionException(int mReasonCode, String s) {
        super(s);
        this.mReasonCode = mReasonCode;
    }

    // Reason codes identifying the Kamkaze connection exceptions
    public static final short REASON_CODE_FAILED_CONNECTION = 1;

    @Override
    public String toString() {
        // Formats as the message followed by the reason code, e.g. "Invalid user credentials (1)".
        return getMessage() + " (" + mReasonCode + ")";
    }
}
