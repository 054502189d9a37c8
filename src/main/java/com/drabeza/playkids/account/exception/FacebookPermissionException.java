package com.drabeza.playkids.account.exception;

/**
 * The person declined the email permission at the Facebook login.
 */
public class FacebookPermissionException extends RuntimeException {
}
