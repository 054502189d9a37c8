/*
 * Runs the primary user's two-step registration on background tasks. startRegistration sends the
 * request and saves the returned User, which also makes it the current account. Each
 * confirmRegistration variant reads that stored current user and creates a CSR and private key
 * through CertificateAuthority. It then sends the confirm body. On success it switches the client
 * database to the supervisor store, merges the server credentials with the locally kept private
 * key, saves the result and adds the user to contacts as SELF. Start must have run first, because
 * confirm takes the user id and install id from preferences.
 */
package com.drabeza.android.potsdam.business.auth;

import android.content.Context;

import com.drabeza.android.potsdam.R;
import com.drabeza.android.potsdam.api.PotsdamApi;
import com.drabeza.android.potsdam.api.PotsdamApiCallback;
import com.drabeza.android.potsdam.api.PotsdamApiClient;
import com.drabeza.android.potsdam.api.bean.UserRegister;
import com.drabeza.android.potsdam.api.bean.register.ConfirmRegisterBody;
import com.drabeza.android.potsdam.api.bean.register.Email;
import com.drabeza.android.potsdam.api.bean.register.External;
import com.drabeza.android.potsdam.api.bean.register.Phone;
import com.drabeza.android.potsdam.api.bean.register.StartUserRegister;
import com.drabeza.android.potsdam.bean.RegisterType;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.auth.callback.RegisterCallback;
import com.drabeza.android.potsdam.business.background.BackgroundOrchestrator;
import com.drabeza.android.potsdam.business.background.BackgroundTask;
import com.drabeza.android.potsdam.business.contact.PotsdamContactBO;
import com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase;
import com.drabeza.android.potsdam.utils.PotsdamUtils;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;
import com.drabeza.chat.kamikaze.bean.KamikazeCredentials;
import com.drabeza.chat.kamikaze.crypto.cert.CertificateAuthority;

public class PotsdamUserAuthenticationBO {
	
	private static final String LOG_TAG = PotsdamUserAuthenticationBO.class
			.getSimpleName();
	
	/**
	 * Set by a successful start on this instance; confirm falls back to preferences when it is
	 * null, for example when start ran on another instance.
	 */
	private User mUser;
	private Context mContext;
	private String mApplicationId;

	private PotsdamApi mPotsdamApi;
	private CertificateAuthority mCertificateAuthority;
	private AuthenticationPreferences mAuthenticationPreferences;

	public PotsdamUserAuthenticationBO(Context context) {
		// Keeps only the application context, so this object does not hold a reference to the
		// caller's context.
		mContext = context.getApplicationContext();

		mPotsdamApi = new PotsdamApiClient(mContext);
		mCertificateAuthority = new CertificateAuthority();
		mAuthenticationPreferences = new AuthenticationPreferences(mContext);
		// This id goes into the start body, the confirm body and the CSR.
		mApplicationId = mContext.getResources().getString(
				R.string.potsdam_application_id);
	}

	public void startRegistration(final RegisterType type,
			final StartUserRegister register, final RegisterCallback callBack) {
		// Mutates the caller's request object before it is sent.
		register.setApplicationId(mApplicationId);
		register.setHardwareId(PotsdamUtils.getHardwareId(mContext));
		
		new BackgroundOrchestrator().run(new BackgroundTask() {
			@Override
			public void async() {
				mPotsdamApi.startRegistration(type, register,
						new PotsdamApiCallback<User>() {
							@Override
							public void success(User user) {
								mUser = user;
								
								// The user is saved before the callback fires, so listeners that
								// read preferences already see the new user.
								mAuthenticationPreferences.saveUser(user);	
								callBack.onStartRegisterSuccess(user);
							}

							@Override
							public void failure(PotsdamResponse response) {
								callBack.onStartRegisterFailed(response
										.error());
							}
						});
			}
		});
	}

	public void confirmRegistration(final Phone phone,
			final RegisterCallback callback) {
		new BackgroundOrchestrator().run(new BackgroundTask() {
			@Override
			public void async() {
				// user() resolves the current id, which start's saveUser set to this user, so the
				// stored user id and install id feed the CSR.
				User user = mAuthenticationPreferences.user();
				// A new key pair and CSR are created on every confirm call; the private key stays
				// in memory until the server accepts it.
				KamikazeCredentials credentials = loadCredentials(user);
				UserRegister register = new UserRegister(user.userId(),
						user.installId(), credentials.csrBase64());
				ConfirmRegisterBody body = new ConfirmRegisterBody(phone,
						register, mApplicationId);

				// The private key travels separately because only the CSR is sent, and the key is
				// attached to the response credentials on success.
				confirmRegistration(body, callback, credentials.keyDataBase64());
			}
		});
	}

	public void confirmRegistration(final Email email,
			final RegisterCallback callback) {
		new BackgroundOrchestrator().run(new BackgroundTask() {
			@Override
			public void async() {
				User user = mAuthenticationPreferences.user();
				KamikazeCredentials credentials = loadCredentials(user);
				UserRegister register = new UserRegister(user.userId(),
						user.installId(), credentials.csrBase64());
				ConfirmRegisterBody body = new ConfirmRegisterBody(email, register,
						mApplicationId);

				confirmRegistration(body, callback, credentials.keyDataBase64());
			}
		});
	}

	public void confirmRegistration(final External external,
			final RegisterCallback callback) {
		new BackgroundOrchestrator().run(new BackgroundTask() {
			@Override
			public void async() {
				User user = mAuthenticationPreferences.user();
				KamikazeCredentials credentials = loadCredentials(user);
				UserRegister register = new UserRegister(user.userId(),
						user.installId(), credentials.csrBase64());
				ConfirmRegisterBody body = new ConfirmRegisterBody(external, register,
						mApplicationId);

				confirmRegistration(body, callback, credentials.keyDataBase64());
			}
		});
	}

	private void confirmRegistration(final ConfirmRegisterBody body,
			final RegisterCallback callback, final String privateKey) {

		mPotsdamApi.confirmRegistration(body, new PotsdamApiCallback<User>() {
			@Override
			public void success(User user) {
				//Change to user based database
				PotsdamClientDatabase clientDatabase = PotsdamClientDatabase.getInstance();
				// The database is switched to the supervisor store before the user is saved and
				// added as a contact below.
				clientDatabase.switchDatabase(PotsdamUserSupervisorBO.SWITCH_TO_SUPERVISOR, null);
				
				/*
				 * Updating credentials and user info
				 */
				if ( mUser == null){
					mUser = mAuthenticationPreferences.user();
				}
				// The server's credentials object is modified in place to carry the local private
				// key before it is adopted.
				user.credentials().setPrivateKey(privateKey);
				
				// Only credentials, profile and the new-user flag come from the response; the user
				// id and install id stay as saved during start.
				mUser.setCredentials(user.credentials());
				mUser.setProfile(user.profile());
				mUser.setNewUSer(user.newUser());
				
				mAuthenticationPreferences.saveUser(mUser);
				
				/*
				 * Adding self to the contact list
				 */
				PotsdamUser potsdamUser = new PotsdamUser();
				// mUser's profile was just set to user.profile(), so this null check also protects
				// the reads from mUser.
				if ( user.profile() != null){
					potsdamUser.setFirstName(mUser.profile().name());
					potsdamUser.setPhotoURL(mUser.profile().pictureUrl());
				}
				
				potsdamUser.setType(PotsdamUser.UserType.SELF);
				potsdamUser.setId(mUser.userId());
				
				PotsdamContactBO contactBO = new PotsdamContactBO(mContext);
				contactBO.saveUser(potsdamUser);

				callback.onRegisterSuccess(mUser);
			}

			@Override
			public void failure(PotsdamResponse response) {
				// A failure leaves the user saved by start in place, so confirm can be retried
				// without starting again.
				callback.onRegisterFailed(response.error());
			}
		});
	}

	public void clearUserdata() {
		// Clears the whole preference file, so a later confirm would read an empty user id and
		// install id.
		mAuthenticationPreferences.clearUserData();
	}

	/**
	 * Calls createCSR with the user id, install id and application id; the result supplies both
	 * csrBase64 and keyDataBase64.
	 */
	protected KamikazeCredentials loadCredentials(User user) {
		return mCertificateAuthority.createCSR(user.userId(),
				user.installId(), mApplicationId);
	}
}
