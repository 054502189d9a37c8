package com.drabeza.playkids.account.business.bo;

import android.app.Activity;

/**
 * Interface of business logic to data flow class. Methods to control account
 * flow
 */
public interface AccountFlowBO {

	/**
	 * Open the Kiwi SDK sign in screen
	 * 
	 * @param flow
	 *            Flow identifier passed to the screen as an extra
	 * @param activity
	 *            Activity context
	 */
	void openKiwiSignIn(String flow, Activity activity);

	/**
	 * Open the Kiwi SDK sign up screen
	 * 
	 * @param flow
	 *            Flow identifier passed to the screen as an extra
	 * @param activity
	 *            Activity context
	 */
	void openKiwiSignUp(String flow, Activity activity);

	/**
	 * Open the Facebook login screen
	 *
	 * @param flow     Flow identifier passed to the screen as an extra
	 * @param activity Activity context
	 */
	void openFacebookLogin(String flow, Activity activity);

	/**
	 * Open the parental gate screen
	 * @param context         Activity context
	 * @param requestCode     Request code used to deliver the result to the calling activity.
	 */
	void openParentalGate(Activity context, int requestCode);

	/**
	 * Open the Privacy Policy and Terms screen
	 *
	 * @param flow     Flow identifier passed to the screen as an extra
	 * @param activity Activity context
	 */
	void openPrivacyPolicyAndTerms(String flow, Activity activity);

}
