// Part of the Kiwi SDK stand-in (no registry serves the SDK); see com.drabeza.kiwi.sdk.api.KiwiSDK.
package com.drabeza.kiwi.sdk.api.model.account;

import java.util.Map;

public interface FetchAccountContextListener {

    void onSuccess(Map<String, Map<String, String>> accountContext);

    void onError(FetchAccountResponse error);
}
