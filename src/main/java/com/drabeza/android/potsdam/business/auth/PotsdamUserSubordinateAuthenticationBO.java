/*
 * Registers a subordinate account under the signed-in account in two background steps.
 * startRegistration sends the current account's auth token and install id, then saves the returned
 * subordinate User in a SubordinateAuthenticationPreferences created from its user id.
 * confirmRegistration loads that stored user, builds a CSR for it and sends it together with the
 * supervisor's token, email and user id. On success it switches the client database to the
 * subordinate store, saves the merged credentials and adds the subordinate to contacts as SELF.
 * The inner callback classes share mUser and mSubordinatePreferences with the outer instance,
 * which links the two steps.
 */
package com.drabeza.android.potsdam.business.auth;

import android.content.Context;

import com.drabeza.android.potsdam.R;
import com.drabeza.android.potsdam.api.PotsdamApiCallback;
import com.drabeza.android.potsdam.api.PotsdamApiClient;
import com.drabeza.android.potsdam.api.bean.register.ConfirmSubordinateRegisterBody;
import com.drabeza.android.potsdam.api.bean.register.StartUserSubordinateRegister;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.auth.callback.RegisterCallback;
import com.drabeza.android.potsdam.business.background.BackgroundOrchestrator;
import com.drabeza.android.potsdam.business.background.BackgroundTask;
import com.drabeza.android.potsdam.business.contact.PotsdamContactBO;
import com.drabeza.android.potsdam.data.dao.auth.UserSubordinateAuthenticationDAO;
import com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase;
import com.drabeza.android.potsdam.utils.PotsdamUtils;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;
import com.drabeza.chat.kamikaze.bean.KamikazeCredentials;
import com.drabeza.chat.kamikaze.crypto.cert.CertificateAuthority;

public class PotsdamUserSubordinateAuthenticationBO {
	/**
	 * Set by a successful start on this instance, or by confirmRegistration from the subordinate's
	 * graph id when start ran in another instance.
	 */
	private SubordinateAuthenticationPreferences mSubordinatePreferences;
	private AuthenticationPreferences mPreferences;
	
	private final Context mContext;
	private final String mApplicationId;
	private final UserSubordinateAuthenticationDAO mSubordinateDAO;
	/**
	 * Holds the subordinate returned by start on this instance; it stays null when start ran
	 * elsewhere, and the confirm callback then loads it from mSubordinatePreferences.
	 */
	private User mUser;
	
	public PotsdamUserSubordinateAuthenticationBO(Context context) {
		mContext = context.getApplicationContext();
		mApplicationId = mContext.getResources().getString(R.string.potsdam_application_id);
		mSubordinateDAO = new UserSubordinateAuthenticationDAO(new PotsdamApiClient(mContext));
		mPreferences = new AuthenticationPreferences(mContext);
	}
	
	public void startRegistration(final Subordinate supervisor, final RegisterCallback callback) {
		new BackgroundOrchestrator().run(new BackgroundTask() {
			@Override
			public void async() {
				// user() returns whichever account is current, so this token belongs to the
				// supervisor only while the supervisor is current; preferences are read once for
				// each of the two lines.
				String authToken = mPreferences.user().credentials().authToken();
				String installId = mPreferences.user().installId();

				StartUserSubordinateRegister registerBody = new StartUserSubordinateRegister.SubordinateRegisterBuilder(supervisor).build();
				// The hardware id is set after build, on the finished body.
				registerBody.updateInstallHardwareId(PotsdamUtils.getHardwareId(mContext));

				mSubordinateDAO.startRegistration(
						registerBody,
						new StartSubordinateRegistrationCallback(callback),
						authToken, installId);
			}
		});
	}

	public void confirmRegistration(final Subordinate supervisor, final RegisterCallback callback) {
		new BackgroundOrchestrator().run(new BackgroundTask() {
			@Override
			public void async() {
				// Relies on the start step having saved the subordinate user, in this instance or
				// in an earlier one, whose store is keyed by the same graph id.
				if (mSubordinatePreferences == null) {
					// This runs before the request is sent, so mSubordinatePreferences is never
					// null when ConfirmSubordinateRegistrationCallback.success reads it.
					mSubordinatePreferences = new SubordinateAuthenticationPreferences(mContext, supervisor.subordinateGraphId());
				}
				User user = mSubordinatePreferences.user();
				String authToken = mPreferences.user().credentials().authToken();
				// A new CertificateAuthority and key pair are created on each confirm; the key
				// reaches storage only through the success callback.
				KamikazeCredentials credentials = new CertificateAuthority()
						.createCSR(user.userId(), user.installId(), mApplicationId);
				
				ConfirmSubordinateRegisterBody body = new ConfirmSubordinateRegisterBody(
						supervisor.kiwiToken(),
						supervisor.kiwiEmail(),
						supervisor.supervisorUserId(),
						user.userId(),
						user.installId(),
						credentials.csrBase64());

				// The install id sent here comes from the Subordinate, not from the stored
				// subordinate user.
				mSubordinateDAO.confirmRegistration(body, new ConfirmSubordinateRegistrationCallback(
						callback, credentials.keyDataBase64()), authToken, supervisor.kiwiInstallId());
			}
		});
	}

	/**
	 * Saves the started subordinate and exposes it to a later confirm on this instance through the
	 * outer mUser and mSubordinatePreferences fields.
	 */
	private class StartSubordinateRegistrationCallback implements PotsdamApiCallback<User> {
		
		private final RegisterCallback mRegisterCallback;

		public StartSubordinateRegistrationCallback(RegisterCallback registerCallback) {
			mRegisterCallback = registerCallback;
		}

		@Override
		public void success(User user) {
			mUser = user;
			// The preference store is created from the returned user id and replaces any earlier
			// reference on this instance.
			mSubordinatePreferences = new SubordinateAuthenticationPreferences(mContext, user.userId());
			mSubordinatePreferences.saveUser(user);
			
			mRegisterCallback.onStartRegisterSuccess(user);
		}

		@Override
		public void failure(PotsdamResponse response) {
			mRegisterCallback.onStartRegisterFailed(response.error());
		}
	}
	
	/**
	 * Completes confirmation by attaching the locally generated private key to the returned
	 * credentials before saving them.
	 */
	private class ConfirmSubordinateRegistrationCallback implements PotsdamApiCallback<User> {

		private final RegisterCallback mRegisterCallback;
		private final String mPrivateKey;

		public ConfirmSubordinateRegistrationCallback(RegisterCallback registerCallback, String privateKey) {
			mRegisterCallback = registerCallback;
			mPrivateKey = privateKey;
		}

		@Override
		public void success(User user) {
			if(mUser == null){
				mUser = mSubordinatePreferences.user();
			}
			
			PotsdamClientDatabase clientDatabase = PotsdamClientDatabase.getInstance();
			// Points the client database at the subordinate's store before the credentials and the
			// self contact are saved.
			clientDatabase.switchDatabase(PotsdamUserSupervisorBO.SWITCH_TO_SUBORDINATE, mUser.userId());
			
			// Only credentials, profile and the new-user flag are taken from the response; the ids
			// stay as saved by start.
			user.credentials().setPrivateKey(mPrivateKey);
			mUser.setCredentials(user.credentials());
			mUser.setProfile(user.profile());
			mUser.setNewUSer(user.newUser());
			
			mSubordinatePreferences.saveUser(mUser);
			
			PotsdamUser potsdamUser = new PotsdamUser();
			if ( user.profile() != null){
				potsdamUser.setFirstName(mUser.profile().name());
				potsdamUser.setPhotoURL(mUser.profile().pictureUrl());
			}
			
			potsdamUser.setType(PotsdamUser.UserType.SELF);
			potsdamUser.setId(mUser.userId());
			
			PotsdamContactBO contactBO = new PotsdamContactBO(mContext);
			contactBO.saveUser(potsdamUser);
			
			mRegisterCallback.onRegisterSuccess(mUser);
		}

		@Override
		public void failure(PotsdamResponse response) {
			mRegisterCallback.onRegisterFailed(response.error());
		}
	}
}
