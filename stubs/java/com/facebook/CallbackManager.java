// Part of the Facebook SDK stand-in (login and app events; see com.facebook.login.LoginManager): the stand-in's login answers through its own
// dialog, not through an activity result, so no result is ever handled here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
