package com.drabeza.playkids.account.business.bo;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.model.auth.SignInWithTokenResultStatus;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.LocalInformation;
import com.drabeza.playkids.account.data.model.SignInWithTokenSuccessStatus;

import org.json.JSONException;

/**
 * Interface of Authentication business logic and data flow class. Methods used
 * to get, save and remove local user information
 */
public interface AuthenticationBO {

	/**
	 * Save the LocalInformation into the SharedPreference storage
	 * 
	 * @param userInfo
	 *            LocalInformation to be stored locally
	 * @param context
	 *            The application Context
	 * @throws JSONException 
	 */
	void saveLocalUserInformation(LocalInformation userInfo,
			Context context) throws JSONException;

	/**
	 * Get the stored LocalInformation from the SharedPreference, parsing it to 
	 * a LocalInformation object 
	 * 
	 * @param context
	 *            Activity context
	 * @return The stored LocalInformation. null if doesn't exists 
	 * @throws JSONException 
	 */
	LocalInformation getLocalUserInformation(Context context) throws JSONException;

	/**
	 * Remove the authentication token saved into the SharedPreference storage
	 * 
	 * @param context
	 *            Activity context
	 */
	void removeLocalAuthenticationToken(Context context);

	/**
	 * Retrieve the user information through the auth token provider
	 * 			   
	 * @param context
	 *            Activity context 
	 *            
	 * @param callback 
	 *            callback that will be executed when task finishes
	 *                   
	 */ 
	void getUserInformation(Context context, ResultCallback<LocalInformation, Void> callback);

	/**
	 * Remove the authentication token through the remove auth token provider
	 *
	 * @param context Activity context
	 */
	void removeAuthenticationToken(Context context);

	/**
	 * Sign in automatically with an available authentication token
	 *
	 * @param showFeedbackScreen Should the library show the feedback screen?
	 * @param resultCallback      Returns the result of the signIn operation
	 */
	void signInWithTokenAutomatically(boolean showFeedbackScreen, ResultCallback<SignInWithTokenSuccessStatus,
			SignInWithTokenResultStatus> resultCallback);

}
