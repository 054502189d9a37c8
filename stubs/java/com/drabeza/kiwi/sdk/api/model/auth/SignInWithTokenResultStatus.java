// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.auth;

public enum SignInWithTokenResultStatus {
    SUCCESS, ERROR_INVALID_TOKEN, SERVER_ERROR_CONNECTION_FAILURE
}
