/*
 * Reports each step of registration, start and completion, with the user on success or an error on
 * failure.
 */
package com.drabeza.android.potsdam.business.auth.callback;

import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.utils.http.PotsdamError;

public interface RegisterCallback {
	void onStartRegisterSuccess(User user);
	void onStartRegisterFailed(PotsdamError error);
	void onRegisterSuccess(User user);
	void onRegisterFailed(PotsdamError error);
	
}
