// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.auth;

import com.drabeza.kiwi.sdk.api.model.AuthenticationIntegrationStatus;

public class SignInResponse {

    private final SignInResultStatus status;

    public SignInResponse(SignInResultStatus status, AuthenticationIntegrationStatus integrationStatus) {
        this.status = status;
    }

    public SignInResultStatus getSignInResultStatus() {
        return status;
    }
}
