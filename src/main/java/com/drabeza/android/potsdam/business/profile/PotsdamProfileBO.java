/*
 * Wraps the profile calls of the API client behind two callback-based methods. Each method starts
 * a fresh BackgroundOrchestrator task. Inside the task's async step it reads the signed-in user's
 * id from AuthenticationPreferences and sends it with the request through the shared PotsdamApi
 * client. The API callback's success or failure is turned into the matching method of the caller's
 * own interface. Nothing is returned directly, so results reach the caller only through those
 * interfaces.
 */
package com.drabeza.android.potsdam.business.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.android.potsdam.api.PotsdamApi;
import com.drabeza.android.potsdam.api.PotsdamApiCallback;
import com.drabeza.android.potsdam.api.PotsdamApiClient;
import com.drabeza.android.potsdam.bean.Profile;
import com.drabeza.android.potsdam.business.auth.AuthenticationPreferences;
import com.drabeza.android.potsdam.business.background.BackgroundOrchestrator;
import com.drabeza.android.potsdam.business.background.BackgroundTask;
import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;

public class PotsdamProfileBO {

	// Initializing log LOG_TAG with the current class name
	private static String LOG_TAG = PotsdamProfileBO.class.getSimpleName();
	private Context mContext;

	private PotsdamApi mPotsdamApiService;
	private final SharedPreferences mParrotPreferences;

	public PotsdamProfileBO(Context context) {
		this.mContext = context;
		this.mParrotPreferences = context.getSharedPreferences(
				"PotsdamData", Context.MODE_PRIVATE);
		// One API client is built per instance and shared by both methods, from the same context
		// that later feeds AuthenticationPreferences.
		this.mPotsdamApiService = new PotsdamApiClient(this.mContext);
	}

	/**
	 * Sends the given profile for the current user; a null callback is allowed and means the
	 * outcome is dropped.
	 */
	public void updateProfile(final Profile profile, final ProfileUpdateCallback callback) {

		BackgroundOrchestrator bo = new BackgroundOrchestrator();
		bo.run(new BackgroundTask() {

			@Override
			public void async() {

				AuthenticationPreferences authPreferences = new AuthenticationPreferences(mContext);

				// The user id is looked up when the task runs, not when updateProfile is called,
				// so it reflects whichever user is stored at that moment.
				String userId = authPreferences.user().userId();
				mPotsdamApiService.updateProfile(userId, profile, new PotsdamApiCallback<PotsdamResponse>() {

					@Override
					public void success(PotsdamResponse response) {

						if (callback != null) {
							callback.onProfileUpdateSuccess();
						}
					}

					@Override
					public void failure(PotsdamResponse response) {

						if (callback != null) {
							callback.onProfileUpdateError(response.error());
						}
					}
				});
			}
		});
	}
	
	/**
	 * Loads the current user's profile; unlike updateProfile, callback is used without a null
	 * check, so callers must always supply one.
	 */
	public void fetchProfile(final ProfileCallback callback) {

		BackgroundOrchestrator bo = new BackgroundOrchestrator();
		bo.run(new BackgroundTask() {

			@Override
			public void async() {

				AuthenticationPreferences authPreferences = new AuthenticationPreferences(mContext);
				String userId = authPreferences.user().userId();
				mPotsdamApiService.loadProfile(userId, new PotsdamApiCallback<Profile>() {

					@Override
					public void success(Profile result) {
						callback.onProfileLoadSuccess(result);
					}

					@Override
					public void failure(PotsdamResponse response) {
						callback.onProfileLoadError(response.error());
					}
				});
			}
		});
	}

	public interface ProfileUpdateCallback {

		public void onProfileUpdateSuccess();

		public void onProfileUpdateError(PotsdamError error);

	}
	
	public interface ProfileCallback {

		public void onProfileLoadSuccess(Profile profile);

		public void onProfileLoadError(PotsdamError error);
	}

}
