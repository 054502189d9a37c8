/*
 * Holds the process-wide KiwiSDK used by the account module, either built once from a Context or
 * supplied directly, and offers logout through it.
 */
package com.drabeza.playkids.account.business.manager;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.KiwiSDKBuilder;
import com.drabeza.playkids.account.business.bo.KiwiBOImpl;
import com.drabeza.playkids.account.business.callback.ResultCallback;

public class KiwiManager {

    private static KiwiManager instance = null;
    private static KiwiSDK kiwiSDK = null;

    /**
     * Construct a new KiwiManager
     */
    private KiwiManager() { }

    public static KiwiSDK getKiwiSDK() {
        return kiwiSDK;
    }

    public static KiwiManager getInstance() {
        if (instance == null) {
            instance = new KiwiManager();
        }

        return instance;
    }

    /**
     * Both initialize overloads only fill an empty slot; once set, later calls, including the
     * other overload, leave the existing SDK untouched.
     */
    public void initialize(Context context) {
        if (kiwiSDK == null) {
            kiwiSDK = KiwiSDKBuilder
                    .create()
                    .withContext(context)
                    .build();
        }
    }

    public void initialize(KiwiSDK kSDK) {
        if (kiwiSDK == null) {
            kiwiSDK = kSDK;
        }
    }

    public void logout(ResultCallback<Void, Void> callback) {
        // Without an initialized SDK this does nothing and the callback is never invoked.
        if (kiwiSDK != null) {
            new KiwiBOImpl().logout(callback);
        }
    }

}
