package com.drabeza.android.potsdam.enums;

/**
 * 
 * List of actions that can be sent.
 * 
 */
public enum PotsdamMessageActions {
    /**
     * Signals about what a user is doing, not message content.
     */
    TYPING,
    CANCEL
}
