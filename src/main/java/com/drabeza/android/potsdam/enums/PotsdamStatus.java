package com.drabeza.android.potsdam.enums;

/**
 * Possible status of a user. This status indicates if the user
 * is online or offline in the chat system.
 * 
 */
public enum PotsdamStatus {
    /**
     * Only two presence values exist, with no intermediate state.
     */
    ONLINE, OFFLINE
}
