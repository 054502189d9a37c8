package com.drabeza.playkids.account.exception;

/**
 * Thrown when the SDK is used against its preconditions.
 */
public class PlayKidsAccountException extends RuntimeException {

    public PlayKidsAccountException(String message) {
        super(message);
    }
}
