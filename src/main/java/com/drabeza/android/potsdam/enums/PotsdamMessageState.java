package com.drabeza.android.potsdam.enums;

/**
 * 
 * List of possible states for a message.
 * 
 */
public enum PotsdamMessageState {
    /**
     * Message was created locally and was not sent yet.
     */
    PENDING,
    /**
     * Message was received by the server.
     */
    SENT_TO_SERVER,
    /**
     * Message was delivered to the device it was intended to.
     */
    DELIVERED,
    /**
     * Message was read by the user in the device.
     */
    READ,
    /**
     * Message failed to send.
     */
    FAILED,
    /**
     * Message was received by the client.
     */
    RECEIVED
}
