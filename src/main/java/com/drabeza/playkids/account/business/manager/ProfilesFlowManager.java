/*
 * Relays the profile flow's activity result to a caller's ResultCallback. A caller gets the
 * singleton and hands a CallbackManagerImpl to registerCallback, which files a handler under the
 * ProfileFlow request code. It records that manager in a static field that getCallbackManager
 * reads and setCallbackManager can also write.
 */
package com.drabeza.playkids.account.business.manager;

import android.app.Activity;
import android.content.Intent;

import com.drabeza.playkids.account.business.Validate;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.exception.PlayKidsAccountException;

public class ProfilesFlowManager {

    /**
     * Shared by all instances; registerCallback and setCallbackManager both overwrite it.
     */
    private static CallbackManager callbackManager;
    private static ProfilesFlowManager instance = null;

    private ProfilesFlowManager() {
        Validate.sdkInitialized();
    }

    public static ProfilesFlowManager getInstance() {
        if (instance == null) {
            synchronized (ProfilesFlowManager.class) {
                instance = new ProfilesFlowManager();
            }
        }

        return instance;
    }


    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        ProfilesFlowManager.callbackManager = callbackManager;
    }

    public void registerCallback(final CallbackManager callbackManager, final ResultCallback<Void, Void> callback) {
        // Only CallbackManagerImpl exposes per-code registration, so any other implementation is
        // rejected with an exception before anything is stored.
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new PlayKidsAccountException("Unexpected CallbackManager");
        }

        ((CallbackManagerImpl) callbackManager)
                .registerCallback(CallbackManagerImpl.RequestCodeOffset.ProfileFlow.toRequestCode(),
                        new CallbackManagerImpl.Callback() {
                            @Override
                            public boolean onActivityResult(int resultCode, Intent data) {
                                return ProfilesFlowManager.this.onActivityResult(resultCode, data, callback);
                            }
                        });

        ProfilesFlowManager.callbackManager = callbackManager;
    }

    /**
     * RESULT_OK triggers onSuccess and returns true so the dispatcher treats the result as
     * handled; other codes trigger onError and return false.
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
