/*
 * Base of a chain of token sources. Each subclass tries its own lookup and, on failure, calls
 * next, which passes the same callback to the provider set with setNextProvider.
 */
package com.drabeza.playkids.account.services;

import android.util.Log;

import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.LocalInformation;

public abstract class UserAuthTokenProvider {

    public static final String TAG = UserAuthTokenProvider.class.getSimpleName();

    private UserAuthTokenProvider nextProvider;

    public abstract void retrieveUserAuthToken(ResultCallback<LocalInformation, Void> callback);

    protected void next(ResultCallback<LocalInformation, Void> callback) {
        if (nextProvider == null) {
            Log.d(TAG, "UserAuthTokenProvider failed");
            // The last provider ends the chain with onError(null), since the error type is Void.
            callback.onError(null);
        } else {
            Log.d(TAG, "UserAuthTokenProvider failed, trying next...");
            nextProvider.retrieveUserAuthToken(callback);
        }
    }

    public void setNextProvider(UserAuthTokenProvider nextProvider) {
        this.nextProvider = nextProvider;
    }
}
