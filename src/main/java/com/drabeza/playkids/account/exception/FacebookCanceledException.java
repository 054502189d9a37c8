package com.drabeza.playkids.account.exception;

/**
 * The person cancelled the Facebook login.
 */
public class FacebookCanceledException extends RuntimeException {
}
