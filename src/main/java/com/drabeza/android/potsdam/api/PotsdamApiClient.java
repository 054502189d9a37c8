/*
 * Implements every abstract PotsdamApi call by building a URL with buildAction, sending JSON
 * through the PotsdamHttpClient created in the constructor, and then invoking either success or
 * failure on the given callback, directly on the calling thread. The two plain registration calls
 * send no headers. Push token, profile and contact calls use buildBaseHeaders, which reads the
 * user stored in AuthenticationPreferences. Subordinate calls send supervisor credentials supplied
 * by the caller. Success gets a parsed bean, except for the two update calls, which pass the raw
 * response.
 */
package com.drabeza.android.potsdam.api;

import android.content.Context;

import com.drabeza.android.potsdam.api.bean.UpdatePushToken;
import com.drabeza.android.potsdam.api.bean.register.ConfirmRegisterBody;
import com.drabeza.android.potsdam.api.bean.register.ConfirmSubordinateRegisterBody;
import com.drabeza.android.potsdam.api.bean.register.StartUserRegister;
import com.drabeza.android.potsdam.api.bean.register.StartUserSubordinateRegister;
import com.drabeza.android.potsdam.bean.Profile;
import com.drabeza.android.potsdam.bean.RegisterType;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.utils.http.PotsdamHeader;
import com.drabeza.android.potsdam.utils.http.PotsdamHttpClient;
import com.drabeza.android.potsdam.utils.http.PotsdamHttpRequest;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;

import java.util.List;
import java.util.Locale;

/**
 * A PotsdamApi implementation in order to communicate REST APIs with
 * Potsdam Server and having a well defined contract to return the
 * call response to client.
 * 
 */
public class PotsdamApiClient extends PotsdamApi {

	/**
	 * mPotsdamHttp must be set after super() because PotsdamApi.call delegates to it; leaving it
	 * unset would make the first call throw a NullPointerException.
	 */
	public PotsdamApiClient(Context context) {
		super(context);
		mPotsdamHttp = new PotsdamHttpClient();
	}

	@Override
	public void startRegistration(RegisterType registerType, StartUserRegister input,
			PotsdamApiCallback<User> callback) {
		
		// For example, if getValue() returns "EMAIL", the path becomes "/register/email" and
		// buildAction prefixes the server URL and "/2.0"; Locale.ROOT keeps the lowercasing the
		// same whatever the device locale.
		String action = buildAction(API_START_REGISTER.replace(PATH_REGISTER_TYPE, registerType.getValue().toLowerCase(Locale.ROOT)));

		// The body is the JSON of input turned into bytes with the platform default charset; no
		// headers are set, so neither auth token nor application id is sent.
		PotsdamResponse response = call(new PotsdamHttpRequest.Builder(action).setMethod("POST")
				.setBody(toJson(input).getBytes())
				.build());

		// Only a successful response is parsed into a User; any other response reaches failure
		// unparsed.
		if (response.isSuccess()) {
			User responseObject = fromJson(response.body(), User.class);
			callback.success(responseObject);

		} else {
			callback.failure(response);
		}
	}

	@Override
	public void confirmRegistration(ConfirmRegisterBody body, PotsdamApiCallback<User> callback) {

		// Same flow as startRegistration, but the path is the fixed "/register" with no register
		// type.
		String action = buildAction(API_CONFIRM_REGISTER);

		PotsdamResponse response = call(new PotsdamHttpRequest.Builder(action).setMethod("POST")
				.setBody(toJson(body).getBytes())
				.build());

		if (response.isSuccess()) {
			User responseObject = fromJson(response.body(), User.class);
			callback.success(responseObject);
		} else {
			callback.failure(response);
		}
	}

	@Override
	public void updatePushToken(UpdatePushToken updatePushToken, PotsdamApiCallback<PotsdamResponse> callback) {

		// buildBaseHeaders reads the stored user's credentials, so a user must already be saved in
		// AuthenticationPreferences before this call.
		String action = buildAction(API_UPDATE_PUSH_TOKEN);
		PotsdamResponse response = call(new PotsdamHttpRequest.Builder(action).setMethod("PUT")
				.setBody(toJson(updatePushToken).getBytes())
				.setHeader(buildBaseHeaders())
				.build());

		if (response.isSuccess()) {
			// No body is parsed here; the caller receives the raw response.
			callback.success(response);
		} else {
			callback.failure(response);
		}
	}

	@Override
	public void loadContacts(String userId, PotsdamApiCallback<List<PotsdamUser>> callback) {
		// userId is substituted as given; "42" yields the path "/2.0/contacts/42" after the server
		// URL.
		String action = buildAction(API_LOAD_CONTACTS.replace(PATH_USER_ID, userId));
		// No method is set, so the builder's default method is used.
		PotsdamResponse response = call(new PotsdamHttpRequest.Builder(action).setHeader(buildBaseHeaders())
				.build());

		if (response.isSuccess()) {
			// The body is read as a JSON array into an ArrayList of PotsdamUser.
			List<PotsdamUser> responseObject = fromJsonArray(response.body(), PotsdamUser.class);
			callback.success(responseObject);
		} else {
			callback.failure(response);
		}
	}

	@Override
	public void updateProfile(String userId, Profile profile, PotsdamApiCallback<PotsdamResponse> callback) {

		// Same path as loadProfile, but sent as PUT with the profile JSON as body.
		String action = buildAction(API_UPDATE_PROFILE.replace(PATH_USER_ID, userId));
		PotsdamResponse response = call(new PotsdamHttpRequest.Builder(action).setMethod("PUT")
				.setBody(toJson(profile).getBytes())
				.setHeader(buildBaseHeaders())
				.build());

		if (response.isSuccess()) {
			callback.success(response);
		} else {
			callback.failure(response);
		}
	}

	@Override
	public void loadProfile(String userId, PotsdamApiCallback<Profile> callback) {

		// Reads from the same path that updateProfile writes to, with the builder's default
		// method.
		String action = buildAction(API_LOAD_PROFILE.replace(PATH_USER_ID, userId));
		PotsdamResponse response = call(new PotsdamHttpRequest.Builder(action).setHeader(buildBaseHeaders())
				.build());

		if (response.isSuccess()) {
			Profile responseObject = fromJson(response.body(), Profile.class);
			callback.success(responseObject);
		} else {
			callback.failure(response);
		}
	}

	@Override
	public void startSubordinateRegistration(String supervisorAuthToken, String supervisorInstallId,
			StartUserSubordinateRegister input, PotsdamApiCallback<User> callback) {
		
		String action = buildAction(API_SUBORDINATE_PRE_REGISTER);
		
		// Headers come from the supervisor token and install id passed in plus the application id,
		// not from buildBaseHeaders, so the stored user's credentials are not sent.
		PotsdamHeader headers = new PotsdamHeader();
		headers.addHeader(HEADER_SUPERVISOR_AUTH_TOKEN, supervisorAuthToken);
		headers.addHeader(HEADER_SUPERVISOR_INSTALL_ID, supervisorInstallId);
		headers.addHeader(HEADER_APPLICATION_ID,  mAppId);

		PotsdamResponse response = call(new PotsdamHttpRequest.Builder(action).setMethod("POST")
				.setHeader(headers)
				.setBody(toJson(input).getBytes())
				.build());

		if (response.isSuccess()) {
			User responseObject = fromJson(response.body(), User.class);
			callback.success(responseObject);
		} else {
			callback.failure(response);
		}
	}

	@Override
	public void confirmSubordinateRegistration(String supervisorAuthToken, String supervisorInstallId,
			ConfirmSubordinateRegisterBody input, PotsdamApiCallback<User> callback) {
		
		// Uses the same supervisor header set as startSubordinateRegistration, posted to
		// "/register/subordinate".
		String action = buildAction(API_SUBORDINATE_CONFIRM_REGISTER);
		
		PotsdamHeader headers = new PotsdamHeader();
		headers.addHeader(HEADER_SUPERVISOR_AUTH_TOKEN, supervisorAuthToken);
		headers.addHeader(HEADER_SUPERVISOR_INSTALL_ID, supervisorInstallId);
		headers.addHeader(HEADER_APPLICATION_ID,  mAppId);

		PotsdamResponse response = call(new PotsdamHttpRequest.Builder(action).setMethod("POST")
				.setHeader(headers)
				.setBody(toJson(input).getBytes())
				.build());

		if (response.isSuccess()) {
			User responseObject = fromJson(response.body(), User.class);
			callback.success(responseObject);
		} else {
			callback.failure(response);
		}
	}
}
