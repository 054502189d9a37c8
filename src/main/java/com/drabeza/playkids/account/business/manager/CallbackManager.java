package com.drabeza.playkids.account.business.manager;

import android.content.Intent;

/**
 * Manages activity result callbacks.
 */
public interface CallbackManager {

    /**
     * This method should be called during the containing Activities onActivityResult, which in turn
     * will call out to the registered callbacks.
     *
     * @param requestCode  The requestCode parameter from the invoking call to onActivityResult.
     * @param resultCode   The resultCode parameter from the invoking call to onActivityResult.
     * @param data         The data parameter from the invoking call to onActivityResult.
     * @return Returns true if the event was handled.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Contains a factory to create CallbackManager instances
     */
    class Factory {
        /**
         * Always returns a CallbackManagerImpl, the only type the managers' registerCallback
         * methods accept.
         */
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
