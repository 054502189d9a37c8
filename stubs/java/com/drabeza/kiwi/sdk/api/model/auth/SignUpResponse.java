// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.auth;

public class SignUpResponse {

    private final SignUpResultStatus status;

    public SignUpResponse(SignUpResultStatus status) {
        this.status = status;
    }

    public SignUpResultStatus getSignUpResultStatus() {
        return status;
    }
}
