// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.auth;

public enum SignInResultStatus {
    SUCCESS, SUCCESS_CREDENTIAL_NOT_VALIDATED, ERROR_CREDENTIAL_DOES_NOT_EXIST, INVALID_PARAMETERS,
    SERVER_ERROR_INVALID_CREDENTIAL, SERVER_ERROR_CREDENTIAL_NOT_VALIDATED, SERVER_ERROR_UNEXPECTED_RESPONSE,
    SERVER_ERROR_CONNECTION_FAILURE
}
