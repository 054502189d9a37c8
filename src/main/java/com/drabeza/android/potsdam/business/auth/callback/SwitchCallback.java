/*
 * Reports a switch result by id, with the user on success.
 */
package com.drabeza.android.potsdam.business.auth.callback;

import com.drabeza.android.potsdam.bean.User;

public interface SwitchCallback {
	void onSwitchSuccess(int id, User u);
	void onSwitchFailed(int id);
}
