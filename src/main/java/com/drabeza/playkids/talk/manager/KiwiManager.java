/*
 * Wraps one Kiwi SDK instance, held statically, together with a private preference file that
 * stores the signed-in email and a separate profile email. initialize must run first: it builds
 * the SDK once and supplies the context that the preference accessors need. Sign-up hands the
 * SDK's future to FutureGetTask, which reports back through SignUpListener on the main thread.
 * Sign-in goes through KiwiBOImpl, and on success it saves the email and may reset the account
 * token. logOut clears both stored emails before logging out.
 */
package com.drabeza.playkids.talk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.KiwiSDKBuilder;
import com.drabeza.kiwi.sdk.api.model.AuthenticationIntegrationStatus;
import com.drabeza.kiwi.sdk.api.model.UserInfo;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResponse;
import com.drabeza.kiwi.sdk.api.model.auth.SignInResultStatus;
import com.drabeza.kiwi.sdk.api.model.auth.SignUpResponse;
import com.drabeza.kiwi.sdk.api.model.auth.email.ForgotPasswordResponse;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.bo.AuthenticationBOImpl;
import com.drabeza.playkids.account.business.bo.KiwiBOImpl;
import com.drabeza.playkids.account.business.callback.ResultCallback;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class KiwiManager {

	/**
	 * Both emails share one private preference file. The email key holds the address last used to
	 * sign in, and the profile key holds a separately set address that sign-in compares against.
	 */
	private static final String SHARED_PREFS_NAME = "pkt_auth_prefs";
	private static final String SHARED_PREFS_EMAIL_KEY = "kiwi_auth_email";
	private static final String SHARED_PREFS_PROFILE_EMAIL_KEY = "profile_email";

	private static KiwiManager instance = null;
	/**
	 * Static, so the SDK is built once per process and survives even if a new manager instance is
	 * created.
	 */
	private static KiwiSDK kiwiSDK = null;

	private SharedPreferences sharedPreferences = null;

	private Context context;
	
	/**
	 * In-memory copy of the email key, filled lazily by getKiwiEmail and overwritten by
	 * setKiwiEmail.
	 */
	private String kiwiAuthenticatedEmail;
	
	protected KiwiManager() {
		
	}

	public static KiwiManager getInstance() {
		if (instance == null) {
			instance = new KiwiManager();
		}
		return instance;
	}

	/**
	 * Opens the file on first use. It returns null until initialize has supplied a context, so
	 * every email accessor depends on initialize having run.
	 */
	private SharedPreferences getSharedPreferences() {
		if (sharedPreferences == null && context != null) {
			sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME,
					Context.MODE_PRIVATE);
		}
		return sharedPreferences;
	}

	private boolean isInitialized() {
		return kiwiSDK != null;
	}

	/**
	 * Builds the SDK only when none exists, so a later call keeps the first SDK but replaces the
	 * stored context.
	 */
	public void initialize(Context context) {
		if (KiwiManager.kiwiSDK == null) {
			KiwiManager.kiwiSDK = KiwiSDKBuilder.create()
					.withContext(context).build();
		}
		
		this.context = context;
	}

	public Future<ForgotPasswordResponse> sendForgotPasswordEmail(String email) {
		return kiwiSDK.authEmailPassword().forgotPassword(email);
	}

	public void refreshToken(ResultCallback<String, Void> callback) throws Exception {
		KiwiBOImpl kiwiBO = new KiwiBOImpl();
		kiwiBO.refreshAuthToken(callback);
	}

	/**
	 * Waits at most 100 ms for local user info. If it is not ready by then, get throws
	 * TimeoutException to the caller.
	 */
	public String getUserId() throws Exception {
		Future<UserInfo> futureToken = kiwiSDK.user().retrieveLocalInformation();
		return futureToken.get(100, TimeUnit.MILLISECONDS).getUserId();
	}
	 
	/**
	 * Blocks with no timeout until the token future completes.
	 */
	public String getSessionToken() throws Exception{
		Future<String> authTokenFuture = kiwiSDK.auth().retrieveAuthenticationToken();
		return authTokenFuture.get();
	}
	
	public String getAppInstallId() throws Exception{
		return kiwiSDK.user().retrieveLocalInformation().get().getAppInstallId();
	}
	
	/**
	 * Re-reads the preference on every call while the cached value is null, which includes the
	 * case where null was stored.
	 */
	public String getKiwiEmail() {
		if (kiwiAuthenticatedEmail == null) {
			kiwiAuthenticatedEmail = getSharedPreferences().getString(
					SHARED_PREFS_EMAIL_KEY, null);
		}

		return kiwiAuthenticatedEmail;
	}

	/**
	 * apply writes to disk asynchronously, but the cache is updated at once, so getKiwiEmail sees
	 * the new value immediately.
	 */
	public void setKiwiEmail(String kiwiEmail) {

		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(SHARED_PREFS_EMAIL_KEY, kiwiEmail);
		editor.apply();
		
		this.kiwiAuthenticatedEmail = kiwiEmail;
	}

	public String getProfileEmail() {
		String email = getSharedPreferences().getString(SHARED_PREFS_PROFILE_EMAIL_KEY, null);
		return email;
	}

	public void setProfileEmail(String profileEmail) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(SHARED_PREFS_PROFILE_EMAIL_KEY, profileEmail);
		editor.apply();
	}

	/**
	 * When uninitialized, failure is reported synchronously on the caller's thread. Otherwise the
	 * SDK call is issued before the task runs, and the task casts its result to SignUpResponse.
	 */
	public void signUp(String email, String password, final SignUpListener listener) {
		if (isInitialized()) {

			new FutureGetTask(new FutureGetCompleted() {
				@Override
				public void onFutureGetSuccess(Object result) {
					if (listener != null) {
						listener.done((SignUpResponse) result);
					}
				}

				@Override
				public void onFutureGetFailed(Exception error) {
					if (listener != null) {
						listener.failed(error);
					}
				}
			}).execute(kiwiSDK.auth().signUpWithEmailAndPassword(
					email, password));
		} else if (listener != null) {
			listener.failed(new IllegalStateException("Kiwi not initialized"));
		}
	}

	public void signInUnverified(final String email, String password,
			final SignInListener listener) {
		if (isInitialized()) {
			KiwiBOImpl kiwiBO = new KiwiBOImpl();
			// Sign-in errors arrive through listener.done carrying the error status.
			// listener.failed is used only when the SDK is not initialized.
			kiwiBO.signIn(email, password, new ResultCallback<Void, SignInResultStatus>(){
				
				@Override
				public void onError(SignInResultStatus error) {
					super.onError(error);
					
					SignInResponse response = new SignInResponse(error, AuthenticationIntegrationStatus.NONE);
					if (listener != null) {
						listener.done(response);
					}
					
				}
				
				@Override
				public void onSuccess(Void data) {
					super.onSuccess(data);
					// For example, a stored profile email "a@x" with sign-in "b@x" removes the
					// stored account token and requests a new one before saving "b@x". An empty
					// profile email skips this step.
					if(!TextUtils.isEmpty(getProfileEmail()) && !getProfileEmail().equals(email)){
						AuthenticationBOImpl authenticationBOImpl = new AuthenticationBOImpl();
						authenticationBOImpl.removeAuthenticationToken(context);
						PlaykidsAccountSDK.refreshToken(new ResultCallback<String, Void>());
					}
					// A failure to store the email is only logged, and the listener still receives
					// SUCCESS.
					try {
						setKiwiEmail(email);
					} catch (Exception e) {
						Log.i("KIWI MANAGER", "Failed to store auth email: " + e.getMessage());
					} 
					SignInResponse response = new SignInResponse(SignInResultStatus.SUCCESS, AuthenticationIntegrationStatus.NONE);
					if (listener != null) {
						listener.done(response);
					}
					
				}
			});
			
		} else {
			if (listener != null) {
				listener.failed(new IllegalStateException(
						"Kiwi not initialized"));
			}
		}
	}

	/**
	 * Does nothing if the SDK was never built. When logoutSdk is true, logout is routed through
	 * PlaykidsAccountSDK instead of Kiwi auth.
	 */
	public void logOut(boolean logoutSdk) {
		if (kiwiSDK != null) {
			setProfileEmail(null);
			setKiwiEmail(null);
			if(logoutSdk){
				PlaykidsAccountSDK.logoutSDK(new ResultCallback<Void, Void>());
			}else{
			kiwiSDK.auth().logout();
			}
		}
	}

	/**
	 * Only logs when no SDK exists, so it is harmless to call before initialize.
	 */
	public void startSession(Activity activity) {
		Log.d(KiwiManager.class.getSimpleName(),
				"Trying to start tracking kiwi session");
		if (KiwiManager.kiwiSDK != null) {
			KiwiManager.kiwiSDK.analytics().startSession(activity);
		} else {
			Log.d(KiwiManager.class.getSimpleName(), "Error, no kiwisdk instance");
		}
	}

	public void stopSession(Activity activity) {
		Log.d(KiwiManager.class.getSimpleName(),
				"Trying to stop tracking kiwi session");
		if (KiwiManager.kiwiSDK != null) {
			KiwiManager.kiwiSDK.analytics().stopSession(activity);
		} else {
			Log.d(KiwiManager.class.getSimpleName(), "Error, no kiwisdk instance");
		}
	}

	/*************************************************************************
	/* Classes/interfaces
	 *************************************************************************/

	public interface FutureGetCompleted {
		public void onFutureGetSuccess(Object result);

		public void onFutureGetFailed(Exception error);
	}

	/**
	 * Blocks on futures[0] off the main thread, and any later futures are ignored. A thrown
	 * exception becomes the result and sets failed, so onPostExecute, on the main thread, can
	 * choose which listener method to call.
	 */
	private class FutureGetTask extends AsyncTask<Future, Void, Object> {
		private FutureGetCompleted listener;
		private boolean failed = false;

		public FutureGetTask(FutureGetCompleted listener) {
			this.listener = listener;
		}

		@Override
		protected Object doInBackground(Future... futures) {
			Object result;
			try {
				result = futures[0].get();

			} catch (Exception e) {
				failed = true;
				result = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (listener != null) {
				if (failed) {
					listener.onFutureGetFailed((Exception) result);
				} else {
					listener.onFutureGetSuccess(result);
				}
			}
		}
	}

	/**
	 * done receives both success and error statuses from signInUnverified.
	 */
	public interface SignInListener {
		void done(SignInResponse result);

		void failed(Exception error);
	}

	public interface SignUpListener {
		void done(SignUpResponse result);

		void failed(Exception error);
	}
}
