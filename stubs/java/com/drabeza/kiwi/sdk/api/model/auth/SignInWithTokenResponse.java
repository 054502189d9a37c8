// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.auth;

public class SignInWithTokenResponse {

    private final SignInWithTokenResultStatus status;

    public SignInWithTokenResponse(SignInWithTokenResultStatus status) {
        this.status = status;
    }

    public SignInWithTokenResultStatus getStatus() {
        return status;
    }
}
