// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.account;

public class UpdateAccountContextResponse {

    private final UpdateAccountContextResultStatus status;

    public UpdateAccountContextResponse(UpdateAccountContextResultStatus status) {
        this.status = status;
    }

    public UpdateAccountContextResultStatus getUpdateAccountContextResultStatus() {
        return status;
    }
}
