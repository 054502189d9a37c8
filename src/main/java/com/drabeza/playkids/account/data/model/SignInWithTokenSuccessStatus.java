package com.drabeza.playkids.account.data.model;

/**
 * How signInWithTokenAutomatically succeeded: with a newly found token, or with the one already
 * held.
 */
public enum SignInWithTokenSuccessStatus {
    SUCCESS, SUCCESS_ALREADY_LOGGED_TO_TOKEN
}
