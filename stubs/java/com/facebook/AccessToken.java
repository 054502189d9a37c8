// Part of the Facebook SDK stand-in (login and app events; see com.facebook.login.LoginManager): the token of the device's local identity,
// with the identity it stands for and the permissions the person declined at login.
package com.facebook;

import java.util.Set;

public final class AccessToken {

    private final String token;
    final String userId;
    final String name;
    final String email;
    private final Set<String> declinedPermissions;

    public AccessToken(String token, String userId, String name, String email, Set<String> declinedPermissions) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.declinedPermissions = declinedPermissions;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
