package com.drabeza.playkids.account.business.bo;

import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.UnregisteredSubscription;
import com.drabeza.kiwi.sdk.api.model.account.FetchAccountResponse;
import com.drabeza.kiwi.sdk.api.model.account.UpdateAccountContextResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.CheckCredentialExistsStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignInWithTokenResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.email.ForgotPasswordResultStatus;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.UserAccount;

import java.util.Set;

/**
 * Interface for KiwiSDK access from the business logic and data flow
 */
public interface KiwiBO {

    /**
     * Perform a sign in action on KIWI service
     *
     * @param username service username
     * @param password service password
     * @param callback callback which will be called with the result of the sign in
     */
    void signIn(String username, String password, final ResultCallback<Void, SignInResultStatus> callback);

    /**
     * Performs a sign in action on the KIWI service
     *
     * @param accessToken OAuth's accessToken provided by the user service provider
     * @param callback    callback which will be called with the result of the sign in
     */
    void signInWithFacebook(String accessToken, final ResultCallback<Void, SignInResultStatus> callback);

    /**
     * Perform a sign up action on KIWI service
     *
     * @param username service username
     * @param password service password
     * @param callback callback which will be called with the result of the sign up
     */
    void signUp(String username, String password, final ResultCallback<Void, SignUpResultStatus> callback);

    /**
     * Performs a sign up action on the KIWI service
     *
     * @param accessToken OAuth's accessToken provided by the user service provider
     * @param callback    callback which will be called with the result of the sign up
     */
    void signUpWithFacebook(String accessToken, final ResultCallback<Void, SignUpResultStatus> callback);

    /**
     * Refresh the authentication token on KIWI
     *
     * @param callback    callback which will notify the refreshed token
     */
    void refreshAuthToken(ResultCallback<String, Void> callback);

    /**
     * Checks if email address is already used
     *
     * @param callback  Return if the email exists or not in case of success, or error otherwise
     */
    void checkEmailsExists(String email, ResultCallback<Void, CheckCredentialExistsStatus> callback);

    /**
     * Perform asynchronous logout
     *
     * @param callback which will be executed when the the asynchronous logout is executed
     */
    void logout(ResultCallback<Void, Void> callback);

    /**
     * Perform a sign in to Kiwi service with given auth token
     *
     * @param authToken Auth token generated to the user after sign in
     * @param callback  Callback which will be executed when sdk returns
     */
    void signInWithAuthToken(String authToken, final ResultCallback<Void, SignInWithTokenResultStatus> callback);

    /**
     * Get the current authentication token from the KIWI service.
     *
     * @param resultCallback with the current local authentication token
     */
    void getAuthenticationToken(ResultCallback<String, Void> resultCallback);

    /**
     * Fetch the user Account from the server
     *
     * @param callback Callback to be executed once the request to the server
     *                 is complete
     */
    public void fetchAccount(final ResultCallback<UserAccount, FetchAccountResponse> callback);

    /**
     * Fetch the local user Account
     *
     * @param callback return the local saved UserAccount
     */
    void fetchLocalAccount(final ResultCallback<UserAccount, FetchAccountResponse> callback);

    /**
     * Fetch server subscriptions
     *
     * @param subscriptionResultCallback Callback to be executed once the request to the server is complete
     */
    void fetchSubscriptions(ResultCallback<Set<Subscription>, Void> subscriptionResultCallback);

    /**
     * Get the local subscriptions
     *
     * @return a set of subscriptions
     */
    Set<Subscription> getLocalSubscriptions();

    /**
     * Get the local subscriptions that are not registered to the Kiwi service.
     *
     * @return a set of unregisteredSubscriptions
     */
    Set<UnregisteredSubscription> getUnregisteredLocalSubscriptions();

    /**
     * Calls the kiwi recover password method using the email to send the recovery email
     *
     * @param email  Email to send the email
     * @param callback Return if something happened with the recovery in the email.
     */
    void recoverPassword(String email, final ResultCallback<Void, ForgotPasswordResultStatus> callback);

    /**
     * USE THIS METHOD WITH CARE.
     *
     * Update the local account and send it to the KIWI service
     *
     * @param userAccount UserAccount to be updated.
     */
    void updateAccount(UserAccount userAccount, final ResultCallback<Void, UpdateAccountContextResultStatus> callback);

}
