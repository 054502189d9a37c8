/*
 * Runs Facebook login in two steps: it registers a FacebookCallback on the shared LoginManager for
 * the given CallbackManager, then requests the public_profile and email permissions. On success it
 * makes an asynchronous Graph "me" request and returns a map holding the email and the login
 * access token. A declined email permission, a cancel, or an SDK error each reach the caller
 * through onError instead.
 */
package com.drabeza.playkids.account.business.bo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.exception.FacebookCanceledException;
import com.drabeza.playkids.account.exception.FacebookPermissionException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implementation for facebook business logic and data flow
 */
public class FacebookBOImpl implements FacebookBO {

    private final String TAG = FacebookBOImpl.class.getSimpleName();

    @Override
    public void login(final Activity activity, CallbackManager callbackManager, final ResultCallback<Map<String, String>, RuntimeException> callback) {
        // Registration comes before logInWithReadPermissions so the callback is in place when the
        // result arrives. Each login call registers again on the same singleton.
        LoginManager
                .getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {

                // Without the email permission, no Graph request is made and
                // FacebookPermissionException is reported.
                if (loginResult.getAccessToken().getDeclinedPermissions().contains("email")) {
                    callback.onError(new FacebookPermissionException());

                } else {
                    AccessToken accessToken = loginResult.getAccessToken();
                    Bundle parameters = new Bundle();
                    // id and name are requested, but only email is read from the response below.
                    parameters.putString("fields", "id,email,name");
                    GraphRequest request = GraphRequest.newMeRequest(accessToken,
                            new GraphRequest.GraphJSONObjectCallback() {

                                @Override
                                public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                    // A null response object gives an empty email, and optString
                                    // returns "" when the field is absent. Either way onSuccess is
                                    // still called.
                                    String facebookEmail = jsonObject != null ? jsonObject.optString("email") : "";

                                    // The token comes from the login result, not from the Graph
                                    // response.
                                    String authToken = loginResult.getAccessToken().getToken();

                                    Map<String, String> data = new HashMap<>();
                                    data.put("email", facebookEmail);
                                    data.put("accessToken", authToken);

                                    callback.onSuccess(data);
                                }
                            });
                    request.setParameters(parameters);
                    // The request runs in the background, so onCompleted fires later, after login
                    // has returned.
                    request.executeAsync();
                }
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "canceled");
                callback.onError(new FacebookCanceledException());
            }

            @Override
            public void onError(FacebookException exception) {
                callback.onError(exception);
            }
        });

        List<String> permissionNeeds = Arrays.asList("public_profile", "email");
        // The login result arrives through the activity's onActivityResult, which has to pass it
        // to callbackManager for the registered callback to run.
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);

    }

    @Override
    public void logout() {
        // Clears the Facebook SDK's login state. No callback is involved.
        LoginManager.getInstance().logOut();
    }
}
