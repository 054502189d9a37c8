package com.drabeza.android.potsdam.enums;

/**
 * 
 * List of sources where a the messages can come from.
 * 
 */
public enum PotsdamMessageSource {
    /**
     * When a message is sent from the messages' history.
     */
    HISTORY,
    /**
     * When a message is sent as pending it means the user was offline.
     */
    PENDING,
    /**
     * When a message is sent as online means the user was online.
     */
    ONLINE, UNKNOWN
}
