/*
 * Checked exception for chat failures; one constructor wraps another exception as its cause, the
 * other carries none.
 */
package com.drabeza.android.potsdam.exceptions;

/**
 * Exception raised by the chat.
 * 
 */
public class PotsdamException extends Exception {

    public PotsdamException() {
        super();
    }

    public PotsdamException(Exception analysisException) {
        super(analysisException);
    }
}
