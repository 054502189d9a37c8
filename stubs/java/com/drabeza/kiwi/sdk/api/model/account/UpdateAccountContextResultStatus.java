// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.account;

public enum UpdateAccountContextResultStatus {
    SUCCESS, ERROR_NOT_LOGGED_IN, SERVER_ERROR_CONNECTION_FAILURE
}
