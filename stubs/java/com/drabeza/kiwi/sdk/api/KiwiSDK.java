// Stand-in for the Kiwi sign-in and subscription SDK, which no registry serves. There is no
// server: accounts, auth tokens, the signed-in session and each account's context are kept in one
// SharedPreferences file of this device, so every KiwiSDK instance of the process sees the same
// state. Sign-up then sign-in works, and an unknown account or a wrong password fails. A call that
// would need the server fails as a connection failure while the device has no network. No account
// has a subscription unless a test's own call to subscription().setSubscriptions sets one.
// Futures are complete when they are returned. Tracked feedback goes to the log (tag KiwiFeedback).
package com.drabeza.kiwi.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.kiwi.sdk.api.model.AuthenticationIntegrationStatus;
import com.drabeza.kiwi.sdk.api.model.Feedback;
import com.drabeza.kiwi.sdk.api.model.FetchSubscriptionsListener;
import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.SubscriptionStatus;
import com.drabeza.kiwi.sdk.api.model.UnregisteredSubscription;
import com.drabeza.kiwi.sdk.api.model.UserInfo;
import com.drabeza.kiwi.sdk.api.model.account.FetchAccountContextListener;
import com.drabeza.kiwi.sdk.api.model.account.FetchAccountResponse;
import com.drabeza.kiwi.sdk.api.model.account.FetchAccountStatus;
import com.drabeza.kiwi.sdk.api.model.account.UpdateAccountContextResponse;
import com.drabeza.kiwi.sdk.api.model.account.UpdateAccountContextResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.CheckCredentialExistsStatus;
import com.drabeza.kiwi.sdk.api.model.auth.LogoutResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.RefreshTokenResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResponse;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignInWithTokenCallback;
import com.drabeza.kiwi.sdk.api.model.auth.SignInWithTokenResponse;
import com.drabeza.kiwi.sdk.api.model.auth.SignInWithTokenResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResponse;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.email.ForgotPasswordResponse;
import com.drabeza.kiwi.sdk.api.model.auth.email.ForgotPasswordResultStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class KiwiSDK {

    private static final String STORE = "kiwi_sdk_stand_in";
    private static final String SESSION = "session";
    private static final String SESSION_TOKEN = "session_token";
    private static final String INSTALL_ID = "install_id";

    private final Context context;
    private final Auth auth = new Auth();
    private final AuthEmailPassword authEmailPassword = new AuthEmailPassword();
    private final Account account = new Account();
    private final Subscriptions subscriptions = new Subscriptions();
    private final User user = new User();
    private final Analytics analytics = new Analytics();
    private final Feedbacks feedbacks = new Feedbacks();

    KiwiSDK(Context context) {
        this.context = context.getApplicationContext();
    }

    public Auth auth() {
        return auth;
    }

    public AuthEmailPassword authEmailPassword() {
        return authEmailPassword;
    }

    public Account account() {
        return account;
    }

    public Subscriptions subscription() {
        return subscriptions;
    }

    public User user() {
        return user;
    }

    public Analytics analytics() {
        return analytics;
    }

    public Feedbacks feedback() {
        return feedbacks;
    }

    /** Sign-up, sign-in, tokens and logout. */
    public class Auth {

        public Future<SignUpResponse> signUpWithEmailAndPassword(final String email, final String password) {
            return now(() -> new SignUpResponse(TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                    ? SignUpResultStatus.INVALID_PARAMETERS : signUp(emailAccount(email), hash(password))));
        }

        public Future<SignInResponse> signInWithEmailAndPasswordSkipValidation(final String email, final String password) {
            return now(() -> new SignInResponse(TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                    ? SignInResultStatus.INVALID_PARAMETERS : signIn(emailAccount(email), hash(password)),
                    AuthenticationIntegrationStatus.NONE));
        }

        /** A Facebook account is known by the token the Facebook login handed out. */
        public Future<SignUpResponse> signUpWithFacebookToken(final String facebookToken) {
            return now(() -> new SignUpResponse(signUp("facebook:" + facebookToken, "")));
        }

        public Future<SignInResponse> signInWithFacebookToken(final String facebookToken) {
            return now(() -> new SignInResponse(signIn("facebook:" + facebookToken, ""), AuthenticationIntegrationStatus.NONE));
        }

        public Future<CheckCredentialExistsStatus> checkEmailExists(final String email) {
            return now(() -> store().contains("account:" + emailAccount(email))
                    ? CheckCredentialExistsStatus.CREDENTIAL_EXISTS : CheckCredentialExistsStatus.CREDENTIAL_DOES_NOT_EXIST);
        }

        /** The signed-in session's token, or null with no session. */
        public Future<String> retrieveAuthenticationToken() {
            return now(() -> session() != null ? store().getString(SESSION_TOKEN, null) : null);
        }

        /** Starts a session for the account that a token (of this or another app) belongs to. */
        public void signInWithAuthToken(String token, SignInWithTokenCallback callback) {
            String accountId = store().getString("token:" + token, null);
            if (!online()) {
                callback.onError(SignInWithTokenResultStatus.SERVER_ERROR_CONNECTION_FAILURE);
            } else if (accountId == null) {
                callback.onError(SignInWithTokenResultStatus.ERROR_INVALID_TOKEN);
            } else {
                store().edit().putString(SESSION, accountId).putString(SESSION_TOKEN, token).apply();
                callback.onSuccess(new SignInWithTokenResponse(SignInWithTokenResultStatus.SUCCESS));
            }
        }

        /** Replaces the session's token with a new one; the old token stops working. */
        public Future<RefreshTokenResultStatus> refreshToken() {
            return now(() -> {
                String accountId = session();
                if (accountId == null) {
                    return RefreshTokenResultStatus.ERROR_NOT_LOGGED_IN;
                }
                store().edit().remove("token:" + store().getString(SESSION_TOKEN, "")).apply();
                startSession(accountId);
                return RefreshTokenResultStatus.SUCCESS;
            });
        }

        /** Ends the session; its token stays valid for a later sign-in with it. */
        public Future<LogoutResultStatus> logout() {
            return now(() -> {
                store().edit().remove(SESSION).remove(SESSION_TOKEN).apply();
                return LogoutResultStatus.SUCCESS;
            });
        }
    }

    /** Password recovery; the stand-in has no mail to send, so it only checks the account. */
    public class AuthEmailPassword {

        public Future<ForgotPasswordResponse> forgotPassword(final String email) {
            return now(() -> new ForgotPasswordResponse(!online() ? ForgotPasswordResultStatus.SERVER_ERROR_CONNECTION_FAILURE
                    : store().contains("account:" + emailAccount(email)) ? ForgotPasswordResultStatus.SUCCESS
                    : ForgotPasswordResultStatus.ERROR_CREDENTIAL_DOES_NOT_EXIST));
        }
    }

    /** The signed-in account's context: one string map per application key. */
    public class Account {

        /** Each application key given replaces that key's map; other keys stay. */
        public Future<UpdateAccountContextResponse> updateAccountContext(final Map<String, Map<String, String>> context) {
            return now(() -> {
                String accountId = session();
                if (!online()) {
                    return new UpdateAccountContextResponse(UpdateAccountContextResultStatus.SERVER_ERROR_CONNECTION_FAILURE);
                } else if (accountId == null) {
                    return new UpdateAccountContextResponse(UpdateAccountContextResultStatus.ERROR_NOT_LOGGED_IN);
                }
                Map<String, Map<String, String>> stored = readContext(accountId);
                stored.putAll(context);
                store().edit().putString("context:" + accountId, new JSONObject(stored).toString()).apply();
                return new UpdateAccountContextResponse(UpdateAccountContextResultStatus.SUCCESS);
            });
        }

        /** The listener gets the context, or the reason it could not be fetched. */
        public Future<Void> fetchAccountContext(final FetchAccountContextListener listener) {
            return now(() -> {
                String accountId = session();
                if (!online()) {
                    listener.onError(new FetchAccountResponse(FetchAccountStatus.ERROR_NETWORK_UNAVAILABLE));
                } else if (accountId == null) {
                    listener.onError(new FetchAccountResponse(FetchAccountStatus.ERROR_NOT_LOGGED_IN));
                } else {
                    listener.onSuccess(readContext(accountId));
                }
                return null;
            });
        }

        /** The copy kept on the device, readable without network; null with no session. */
        public Future<Map<String, Map<String, String>>> retrieveLocalAccountContext() {
            return now(() -> session() != null ? readContext(session()) : null);
        }

        public Future<Set<Subscription>> retrieveLocalAccountSubscriptions() {
            return now(() -> readSubscriptions(session()));
        }
    }

    /** Store subscriptions: none are bought on this device. */
    public class Subscriptions {

        public Set<UnregisteredSubscription> getUnregisteredSubscriptions() {
            return new HashSet<>();
        }

        public Set<Subscription> getLocalSubscriptions() {
            return readSubscriptions(session());
        }

        public void fetchSubscriptions(FetchSubscriptionsListener listener) {
            if (online() && session() != null) {
                listener.onSuccess(readSubscriptions(session()));
            } else {
                listener.onError();
            }
        }

        /** Stand-in only, for tests: sets the signed-in account's subscriptions. */
        public void setSubscriptions(Set<Subscription> subscriptions) throws JSONException {
            JSONArray array = new JSONArray();
            for (Subscription subscription : subscriptions) {
                array.put(new JSONObject().put("status", subscription.getSubscriptionStatus().name())
                        .put("expires_at", subscription.getExpiresAt()));
            }
            store().edit().putString("subscriptions:" + session(), array.toString()).apply();
        }
    }

    /** What the device knows of the signed-in account. */
    public class User {

        /** The session's account id (null with no session) and this installation's id. */
        public Future<UserInfo> retrieveLocalInformation() {
            return now(() -> {
                String installId = store().getString(INSTALL_ID, null);
                if (installId == null) {
                    installId = UUID.randomUUID().toString();
                    store().edit().putString(INSTALL_ID, installId).apply();
                }
                return new UserInfo(session(), installId);
            });
        }
    }

    /** Usage sessions of the app's screens; the stand-in only logs them. */
    public class Analytics {

        public void startSession(Activity activity) {
            Log.i("KiwiAnalytics", "session start " + activity.getClass().getSimpleName());
        }

        public void stopSession(Activity activity) {
            Log.i("KiwiAnalytics", "session stop " + activity.getClass().getSimpleName());
        }
    }

    /** The users' feedback on the app; the stand-in writes what it would send to the log. */
    public class Feedbacks {

        public void track(Feedback feedback) throws IOException {
            if (!online()) {
                throw new IOException("no network");
            }
            Log.i("KiwiFeedback", "track " + feedback);
        }
    }

    private SignUpResultStatus signUp(String accountId, String passwordHash) {
        if (!online()) {
            return SignUpResultStatus.SERVER_ERROR_CONNECTION_FAILURE;
        } else if (store().contains("account:" + accountId)) {
            return SignUpResultStatus.SERVER_ERROR_CREDENTIAL_ALREADY_EXISTS;
        }
        store().edit().putString("account:" + accountId, passwordHash).apply();
        return SignUpResultStatus.SUCCESS;
    }

    private SignInResultStatus signIn(String accountId, String passwordHash) {
        String stored = store().getString("account:" + accountId, null);
        if (!online()) {
            return SignInResultStatus.SERVER_ERROR_CONNECTION_FAILURE;
        } else if (stored == null) {
            return SignInResultStatus.ERROR_CREDENTIAL_DOES_NOT_EXIST;
        } else if (!stored.equals(passwordHash)) {
            return SignInResultStatus.SERVER_ERROR_INVALID_CREDENTIAL;
        }
        startSession(accountId);
        return SignInResultStatus.SUCCESS;
    }

    private void startSession(String accountId) {
        String token = UUID.randomUUID().toString();
        store().edit().putString(SESSION, accountId).putString(SESSION_TOKEN, token)
                .putString("token:" + token, accountId).apply();
    }

    private String session() {
        return store().getString(SESSION, null);
    }

    private Map<String, Map<String, String>> readContext(String accountId) throws JSONException {
        Map<String, Map<String, String>> context = new HashMap<>();
        JSONObject stored = new JSONObject(store().getString("context:" + accountId, "{}"));
        for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Map<String, String> values = new HashMap<>();
            JSONObject object = stored.getJSONObject(key);
            for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                String name = names.next();
                values.put(name, object.getString(name));
            }
            context.put(key, values);
        }
        return context;
    }

    private Set<Subscription> readSubscriptions(String accountId) {
        Set<Subscription> set = new HashSet<>();
        try {
            JSONArray stored = new JSONArray(store().getString("subscriptions:" + accountId, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject object = stored.getJSONObject(i);
                set.add(new Subscription(SubscriptionStatus.valueOf(object.getString("status")), object.getLong("expires_at")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return set;
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private boolean online() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Email addresses name an account whatever their letter case. */
    private static String emailAccount(String email) {
        return "email:" + email.trim().toLowerCase(Locale.US);
    }

    private static String hash(String password) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static <T> Future<T> now(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        task.run();
        return task;
    }
}
