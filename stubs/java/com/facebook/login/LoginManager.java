// Stand-in for the Facebook SDK's login (no Facebook account can be reached here). The login
// answers with the device's local identity: an id made once and kept in this app's preferences,
// the name "Facebook user" and an address at example.com. A dialog asks the person to continue
// (all permissions granted), to continue without the email permission, or to cancel; the answer
// goes to the registered callback. The token is the same at every login of that identity.
package com.facebook.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        SharedPreferences preferences = activity.getSharedPreferences("com.facebook.stand_in", Context.MODE_PRIVATE);
        if (!preferences.contains("user_id")) {
            preferences.edit().putString("user_id", UUID.randomUUID().toString()).apply();
        }
        final String userId = preferences.getString("user_id", null);
        final String email = "fb-" + userId.substring(0, 8) + "@example.com";
        final FacebookCallback<LoginResult> answer = callback;
        new AlertDialog.Builder(activity)
                .setTitle("Facebook (stand-in)")
                .setMessage("Log in as Facebook user (" + email + ")?")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer.onSuccess(new LoginResult(token(userId, email, Collections.<String>emptySet())));
                    }
                })
                .setNeutralButton("Without email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Set<String> declined = new HashSet<>(permissions);
                        declined.retainAll(Collections.singleton("email"));
                        answer.onSuccess(new LoginResult(token(userId, email, declined)));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer.onCancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /** The stand-in keeps no session, so there is nothing to end. */
    public void logOut() {
    }

    private static AccessToken token(String userId, String email, Set<String> declined) {
        return new AccessToken("fb-token-" + userId, userId, "Facebook user", email, declined);
    }
}
