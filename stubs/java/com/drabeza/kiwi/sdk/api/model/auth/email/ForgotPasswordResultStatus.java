// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.auth.email;

public enum ForgotPasswordResultStatus {
    SUCCESS, ERROR_CREDENTIAL_DOES_NOT_EXIST, SERVER_ERROR_CONNECTION_FAILURE
}
