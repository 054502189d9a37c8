// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.auth.email;

public class ForgotPasswordResponse {

    private final ForgotPasswordResultStatus status;

    public ForgotPasswordResponse(ForgotPasswordResultStatus status) {
        this.status = status;
    }

    public ForgotPasswordResultStatus getForgotPasswordResultStatus() {
        return status;
    }
}
