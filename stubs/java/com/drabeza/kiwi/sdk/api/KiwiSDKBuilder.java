// Stand-in for the Kiwi SDK's builder (the Kiwi sign-in and subscription SDK is served by no
// registry). Every KiwiSDK it builds shares the same device store; see KiwiSDK.
package com.drabeza.kiwi.sdk.api;

import android.content.Context;

public class KiwiSDKBuilder {

    private Context context;

    public static KiwiSDKBuilder create() {
        return new KiwiSDKBuilder();
    }

    public KiwiSDKBuilder withContext(Context context) {
        this.context = context;
        return this;
    }

    public KiwiSDK build() {
        return new KiwiSDK(context);
    }
}
