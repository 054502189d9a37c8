/*
 * Lets a caller register a ResultCallback for the Kiwi login activity result. registerCallback
 * accepts only a CallbackManagerImpl and files a handler under the KiwiLogin request code in that
 * manager's instance map. Unlike the other flow managers, it does not keep the manager for later
 * retrieval.
 */
package com.drabeza.playkids.account.business.manager;

import android.content.Intent;

import com.drabeza.playkids.account.business.Validate;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.UserAccount;
import com.drabeza.playkids.account.exception.PlayKidsAccountException;

public class LoginManager  {

    private static LoginManager instance = null;

    private LoginManager() {
        // Construction requires an initialized SDK, so getInstance must not be called before it.
        Validate.sdkInitialized();
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                // Rechecked under the lock so that two threads which both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }

        return instance;
    }

    public void registerCallback(final CallbackManager callbackManager, final ResultCallback<UserAccount, Void> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new PlayKidsAccountException("Unexpected CallbackManager");
        }
        ((CallbackManagerImpl) callbackManager)
                .registerCallback(CallbackManagerImpl.RequestCodeOffset.KiwiLogin.toRequestCode(),
                        new CallbackManagerImpl.Callback() {
                            @Override
                            public boolean onActivityResult(int resultCode, Intent data) {
                                return LoginManager.this.onActivityResult(resultCode, data, callback);
                            }
                        });
    }

    private boolean onActivityResult(int resultCode, Intent data, ResultCallback<UserAccount, Void> callback) {
        return false;
    }



}
