// Part of the Facebook SDK stand-in (login and app events; see com.facebook.login.LoginManager): the answer of a login.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
