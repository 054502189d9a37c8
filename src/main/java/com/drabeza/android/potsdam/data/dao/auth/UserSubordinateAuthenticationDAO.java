/*
 * Passes the two steps of subordinate user registration, start and confirm, straight to the
 * injected PotsdamApi. It adds no state or checks of its own, and the result reaches the User
 * callback the caller supplies.
 */
package com.drabeza.android.potsdam.data.dao.auth;

import com.drabeza.android.potsdam.api.PotsdamApi;
import com.drabeza.android.potsdam.api.PotsdamApiCallback;
import com.drabeza.android.potsdam.api.bean.register.ConfirmSubordinateRegisterBody;
import com.drabeza.android.potsdam.api.bean.register.StartUserSubordinateRegister;
import com.drabeza.android.potsdam.bean.User;

public class UserSubordinateAuthenticationDAO {
	
	private final PotsdamApi mApiService;
	
	public UserSubordinateAuthenticationDAO(PotsdamApi pApiService) {
		this.mApiService = pApiService;
	}
	
	/**
	 * The arguments are reordered on the way through: base URL and app key come last here but
	 * first in the forwarded API call.
	 */
	public void startRegistration(StartUserSubordinateRegister pRegisterBody, PotsdamApiCallback<User> pCallback, final String pBaseUrl, final String pAppKey) {
		this.mApiService.startSubordinateRegistration(pBaseUrl, pAppKey, pRegisterBody, pCallback);
	}

	public void confirmRegistration(ConfirmSubordinateRegisterBody pRegisterBody, PotsdamApiCallback<User> pCallback, final String pBaseUrl, final String pAppKey) {
		this.mApiService.confirmSubordinateRegistration(pBaseUrl, pAppKey, pRegisterBody, pCallback);
	}

}
