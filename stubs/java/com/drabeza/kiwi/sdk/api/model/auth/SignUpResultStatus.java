// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.auth;

public enum SignUpResultStatus {
    SUCCESS, SERVER_ERROR_CREDENTIAL_ALREADY_EXISTS, SERVER_ERROR_CONNECTION_FAILURE,
    SERVER_ERROR_UNEXPECTED_RESPONSE, INVALID_PARAMETERS, SERVER_ERROR_INVALID_CREDENTIAL
}
