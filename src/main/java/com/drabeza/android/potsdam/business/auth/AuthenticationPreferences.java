/*
 * Stores the primary account's identity, broker credentials and profile as strings in a private
 * SharedPreferences file, and also records which account id is currently active. saveUser writes
 * an account and marks it current, and every write uses commit, so it finishes before the method
 * returns. user() returns the stored primary account when the current id matches its user id;
 * otherwise it returns the user from a SubordinateAuthenticationPreferences built for the current
 * id. loadUser always rebuilds the primary account, and any key that was never written reads as an
 * empty string.
 */
package com.drabeza.android.potsdam.business.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.android.potsdam.bean.Credentials;
import com.drabeza.android.potsdam.bean.Profile;
import com.drabeza.android.potsdam.bean.User;

public class AuthenticationPreferences {
	
	protected static final String PREF_USER_ID = "PREF_USER_ID";
	protected static final String PREF_E164 = "PREF_E164";
	protected static final String PREF_BROKER_HOST = "PREF_BROKER_HOST";
	protected static final String PREF_BROKER_PORT = "PREF_BROKER_PORT";
	protected static final String PREF_CRT = "PREF_CRT";
	protected static final String PREF_AUTH_TOKEN = "PREF_AUTH_TOKEN";
	protected static final String PREF_INSTALL_ID = "PREF_INSTALL_ID";
	protected static final String PREF_PROFILE_NAME = "PREF_PROFILE_NAME";
	protected static final String PREF_PROFILE_PHOTO_URL = "PREF_PROFILE_PHOTO_URL";
	protected static final String PREF_PRIVATE_KEY = "PREF_PRIVATE_KEY";
	
	/**
	 * Selects which account user() resolves to; it is written by saveUser and by
	 * updateCurrentUserId.
	 */
	protected static final String PREF_CURRENT_USER_ID = "PREF_CURRENT_USER_ID";
	
	private static final String PREFS_NAME = "pot_user_prefs";
	protected SharedPreferences mPreferences;
	protected Context mContext;
	
	/**
	 * Leaves mPreferences and mContext null, and every method here dereferences mPreferences, so
	 * whoever uses this constructor must assign the fields first.
	 */
	public AuthenticationPreferences() {}
	
	public AuthenticationPreferences(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	protected void updateCurrentUserId(String userId) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PREF_CURRENT_USER_ID, userId);
		editor.commit();
	}
	
	public void saveUser(User user) {
		SharedPreferences.Editor editor = mPreferences.edit();
		
		// Saving an account also makes it the current one, so a following user() call returns this
		// account from the primary keys.
		editor.putString(PREF_USER_ID, user.userId());
		editor.putString(PREF_CURRENT_USER_ID, user.userId());
		
		editor.putString(PREF_E164, user.e164());
		editor.putString(PREF_INSTALL_ID, user.installId());
		
		// A null credentials or profile skips those keys, so values from an earlier save stay in
		// place rather than being cleared.
		if(user.credentials() != null) {
			editor.putString(PREF_BROKER_HOST, user.credentials().brokerHostname());
			editor.putString(PREF_BROKER_PORT, user.credentials().brokerPort());
			editor.putString(PREF_CRT, user.credentials().certificate());
			editor.putString(PREF_PRIVATE_KEY, user.credentials().privateKey());
			editor.putString(PREF_AUTH_TOKEN, user.credentials().authToken());
		}

		if(user.profile() != null) {
			editor.putString(PREF_PROFILE_NAME, user.profile().name());
			editor.putString(PREF_PROFILE_PHOTO_URL, user.profile().pictureUrl());
		}
		
		editor.commit();
	}

	public User user() {
		// With nothing stored, both lookups return "" and "" matches "", so user() falls through
		// to loadUser and returns an account whose fields are all empty.
		String currentUserId =mPreferences.getString(PREF_CURRENT_USER_ID, "");
		
		if(currentUserId.equalsIgnoreCase(mPreferences.getString(PREF_USER_ID, ""))) {
			return loadUser();
		}
		
		// A current id that differs from the primary user id, for example after switching to a
		// subordinate, is looked up in the store built for that id.
		return new SubordinateAuthenticationPreferences(mContext, currentUserId).user();
	}
	
	/**
	 * Always attaches a new Credentials and Profile, even when saveUser never wrote those keys, so
	 * callers get empty strings rather than null objects.
	 */
	public User loadUser() {
		Credentials credentials = new Credentials();
		credentials.setAuthToken(mPreferences.getString(PREF_AUTH_TOKEN, ""));
		credentials.setBrokerHostName(mPreferences.getString(PREF_BROKER_HOST, ""));
		credentials.setBrokerPort(mPreferences.getString(PREF_BROKER_PORT, ""));
		credentials.setCertificate(mPreferences.getString(PREF_CRT, ""));
		credentials.setPrivateKey(mPreferences.getString(PREF_PRIVATE_KEY, ""));
		
		User user = new User();
		user.setUserId(mPreferences.getString(PREF_USER_ID, ""));
		user.setInstallId(mPreferences.getString(PREF_INSTALL_ID, ""));
		user.setCredentials(credentials);
		
		Profile profile = new Profile();
		profile.setName(mPreferences.getString(PREF_PROFILE_NAME, ""));
		profile.setPictureUrl(mPreferences.getString(PREF_PROFILE_PHOTO_URL, ""));
		
		user.setProfile(profile);
		return user;
	}
	
	public void clearUserData() {
		// Removes every key, including the current-user id, so isPreferencesSet then returns false
		// and user() returns an empty primary account.
		mPreferences.edit().clear().commit();
	}
	
	public boolean isPreferencesSet() {
		// Tests only for the presence of the user id key, not for credentials or profile.
		boolean isSet = mPreferences.contains(PREF_USER_ID);
		return isSet;
	}
	
}
