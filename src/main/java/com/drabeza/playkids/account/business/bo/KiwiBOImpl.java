/*
 * Wraps the Kiwi SDK, fetched from KiwiManager on every call, in ResultCallback-based account
 * operations: email and Facebook sign-in and sign-up, account context fetch and update,
 * subscription lookups, password recovery, and token retrieval, refresh and logout. Most methods
 * start a new Thread that blocks on the SDK's Future and then reports through the callback on that
 * background thread. fetchLocalAccount, fetchSubscriptions and the subscription getters instead
 * run on the caller's thread. After a successful sign-in, getAuthenticationToken is chained to
 * store the token with a timestamp through AuthenticationBOImpl; email sign-in also chains
 * fetchAccount into updateAccount to record the email. A missing SDK usually yields onError(null),
 * but updateAccount, fetchLocalAccount and fetchSubscriptions then return without calling back.
 */
package com.drabeza.playkids.account.business.bo;

import android.text.TextUtils;
import android.util.Log;

import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.model.FetchSubscriptionsListener;
import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.UnregisteredSubscription;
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
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.business.manager.KiwiManager;
import com.drabeza.playkids.account.data.model.LocalInformation;
import com.drabeza.playkids.account.data.model.UserAccount;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;

/**
 * Holds no state besides TAG, so instances can be shared or created freely. Every asynchronous
 * call makes its own thread and captures only its arguments and callback.
 */
public class KiwiBOImpl implements KiwiBO {
    /**
     * The tag is built from the interface name, not KiwiBOImpl, so lines logged through TAG appear
     * under KiwiBO. Several error paths below log under KiwiBOImpl directly, so searches must
     * cover both tags.
     */
    private final String TAG = KiwiBO.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public void signIn(final String email, final String password, final ResultCallback<Void, SignInResultStatus> resultCallback) {
        // Runs on a new thread because futureResponse.get() below blocks until the SDK answers.
        // The callback is therefore invoked off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    // Only the Future is obtained here; the request result is read by get() inside
                    // the try so that interruption or failure ends in onError(null).
                    Future<SignInResponse> futureResponse = kiwiSDK.auth().signInWithEmailAndPasswordSkipValidation(email, password);
                    if (futureResponse != null) {
                        try {
                            SignInResultStatus signInResultStatus = futureResponse.get().getSignInResultStatus();
                            // Two statuses count as success. For example,
                            // SUCCESS_CREDENTIAL_NOT_VALIDATED takes the same path as SUCCESS and
                            // ends in onSuccess(null); any other status is handed to onError
                            // unchanged.
                            if (signInResultStatus == SignInResultStatus.SUCCESS
                                    || signInResultStatus == SignInResultStatus.SUCCESS_CREDENTIAL_NOT_VALIDATED) {
                                //Fetch user account
                                fetchAccount(new ResultCallback<UserAccount, FetchAccountResponse>() {
                                    @Override
                                    public void onSuccess(UserAccount response) {
                                        // Calls the ResultCallback default first, then writes the
                                        // sign-in email onto the fetched account and pushes it
                                        // back. The bare ResultCallback passed to updateAccount
                                        // means the update's outcome is neither reported nor
                                        // logged here.
                                        super.onSuccess(response);
                                        if (response != null) {
                                            response.setEmail(email);
                                            updateAccount(response, new ResultCallback<Void, UpdateAccountContextResultStatus>());
                                        }
                                    }
                                });
                                // Token retrieval starts on its own thread in parallel with the
                                // account fetch above; neither is awaited, so their relative order
                                // is not fixed.
                                getAuthenticationToken(new ResultCallback<String, Void>() {
                                    @Override
                                    public void onError(Void error) {
                                        super.onError(error);
                                        Log.e(KiwiBO.class.getSimpleName(), "Failed to get kiwi authentication token");
                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        super.onSuccess(response);
                                        // An empty token is skipped silently. A non-empty one is
                                        // saved together with the current time in epoch
                                        // milliseconds as LocalInformation.
                                        if (!TextUtils.isEmpty(response)) {
                                            AuthenticationBO authenticationBO = new AuthenticationBOImpl();
                                            LocalInformation localInformation = new LocalInformation();
                                            localInformation.setDate(System.currentTimeMillis());
                                            localInformation.setAuthToken(response);
                                            try {
                                                authenticationBO.saveLocalUserInformation(localInformation, PlaykidsAccountSDK.getApplicationContext());
                                            } catch (JSONException exception) {
                                                // A failed save is only logged; the sign-in caller
                                                // has already been told of success and is not
                                                // notified.
                                                Log.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : "No error message");
                                            }
                                        }
                                    }
                                });
                                // Reported right after the fetch and token threads are started, so
                                // the caller sees success before the email update or token save
                                // has finished.
                                resultCallback.onSuccess(null);
                            } else {
                                resultCallback.onError(signInResultStatus);
                            }
                        } catch (InterruptedException | ExecutionException exceptionInterruptedException) {
                            // Interruption or a failed Future gives onError(null), so the error
                            // argument can be null even though its type is a status enum; callers
                            // must handle that.
                            resultCallback.onError(null);
                            Log.e(TAG, !TextUtils.isEmpty(exceptionInterruptedException.getMessage()) ? exceptionInterruptedException.getMessage() : "No error message");
                        }
                    } else {
                        resultCallback.onError(null);
                    }
                } else {
                    // No SDK available from KiwiManager, so there is no status to report and null
                    // is passed.
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void signUp(final String email, final String password, final ResultCallback<Void, SignUpResultStatus> resultCallback) {
        // Same threading as signIn. On success this path neither fetches the account nor stores a
        // token.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    Future<SignUpResponse> futureResponse = kiwiSDK.auth().signUpWithEmailAndPassword(email, password);
                    if (futureResponse != null) {
                        try {
                            // Unlike signIn, a null response is checked here and reported as
                            // onError(null) rather than reaching getSignUpResultStatus.
                            SignUpResponse signUpResponse = futureResponse.get();
                            if (signUpResponse != null) {
                                SignUpResultStatus signUpResultStatus = signUpResponse.getSignUpResultStatus();
                                // Only SUCCESS is accepted; every other SignUpResultStatus is
                                // forwarded to onError as is.
                                if (signUpResultStatus == SignUpResultStatus.SUCCESS) {
                                    resultCallback.onSuccess(null);
                                } else {
                                    resultCallback.onError(signUpResultStatus);
                                }
                            } else {
                                resultCallback.onError(null);
                            }
                        } catch (InterruptedException | ExecutionException exceptionInterruptedException) {
                            resultCallback.onError(null);
                            Log.e(TAG, !TextUtils.isEmpty(exceptionInterruptedException.getMessage()) ? exceptionInterruptedException.getMessage() : "No error message");
                        }
                    } else {
                        resultCallback.onError(null);
                    }
                } else {
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    /**
     * Method to sign in user in Kiwi API using Facebook Token
     *
     * @param facebookToken   Token retrieved from Facebook
     * @param resultCallback callback with the result status
     */
    @Override
    public void signInWithFacebook(final String facebookToken, final ResultCallback<Void, SignInResultStatus> resultCallback) {
        // Mirrors signIn but starts from a Facebook token and skips the fetchAccount/updateAccount
        // chain, since no email is known here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    Future<SignInResponse> futureResponse = kiwiSDK.auth().signInWithFacebookToken(facebookToken);
                    if (futureResponse != null) {
                        try {
                            SignInResultStatus signInResultStatus = futureResponse.get().getSignInResultStatus();
                            // Accepts the same two success statuses as email sign-in.
                            if (signInResultStatus == SignInResultStatus.SUCCESS || signInResultStatus == SignInResultStatus.SUCCESS_CREDENTIAL_NOT_VALIDATED) {
                                // On success only the authentication token is persisted, on its
                                // own thread, with the current time; a failed or empty token is
                                // just logged.
                                getAuthenticationToken(new ResultCallback<String, Void>() {
                                    @Override
                                    public void onError(Void error) {
                                        super.onError(error);
                                        Log.e(KiwiBO.class.getSimpleName(), "Failed to get kiwi authentication token");
                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        super.onSuccess(response);
                                        if (!TextUtils.isEmpty(response)) {
                                            AuthenticationBO authenticationBO = new AuthenticationBOImpl();
                                            LocalInformation localInformation = new LocalInformation();
                                            localInformation.setDate(System.currentTimeMillis());
                                            localInformation.setAuthToken(response);
                                            try {
                                                authenticationBO.saveLocalUserInformation(localInformation, PlaykidsAccountSDK.getApplicationContext());
                                            } catch (JSONException exception) {
                                                Log.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : "No error message");
                                            }
                                        }
                                    }
                                });
                                // As in signIn, success is reported without waiting for the token
                                // save.
                                resultCallback.onSuccess(null);
                            } else {
                                resultCallback.onError(signInResultStatus);
                            }
                        } catch (InterruptedException | ExecutionException exceptionInterruptedException) {
                            resultCallback.onError(null);
                            Log.e(TAG, !TextUtils.isEmpty(exceptionInterruptedException.getMessage()) ? exceptionInterruptedException.getMessage() : "No error message");
                        }
                    } else {
                        resultCallback.onError(null);
                    }
                } else {
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    @Override
    public void signUpWithFacebook(final String facebookToken, final ResultCallback<Void, SignUpResultStatus> resultCallback) {
        // Same shape as signUp, with a Facebook token as the credential.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    Future<SignUpResponse> futureResponse = kiwiSDK.auth().signUpWithFacebookToken(facebookToken);
                    if (futureResponse != null) {
                        try {
                            // get() is called twice; once the Future has completed, the second
                            // call returns the same stored result rather than repeating the
                            // request.
                            if (futureResponse.get() != null) {
                                SignUpResultStatus signInResultStatus = futureResponse.get().getSignUpResultStatus();
                                // Only SUCCESS is passed to onSuccess; other sign-up statuses go
                                // to onError unchanged.
                                if (signInResultStatus == SignUpResultStatus.SUCCESS) {
                                    resultCallback.onSuccess(null);
                                } else {
                                    resultCallback.onError(signInResultStatus);
                                }
                            } else {
                                resultCallback.onError(null);
                            }
                        } catch (InterruptedException | ExecutionException exceptionInterruptedException) {
                            Log.e(TAG, !TextUtils.isEmpty(exceptionInterruptedException.getMessage()) ? exceptionInterruptedException.getMessage() : "No error message");
                            resultCallback.onError(null);
                        }
                    } else {
                        resultCallback.onError(null);
                    }
                } else {
                    resultCallback.onError(null);
                }
            }

        }).start();
    }

    @Override
    public void updateAccount(final UserAccount accountUser, final ResultCallback<Void, UpdateAccountContextResultStatus> resultCallback) {
        // Runs on its own thread because it waits on the update Future.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If there is no SDK, the callback is never called. The outer try also covers
                // parseToMap() and the request, so a JSONException from either ends in onError(null).
                Future<UpdateAccountContextResponse> futureResponse = null;
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                try {
                    if (kiwiSDK != null) {
                        // The account is sent as the map from parseToMap(); futureResponse stays
                        // null until this line succeeds.
                        futureResponse = kiwiSDK.account().updateAccountContext(accountUser.parseToMap());
                        try {
                            UpdateAccountContextResultStatus resultStatus = futureResponse.get().getUpdateAccountContextResultStatus();
                            // Any status other than SUCCESS is forwarded to onError; only
                            // interruption, Future failure or JSON failure give null.
                            if (UpdateAccountContextResultStatus.SUCCESS == resultStatus) {
                                resultCallback.onSuccess(null);
                            } else {
                                resultCallback.onError(resultStatus);
                            }
                        } catch (InterruptedException | ExecutionException exceptionInterruptedException) {
                            Log.e(TAG, !TextUtils.isEmpty(exceptionInterruptedException.getMessage()) ? exceptionInterruptedException.getMessage() : "No error message");
                            resultCallback.onError(null);
                        }
                    }
                } catch (JSONException exception) {
                    Log.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : "No error message");
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    @Override
    public void fetchAccount(final ResultCallback<UserAccount, FetchAccountResponse> resultCallback) {
        // The thread blocks on the Future returned by fetchAccountContext, while the result itself
        // arrives through the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    try {
                        // Listener results reach resultCallback directly. An interrupted or failed
                        // wait also sends onError(null) from this thread.
                        kiwiSDK.account().fetchAccountContext(new FetchAccountContextListener() {
                            @Override
                            public void onSuccess(Map<String, Map<String, String>> accountContext) {
                                // Locally stored subscriptions are read first through a blocking
                                // call; if that yields null, the account keeps whatever
                                // subscriptions UserAccount's constructor set.
                                Set<Subscription> subscriptions = retrieveLocalAccountSubscriptions();
                                try {
                                    // Building the account from the nested context map can throw
                                    // JSONException, which is reported as onError(null) instead of
                                    // the fetch response.
                                    UserAccount userAccount = new UserAccount(accountContext);
                                    if (subscriptions != null) userAccount.setSubscriptions(subscriptions);
                                    resultCallback.onSuccess(userAccount);
                                } catch (JSONException exception) {
                                    Log.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : "No error message");
                                    resultCallback.onError(null);
                                }
                            }

                            @Override
                            public void onError(FetchAccountResponse error) {
                                Log.e(KiwiBOImpl.class.getSimpleName(), error.toString());
                                // When the network is unavailable, the locally stored context is
                                // used through fetchLocalAccount, synchronously on the listener's
                                // thread. Every other failure status passes the
                                // FetchAccountResponse to the caller.
                                if (FetchAccountStatus.ERROR_NETWORK_UNAVAILABLE == error.getFetchAccountStatus()) {
                                    fetchLocalAccount(resultCallback);
                                } else {
                                    resultCallback.onError(error);
                                }
                            }
                        }).get();
                    } catch (InterruptedException | ExecutionException exceptionInterruptedException) {
                        Log.e(TAG, !TextUtils.isEmpty(exceptionInterruptedException.getMessage()) ? exceptionInterruptedException.getMessage() : "No error message");
                        resultCallback.onError(null);
                    }
                } else {
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    @Override
    public void fetchLocalAccount(final ResultCallback<UserAccount, FetchAccountResponse> resultCallback) {
        // Runs on the caller's thread and blocks on two Futures, so it should not be called where
        // blocking is not allowed. With no SDK, no callback is made.
        KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
        if (kiwiSDK != null) {
            try {
                Future<Map<String, Map<String, String>>> futureResponse = kiwiSDK.account().retrieveLocalAccountContext();
                Map<String, Map<String, String>> accountContext = futureResponse.get();
                // A null stored context means nothing is saved locally and is reported as
                // onError(null); the error is never a FetchAccountResponse on this path.
                if (accountContext != null) {
                    Set<Subscription> subscriptions = retrieveLocalAccountSubscriptions();
                    try {
                        UserAccount userAccount = new UserAccount(accountContext);
                        // Subscriptions are attached only when the local lookup returned a set,
                        // matching fetchAccount's handling.
                        if (subscriptions != null) userAccount.setSubscriptions(subscriptions);
                        resultCallback.onSuccess(userAccount);
                    } catch (JSONException exception) {
                        Log.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : "No error message");
                        resultCallback.onError(null);
                    }
                } else {
                    resultCallback.onError(null);
                }
            } catch (InterruptedException | ExecutionException exceptionInterruptedException) {
                Log.e(TAG, !TextUtils.isEmpty(exceptionInterruptedException.getMessage()) ? exceptionInterruptedException.getMessage() : "No error message");
                resultCallback.onError(null);
            }
        }
    }

    @Override
    public Set<UnregisteredSubscription> getUnregisteredLocalSubscriptions() {
        // Returns null rather than an empty set when no SDK is available, so callers must tell the
        // two apart.
        KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
        if (kiwiSDK != null) {
            return kiwiSDK.subscription().getUnregisteredSubscriptions();
        } else {
            return null;
        }
    }

    /**
     * method use to get the subscriptions from the kiwi sdk subscription module
     *
     * @return subscriptions
     */
    @Override
    public Set<Subscription> getLocalSubscriptions() {
        // Synchronous pass-through to the SDK subscription module; null signals a missing SDK, not
        // an empty subscription list.
        KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
        if (kiwiSDK != null) {
            return kiwiSDK.subscription().getLocalSubscriptions();
        } else {
            return null;
        }
    }

    /**
     * Fetches all subscription of the user from server
     *
     * @param resultCallback receives the set of subscriptions of the user
     */

    @Override
    public void fetchSubscriptions(final ResultCallback<Set<Subscription>, Void> resultCallback) {
        // No thread is started here; the SDK listener drives the callback. With no SDK, the
        // callback is never invoked.
        KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
        if (kiwiSDK != null) {
            kiwiSDK.subscription().fetchSubscriptions(new FetchSubscriptionsListener() {

                @Override
                public void onSuccess(Set<Subscription> subscriptions) {
                    resultCallback.onSuccess(subscriptions);
                }

                @Override
                public void onError() {
                    // The SDK listener gives no error detail, so onError always receives null.
                    resultCallback.onError(null);
                }
            });
        }
    }

    /**
     * Public helper used by fetchAccount and fetchLocalAccount; it blocks the calling thread and
     * returns null when the SDK is missing or the Future fails, and both callers skip
     * setSubscriptions in that case.
     */
    public Set<Subscription> retrieveLocalAccountSubscriptions() {
        KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
        if (kiwiSDK != null) {
            try {
                return kiwiSDK.account().retrieveLocalAccountSubscriptions().get();
            } catch (InterruptedException | ExecutionException exceptionInterruptedException) {
                Log.e(TAG, !TextUtils.isEmpty(exceptionInterruptedException.getMessage()) ? exceptionInterruptedException.getMessage() : "No error message");
            }
        }
        return null;
    }

    /**
     * method used to reset user password
     *
     * @param email email address associated with the password
     * @param resultCallback result callback
     */
    @Override
    public void recoverPassword(final String email, final ResultCallback<Void, ForgotPasswordResultStatus> resultCallback) {
        // Runs on a new thread because forgotPassword's Future is awaited.
        new Thread(new Runnable() {
            @Override
            public void run() {

                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    try {
                        Future<ForgotPasswordResponse> futureResponse =  kiwiSDK.authEmailPassword().forgotPassword(email);
                        ForgotPasswordResultStatus forgotPasswordResultStatus = futureResponse.get().getForgotPasswordResultStatus();
                        // Only SUCCESS counts. Any other status is logged by name and forwarded,
                        // while interruption or Future failure gives null.
                        if (ForgotPasswordResultStatus.SUCCESS == forgotPasswordResultStatus) {
                            resultCallback.onSuccess(null);
                        } else {
                            Log.e(KiwiBOImpl.class.getSimpleName(), forgotPasswordResultStatus.name());
                            resultCallback.onError(forgotPasswordResultStatus);
                        }
                    } catch (InterruptedException | ExecutionException execeptionInterruptedException) {
                        Log.e(TAG, !TextUtils.isEmpty(execeptionInterruptedException.getMessage()) ? execeptionInterruptedException.getMessage() : "No error message");
                        resultCallback.onError(null);
                    }
                } else {
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    @Override
    public void checkEmailsExists(final String email, final ResultCallback<Void, CheckCredentialExistsStatus> resultCallback) {
        // Runs on a new thread to wait on the existence check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    try {
                        Future<CheckCredentialExistsStatus> futureResponse = kiwiSDK.auth().checkEmailExists(email);
                        CheckCredentialExistsStatus status = futureResponse.get();
                        // Success here means the SDK answered CREDENTIAL_EXISTS, so onSuccess
                        // means the email is already registered. Every other status reaches
                        // onError with that status; a failed Future gives null.
                        if (CheckCredentialExistsStatus.CREDENTIAL_EXISTS == status) {
                            resultCallback.onSuccess(null);
                        } else {
                            Log.e(KiwiBOImpl.class.getSimpleName(), status.name());
                            resultCallback.onError(status);
                        }
                    } catch (InterruptedException | ExecutionException execeptionInterruptedException) {
                        Log.e(TAG, !TextUtils.isEmpty(execeptionInterruptedException.getMessage()) ? execeptionInterruptedException.getMessage() : "No error message");
                        resultCallback.onError(null);
                    }
                } else {
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    @Override
    public void getAuthenticationToken(final ResultCallback<String, Void> resultCallback) {
        // Used by the sign-in paths and refreshAuthToken to read the current token from the SDK on
        // a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    try {
                        Future<String> futureToken = kiwiSDK.auth().retrieveAuthenticationToken();
                        String token = futureToken.get();
                        // A null or empty token is treated as failure, so onSuccess always
                        // receives a non-empty string. The error type is Void, so onError always
                        // gets null.
                        if (!TextUtils.isEmpty(token)) {
                            resultCallback.onSuccess(token);
                        } else {
                            Log.e(KiwiBOImpl.class.getSimpleName(), "No authentication token");
                            resultCallback.onError(null);
                        }
                    } catch (InterruptedException | ExecutionException execeptionInterruptedException) {
                        Log.e(TAG, !TextUtils.isEmpty(execeptionInterruptedException.getMessage()) ? execeptionInterruptedException.getMessage() : "No error message");
                        resultCallback.onError(null);
                    }
                } else {
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    @Override
    public void signInWithAuthToken(final String authenticationToken, final ResultCallback<Void, SignInWithTokenResultStatus> resultCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    // No Future is awaited; the SDK reports through SignInWithTokenCallback, and
                    // this thread ends once the request is issued.
                    kiwiSDK.auth().signInWithAuthToken(authenticationToken, new SignInWithTokenCallback() {
                        @Override
                        public void onError(SignInWithTokenResultStatus status) {
                            Log.e(KiwiBOImpl.class.getSimpleName(), status.name());
                            resultCallback.onError(status);
                        }

                        @Override
                        public void onSuccess(SignInWithTokenResponse response) {
                            // The SDK's onSuccess can still carry a non-SUCCESS status; that case
                            // goes to the else branch, which ends the SDK session and forwards the
                            // status.
                            if (SignInWithTokenResultStatus.SUCCESS == response.getStatus()) {
                                AuthenticationBO authenticationBO = new AuthenticationBOImpl();
                                LocalInformation localInformation = new LocalInformation();
                                localInformation.setDate(System.currentTimeMillis());
                                localInformation.setAuthToken(authenticationToken);
                                // The token passed in is stored, not one read back from the SDK.
                                // Success is reported only after the save. If the save throws JSONException,
                                // the SDK session is ended with logout(null) before onError(null).
                                // logout accepts a null callback.
                                try {
                                    authenticationBO.saveLocalUserInformation(localInformation, PlaykidsAccountSDK.getApplicationContext());
                                    resultCallback.onSuccess(null);
                                } catch (JSONException exception) {
                                    logout(null);
                                    resultCallback.onError(null);
                                    Log.e(TAG, !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : "No error message");
                                }
                            } else {
                                // logout(null) runs on its own thread and its result is discarded,
                                // so onError may be delivered before the SDK session has ended.
                                logout(null);
                                resultCallback.onError(response.getStatus());
                                Log.e(TAG, "Error trying to signin with authtoken: " + response.getStatus().name());
                            }
                        }
                    });
                } else {
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    @Override
    public void refreshAuthToken(final ResultCallback<String, Void> resultCallback) {
        // Refreshes the SDK session and then persists the resulting token; the caller's callback
        // fires only from the nested token callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    try {
                        Future<RefreshTokenResultStatus> futureResponse = kiwiSDK.auth().refreshToken();
                        RefreshTokenResultStatus refreshTokenResultStatus = futureResponse.get();
                        // Any refresh status other than SUCCESS is collapsed into onError(null);
                        // the status itself is not passed on.
                        if (RefreshTokenResultStatus.SUCCESS == refreshTokenResultStatus) {
                            // Reads the new token through getAuthenticationToken, which runs on
                            // yet another thread and guarantees a non-empty string on success.
                            getAuthenticationToken(new ResultCallback<String, Void>() {
                                @Override
                                public void onSuccess(String response) {
                                    super.onSuccess(response);
                                    LocalInformation localInformation = new LocalInformation();
                                    localInformation.setAuthToken(response);
                                    localInformation.setDate(System.currentTimeMillis());
                                    AuthenticationBO authenticationBO = new AuthenticationBOImpl();
                                    try {
                                        // The outer onSuccess receives the token only after the
                                        // save succeeds, so success means the refreshed token is
                                        // stored locally with the current time.
                                        authenticationBO.saveLocalUserInformation(localInformation, PlaykidsAccountSDK.getApplicationContext());
                                        resultCallback.onSuccess(response);
                                    } catch (JSONException exception) {
                                        // This failure is logged under the PlaykidsAccountSDK tag
                                        // rather than TAG.
                                        Log.e(PlaykidsAccountSDK.class.getSimpleName(), !TextUtils.isEmpty(exception.getMessage()) ? exception.getMessage() : "No error message");
                                        resultCallback.onError(null);
                                    }
                                }

                                @Override
                                public void onError(Void error) {
                                    super.onError(error);
                                    // A missing token after a successful refresh is reported to
                                    // the caller as onError(null).
                                    resultCallback.onError(null);
                                }
                            });
                        } else {
                            resultCallback.onError(null);
                        }
                    } catch (InterruptedException | ExecutionException execeptionInterruptedException) {
                        Log.e(TAG, !TextUtils.isEmpty(execeptionInterruptedException.getMessage()) ? execeptionInterruptedException.getMessage() : "No error message");
                        resultCallback.onError(null);
                    }
                } else {
                    resultCallback.onError(null);
                }
            }
        }).start();
    }

    @Override
    public void logout(final ResultCallback<Void, Void> resultCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiwiSDK kiwiSDK = KiwiManager.getKiwiSDK();
                if (kiwiSDK != null) {
                    try {
                        Future<LogoutResultStatus> futureLogoutResponse = kiwiSDK.auth().logout();
                        LogoutResultStatus resultLogout = futureLogoutResponse.get();
                        // The logout request is sent even with no callback; the status is read
                        // only to decide between onSuccess and onError.
                        if (resultCallback != null) {
                            if (LogoutResultStatus.SUCCESS == resultLogout) {
                                resultCallback.onSuccess(null);
                            } else {
                                resultCallback.onError(null);
                            }
                        }
                    } catch (InterruptedException | ExecutionException executionInterruptedException) {
                        Log.e(TAG, !TextUtils.isEmpty(executionInterruptedException.getMessage()) ? executionInterruptedException.getMessage() : "No error message");
                        if (resultCallback != null) {
                            resultCallback.onError(null);
                        }
                    }
                } else if (resultCallback != null) {
                    resultCallback.onError(null);
                }
            }
        }).start();
    }
}
