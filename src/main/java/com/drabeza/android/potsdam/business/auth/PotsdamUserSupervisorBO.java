/*
 * Switches the active account between the supervisor and a subordinate. It records the chosen id
 * as the current user id, points the client database at the matching store and reports the outcome
 * through an optional SwitchCallback. A subordinate whose store has no user id is first
 * registered: start then confirm through PotsdamUserSubordinateAuthenticationBO, with this object
 * acting as the RegisterCallback for both steps. mCurrentAction and mCurrentSubordinate carry the
 * request across those asynchronous callbacks, so a second switch that starts before the first
 * finishes overwrites them.
 */
package com.drabeza.android.potsdam.business.auth;

import android.content.Context;
import android.text.TextUtils;

import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.business.auth.callback.RegisterCallback;
import com.drabeza.android.potsdam.business.auth.callback.SwitchCallback;
import com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase;
import com.drabeza.android.potsdam.utils.http.PotsdamError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PotsdamUserSupervisorBO implements RegisterCallback {
	
	/**
	 * These values are passed to switchDatabase and reported back in the SwitchCallback methods.
	 */
	public static final int SWITCH_TO_SUPERVISOR = 1;
	public static final int SWITCH_TO_SUBORDINATE = 2;
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface SwitchAction {}
	
	private int mCurrentAction;
	private Context mContext;
	private Subordinate mCurrentSubordinate;
	private AuthenticationPreferences mPreferences;
	private PotsdamUserSubordinateAuthenticationBO mAuthenticationBO;
	private SwitchCallback mSwitchCallback;

	public PotsdamUserSupervisorBO(Context context) {
		mContext = context;
		mPreferences = new AuthenticationPreferences(mContext);
		mAuthenticationBO = new PotsdamUserSubordinateAuthenticationBO(mContext);
	}
	
	public void registerSwitchCallback(SwitchCallback callback) {
		mSwitchCallback = callback;
	}
	
	public void switchToSupervisor() {
		mCurrentAction = SWITCH_TO_SUPERVISOR;
		// loadUser always reads the primary keys, so this finds the supervisor even while a
		// subordinate is current.
		User supervisor = mPreferences.loadUser();
		
		mPreferences.updateCurrentUserId(supervisor.userId());
		PotsdamClientDatabase clientDatabase = PotsdamClientDatabase.getInstance();
		clientDatabase.switchDatabase(SWITCH_TO_SUPERVISOR, null);
		
		if(mSwitchCallback != null) {
			// After the current id is updated to the supervisor id, user() matches the primary id
			// and returns the supervisor.
			mSwitchCallback.onSwitchSuccess(SWITCH_TO_SUPERVISOR, mPreferences.user());
		}
	}
	
	public void switchToSubordinate(Subordinate subordinate) {
		mCurrentAction = SWITCH_TO_SUBORDINATE;
		SubordinateAuthenticationPreferences subordinateAuthenticationPreferences = new SubordinateAuthenticationPreferences(
				mContext, subordinate.subordinateGraphId());

		// A null or empty stored user id means the subordinate has not been registered; the result
		// of registration arrives later in onRegisterSuccess or onRegisterFailed.
		if(TextUtils.isEmpty(subordinateAuthenticationPreferences.user().userId())) {
			mCurrentSubordinate = subordinate;
			mAuthenticationBO.startRegistration(mCurrentSubordinate, this);
		} else {
			// Setting the current id to the graph id makes mPreferences.user() on the next lines
			// resolve through the subordinate store for that id.
			mPreferences.updateCurrentUserId(subordinate.subordinateGraphId());
			PotsdamClientDatabase clientDatabase = PotsdamClientDatabase.getInstance();
			clientDatabase.switchDatabase(SWITCH_TO_SUBORDINATE, subordinateAuthenticationPreferences.user().userId());

			if(mSwitchCallback != null) {
				mSwitchCallback.onSwitchSuccess(SWITCH_TO_SUBORDINATE, mPreferences.user());
			}
		}
	}
	
	public User getCurrentUser() {
		return mPreferences.user();
	}

	public User getSupervisor() {
		return mPreferences.loadUser();
	}

	public User getSubordinate(String subordinateGraphId) {
		SubordinateAuthenticationPreferences preferences = new SubordinateAuthenticationPreferences(mContext, subordinateGraphId);
		return preferences.user();
	}

	@Override
	public void onStartRegisterSuccess(User user) {
		// Chains start into confirm for the same subordinate, so the caller issues a single switch
		// request.
		mAuthenticationBO.confirmRegistration(mCurrentSubordinate, this);
	}

	@Override
	public void onStartRegisterFailed(PotsdamError error) {
		// Like the direct switch paths, these callbacks report only when a SwitchCallback has
		// been registered.
		if(mSwitchCallback != null) {
			mSwitchCallback.onSwitchFailed(mCurrentAction);
		}
	}

	@Override
	public void onRegisterSuccess(User user) {
		if(mSwitchCallback != null) {
			mSwitchCallback.onSwitchSuccess(mCurrentAction, user);
		}
	}

	@Override
	public void onRegisterFailed(PotsdamError error) {
		if(mSwitchCallback != null) {
			mSwitchCallback.onSwitchFailed(mCurrentAction);
		}
	}
}
