/*
 * Reads, writes and removes the local user record in SharedPreferences. Token retrieval and
 * removal are handed to freshly built intent providers. signInWithTokenAutomatically settles a
 * sign-in in this order: the stored local token first, then Kiwi's current token, then a record
 * from PlaykidsAccountSDK.fetchAuthenticationToken. Each branch of that chain ends in one call on
 * resultCallback.
 */
package com.drabeza.playkids.account.business.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.kiwi.sdk.api.model.auth.SignInWithTokenResultStatus;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.LocalInformation;
import com.drabeza.playkids.account.data.model.SignInWithTokenSuccessStatus;
import com.drabeza.playkids.account.services.IntentAuthTokenProvider;
import com.drabeza.playkids.account.services.IntentRemoveAuthTokenProvider;
import com.drabeza.playkids.account.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps LocalInformation as a single JSON string under USER_INFORMATION in the
 * USER_INFORMATION_PREFERENCE file, opened private.
 */
public class AuthenticationBOImpl implements AuthenticationBO {

    @Override
    public void saveLocalUserInformation(LocalInformation userInfo, Context context) throws JSONException {
        // The save, get and remove methods must all use the same file name and key, or they would
        // stop seeing each other's data.
        SharedPreferences pref = context.getSharedPreferences(LocalInformation.USER_INFORMATION_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = pref.edit();
        // parseToJson can throw before the editor writes anything, so a failed conversion leaves
        // the stored record unchanged.
        final String userInformationJson = userInfo.parseToJson().toString();

        Log.d(AuthenticationBO.class.getSimpleName(), "Saving user information");

        spEditor.putString(LocalInformation.USER_INFORMATION, userInformationJson);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously. A
        // following getLocalUserInformation sees the new value, but a disk failure is not
        // reported.
        spEditor.apply();
    }

    @Override
    public LocalInformation getLocalUserInformation(Context context) throws JSONException {
        SharedPreferences pref = context.getSharedPreferences(LocalInformation.USER_INFORMATION_PREFERENCE, Context.MODE_PRIVATE);
        // A missing key gives null, and isEmpty then treats both null and "" as no record, so null
        // is returned.
        String jsonObject = pref.getString(LocalInformation.USER_INFORMATION, null);
        LocalInformation localInfo = null;
        if (!TextUtils.isEmpty(jsonObject)) {
            // A stored string that is not valid JSON throws JSONException to the caller instead of
            // returning null.
            JSONObject json = new JSONObject(jsonObject);
            localInfo = new LocalInformation(json);
        }

        return localInfo;
    }

    @Override
    public void removeLocalAuthenticationToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LocalInformation.USER_INFORMATION_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = pref.edit();

        // Removes the whole stored JSON record, not only its token, so getLocalUserInformation
        // returns null afterwards.
        spEditor.remove(LocalInformation.USER_INFORMATION);
        spEditor.apply();
    }

    @Override
    public void getUserInformation(final Context context, final ResultCallback<LocalInformation, Void> callback) {
        // A new provider is built on each call, and the callback is handed over as is, so its
        // results come from the provider.
        new IntentAuthTokenProvider(context).retrieveUserAuthToken(callback);
    }

    @Override
    public void removeAuthenticationToken(Context context) {
        new IntentRemoveAuthTokenProvider(context).removeAuthToken();
    }

    @Override
    public void signInWithTokenAutomatically(final boolean showFeedbackScreen, final ResultCallback<SignInWithTokenSuccessStatus, SignInWithTokenResultStatus> resultCallback) {
        // A non-empty local token skips the whole chain and goes straight to
        // SUCCESS_ALREADY_LOGGED_TO_TOKEN below.
        if (TextUtils.isEmpty(PlaykidsAccountSDK.getLocalAuthenticationToken())) {

            //Check first Run
            if (!AppUtil.isFirstRun(PlaykidsAccountSDK.getApplicationContext())) {
                PlaykidsAccountSDK.logoutKiwiSDK(new ResultCallback<>());
                PlaykidsAccountSDK.logoutFacebookSDK();
            }

            // An error here means Kiwi gives no token, so the only remaining source is
            // fetchAuthenticationToken.
            new KiwiBOImpl().getAuthenticationToken(new ResultCallback<String, Void>() {
                @Override
                public void onError(Void aVoid) {
                    super.onError(aVoid);

                    // If this fetch fails too, the caller gets onError(null) with no sign-in
                    // status.
                    PlaykidsAccountSDK.fetchAuthenticationToken(new ResultCallback<LocalInformation, Void>() {
                        @Override
                        public void onError(Void aVoid) {
                            super.onError(aVoid);
                            resultCallback.onError(null);
                        }

                        @Override
                        public void onSuccess(LocalInformation localInformation) {
                            super.onSuccess(localInformation);

                            if (localInformation != null) {
                                // Signs in to Kiwi with the fetched token and forwards any
                                // SignInWithTokenResultStatus unchanged on failure.
                                PlaykidsAccountSDK.signInWithToken(localInformation.getAuthToken(), new ResultCallback<Void, SignInWithTokenResultStatus>() {
                                    @Override
                                    public void onError(SignInWithTokenResultStatus signInWithTokenResultStatus) {
                                        super.onError(signInWithTokenResultStatus);
                                        resultCallback.onError(signInWithTokenResultStatus);
                                    }

                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        super.onSuccess(aVoid);

                                        // The feedback screen is started only after a successful
                                        // sign-in and before success is reported.
                                        if (showFeedbackScreen) {
                                            PlaykidsAccountSDK.startFeedbackSharedLogin();
                                        }

                                        resultCallback.onSuccess(SignInWithTokenSuccessStatus.SUCCESS);
                                    }
                                });
                            } else {
                                // A successful fetch that returns null is still treated as
                                // failure.
                                resultCallback.onError(null);
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(final String authenticationToken) {
                    super.onSuccess(authenticationToken);

                    // Even when Kiwi already has a token, a fetched record, if one is found, takes
                    // precedence over it.
                    PlaykidsAccountSDK.fetchAuthenticationToken(new ResultCallback<LocalInformation, Void>() {
                        @Override
                        public void onError(Void aVoid) {
                            super.onError(aVoid);

                            // When nothing is fetched, the Kiwi token becomes the local record,
                            // stamped with the current time in milliseconds. It is reported as
                            // SUCCESS_ALREADY_LOGGED_TO_TOKEN without a new sign-in.
                            if (!TextUtils.isEmpty(authenticationToken)) {
                                LocalInformation localInformation = new LocalInformation();
                                localInformation.setDate(System.currentTimeMillis());
                                localInformation.setAuthToken(authenticationToken);

                                try {
                                    saveLocalUserInformation(localInformation, PlaykidsAccountSDK.getApplicationContext());
                                    resultCallback.onSuccess(SignInWithTokenSuccessStatus.SUCCESS_ALREADY_LOGGED_TO_TOKEN);
                                } catch (JSONException e) {
                                    // A record that cannot be serialized ends the flow as an error
                                    // with a null status, and the message is logged.
                                    resultCallback.onError(null);
                                    Log.e(AuthenticationBO.class.getSimpleName(), !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "No error message");
                                }
                            } else {
                                resultCallback.onError(null);
                            }
                        }

                        @Override
                        public void onSuccess(LocalInformation localInformation) {
                            super.onSuccess(localInformation);
                            if (localInformation != null) {

                                // The current Kiwi and Facebook sessions are logged out before
                                // signing in with the fetched token. The Kiwi logout is not
                                // awaited before signInWithToken starts.
                                PlaykidsAccountSDK.logoutKiwiSDK(new ResultCallback<>());
                                PlaykidsAccountSDK.logoutFacebookSDK();

                                PlaykidsAccountSDK.signInWithToken(localInformation.getAuthToken(), new ResultCallback<Void, SignInWithTokenResultStatus>() {
                                    @Override
                                    public void onError(SignInWithTokenResultStatus signInWithTokenResultStatus) {
                                        super.onError(signInWithTokenResultStatus);
                                        resultCallback.onError(signInWithTokenResultStatus);
                                    }

                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        super.onSuccess(aVoid);

                                        if (showFeedbackScreen) {
                                            PlaykidsAccountSDK.startFeedbackSharedLogin();
                                        }

                                        resultCallback.onSuccess(SignInWithTokenSuccessStatus.SUCCESS);
                                    }
                                });
                            } else {
                                resultCallback.onError(null);
                            }
                        }
                    });
                }
            });
        } else {
            // No service is contacted; the existing local token is taken as proof of sign-in.
            resultCallback.onSuccess(SignInWithTokenSuccessStatus.SUCCESS_ALREADY_LOGGED_TO_TOKEN);
        }
    }
}
