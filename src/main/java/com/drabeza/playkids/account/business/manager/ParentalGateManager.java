/*
 * Reports the result of the parental gate activity to a caller's ResultCallback. registerCallback
 * requires a CallbackManagerImpl, files a handler under the ParentalGate request code, and stores
 * the manager in a static field that getCallbackManager returns. There is no setter, so
 * registration is the only way to set that field.
 */
package com.drabeza.playkids.account.business.manager;

import android.app.Activity;
import android.content.Intent;

import com.drabeza.playkids.account.business.Validate;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.exception.PlayKidsAccountException;

public class ParentalGateManager {

    private static CallbackManager callbackManager;
    private static ParentalGateManager instance = null;

    private ParentalGateManager() {
        // Fails unless the SDK is already initialized, which fixes when getInstance may first be
        // called.
        Validate.sdkInitialized();
    }

    public static ParentalGateManager getInstance() {
        if (instance == null) {
            synchronized (ParentalGateManager.class) {
                instance = new ParentalGateManager();
            }
        }

        return instance;
    }


    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void registerCallback(final CallbackManager callbackManager, final ResultCallback<Void, Void> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new PlayKidsAccountException("Unexpected CallbackManager");
        }

        ((CallbackManagerImpl) callbackManager)
                .registerCallback(CallbackManagerImpl.RequestCodeOffset.ParentalGate.toRequestCode(),
                        new CallbackManagerImpl.Callback() {
                            @Override
                            public boolean onActivityResult(int resultCode, Intent data) {
                                return ParentalGateManager.this.onActivityResult(resultCode, data, callback);
                            }
                        });

        // Stored only after registration succeeds, so a rejected manager never replaces the one
        // already held.
        ParentalGateManager.callbackManager = callbackManager;
    }

    /**
     * Any code other than RESULT_OK, including a cancel, reaches onError and returns false; a null
     * callback is skipped and also returns false.
     */
    private boolean onActivityResult(int resultCode, Intent data, ResultCallback<Void, Void> callback) {
        if (callback != null) {
            if (Activity.RESULT_OK == resultCode) {
                callback.onSuccess(null);
                return true;
            } else {
                callback.onError(null);
            }
        }
        return false;
    }
}
