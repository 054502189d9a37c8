/*
 * Dispatches activity results to the callback filed under the result's request code, looking first
 * in a per-instance map and then in a process-wide static map. Flow managers register their
 * handlers here under codes built from RequestCodeOffset, and the hosting Activity calls
 * onActivityResult to route each result.
 */
package com.drabeza.playkids.account.business.manager;

import android.content.Intent;

import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.Validate;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides callback management for activity results, keyed by request code.
 */
public final class CallbackManagerImpl implements CallbackManager {

    private static Map<Integer, Callback> staticCallbacks = new HashMap<Integer, Callback>();

    private Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    public static synchronized void registerStaticCallback(
            int requestCode,
            Callback callback) {
        Validate.notNull(callback, "callback");

        // Only the first callback for a request code is kept; later registrations for the same
        // code are silently ignored, unlike registerCallback, which replaces.
        if (!staticCallbacks.containsKey(requestCode)) {
            staticCallbacks.put(requestCode, callback);
        }
    }

    private static synchronized Callback getStaticCallback(Integer requestCode) {
        return staticCallbacks.get(requestCode);
    }

    private static boolean runStaticCallback(int requestCode, int resultCode, Intent data) {
        Callback callback = getStaticCallback(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public void registerCallback(int requestCode, Callback callback) {
        Validate.notNull(callback, "callback");

        // Replaces any callback already held under this code, so registering twice for one code
        // keeps only the latest.
        callbacks.put(requestCode, callback);
    }

    public void removeCallback(int requestCode) {
        callbacks.remove(requestCode);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // An instance callback takes precedence; the static map is consulted only when none is
        // registered here, and an unknown code yields false.
        Callback callback = callbacks.get(requestCode);
        if (callback != null) {
            return callback.onActivityResult(resultCode, data);
        }
        return runStaticCallback(requestCode, resultCode, data);
    }

    /**
     * Defines callbacks for results from launched activities.
     */
    public interface Callback {
        /**
         * Called when a launched activity completes with a result.
         *
         * @param resultCode    The result code returned.
         * @param data          The intent data returned.
         * @return Returns true if the activity result was handled.
         */
        boolean onActivityResult(int resultCode, Intent data);
    }

    public enum RequestCodeOffset {
        AccountFlow(0),
        KiwiLogin(1),
        KiwiRegister(2),
        FacebookLogin(3),
        ProfileFlow(4),
        ParentalGate(5);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        /**
         * Adds the SDK-wide base to this constant's offset; with a base of 1000, for example,
         * ParentalGate maps to 1005 and AccountFlow to 1000.
         */
        public int toRequestCode() {
            return PlaykidsAccountSDK.getCallbackRequestCodeOffset() + offset;
        }
    }
}
