// Stand-in (Kiwi SDK): what the device knows of the signed-in account, see KiwiSDK.user().
package com.drabeza.kiwi.sdk.api.model;

public class UserInfo {

    private final String userId;
    private final String appInstallId;

    public UserInfo(String userId, String appInstallId) {
        this.userId = userId;
        this.appInstallId = appInstallId;
    }

    /** The signed-in account, or null with no session. */
    public String getUserId() {
        return userId;
    }

    /** This app's installation on the device, the same for every account. */
    public String getAppInstallId() {
        return appInstallId;
    }
}
