package com.drabeza.android.potsdam.business.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.android.potsdam.bean.User;

/**
 * <p>
 * Update logged User preferences
 * </p>
 * 
 */
public class SubordinateAuthenticationPreferences extends
		AuthenticationPreferences {

	private static final String PREFS_NAME = "pot_user_subordinate_prefs_";

	private SharedPreferences mSubordinatePreferences;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            application Service or Activity context
	 */
	public SubordinateAuthenticationPreferences(Context context,
			String installIdSubordinate) {
		super(context);
		// Each subordinate install id gets its own preferences file, named from this prefix plus
		// that id.
		mSubordinatePreferences = context.getSharedPreferences(PREFS_NAME
				+ installIdSubordinate, Context.MODE_PRIVATE);
	}

	/**
	 * Method to process user saver
	 * 
	 * @param user
	 *            current user for process
	 */
	@Override
	public void saveUser(User user) {
		updateCurrentUserId(user.userId());

		// Pointing the inherited field at the subordinate file makes the parent's save write
		// there. The swap stays for later calls on this object.
		mPreferences = mSubordinatePreferences;
		
		super.saveUser(user);
	}

	/**
	 * Method to find the user
	 * 
	 * @return user loaded from the subordinate preferences
	 */
	@Override
	public User user() {
		// Same swap, so the inherited loadUser reads from this install's file.
		mPreferences = mSubordinatePreferences;
		
		return loadUser();
	}
}
