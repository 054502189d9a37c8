// Part of the Facebook SDK stand-in (login and app events; see com.facebook.login.LoginManager): a failed login.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
