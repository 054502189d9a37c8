// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.account;

public class FetchAccountResponse {

    private final FetchAccountStatus status;

    public FetchAccountResponse(FetchAccountStatus status) {
        this.status = status;
    }

    public FetchAccountStatus getFetchAccountStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "FetchAccountResponse{" + status + "}";
    }
}
