/*
 * Links the account flow's activity result to a caller's ResultCallback. After getting the
 * singleton, a caller passes a manager from CallbackManager.Factory to registerCallback, which
 * files a handler under the AccountFlow request code and keeps that manager in a static field for
 * getCallbackManager. The hosting Activity must then forward onActivityResult through that
 * manager.
 */
package com.drabeza.playkids.account.business.manager;

import android.app.Activity;
import android.content.Intent;

import com.drabeza.playkids.account.business.Validate;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.exception.PlayKidsAccountException;

public class AccountFlowManager {

    /**
     * Static, so every instance shares it; it is set by setCallbackManager or as a side effect of
     * registerCallback.
     */
    private static CallbackManager callbackManager;
    private static AccountFlowManager instance = null;

    private AccountFlowManager() {
        // Requires an initialized SDK, so the first getInstance call must come after
        // initialization.
        Validate.sdkInitialized();
    }

    public static AccountFlowManager getInstance() {
        if (instance == null) {
            synchronized (AccountFlowManager.class) {
                instance = new AccountFlowManager();
            }
        }

        return instance;
    }


    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        AccountFlowManager.callbackManager = callbackManager;
    }

    public void registerCallback(final CallbackManager callbackManager, final ResultCallback<Void, Void> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new PlayKidsAccountException("Unexpected CallbackManager");
        }

        ((CallbackManagerImpl) callbackManager)
                .registerCallback(CallbackManagerImpl.RequestCodeOffset.AccountFlow.toRequestCode(),
                        new CallbackManagerImpl.Callback() {
                            @Override
                            public boolean onActivityResult(int resultCode, Intent data) {
                                return AccountFlowManager.this.onActivityResult(resultCode, data, callback);
                            }
                        });

        AccountFlowManager.callbackManager = callbackManager;
    }

    /**
     * RESULT_OK calls onSuccess and reports the result as handled; any other code calls onError
     * yet returns false, and a null callback also gives false.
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
