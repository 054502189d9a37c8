package com.drabeza.playkids.account.business.bo;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.drabeza.playkids.account.business.callback.ResultCallback;

import java.util.Map;

/**
 * Interface for facebook business logic and data flow
 */
public interface FacebookBO {

    /**
     * Perform facebook login using SDK
     *
     * @param callback Callback to be executed once the login is complete.
     */
    void login(Activity activity, CallbackManager callbackManager,final ResultCallback<Map<String,String>, RuntimeException> callback);

    /**
     * Perform logout on facebook SDK
     */
    void logout();
}
