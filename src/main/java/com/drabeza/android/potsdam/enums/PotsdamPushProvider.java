package com.drabeza.android.potsdam.enums;

/**
 * Push Provider to be used as a push notification engine
 * 
 */
public enum PotsdamPushProvider {
    /**
     * Selects which engine delivers push notifications for the chat.
     */
    PARSE,
    KIWI
}
