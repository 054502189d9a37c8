/*
 * Sends a push token to the backend for the signed-in install. updatePushToken starts a
 * BackgroundOrchestrator task whose async step reads the stored User from
 * AuthenticationPreferences. It copies that user's install id and user id, together with the
 * token, into an UpdatePushToken request and sends it through the PotsdamApi client built in the
 * constructor.
 */
package com.drabeza.android.potsdam.business.push;

import android.content.Context;

import com.drabeza.android.potsdam.api.PotsdamApi;
import com.drabeza.android.potsdam.api.PotsdamApiCallback;
import com.drabeza.android.potsdam.api.PotsdamApiClient;
import com.drabeza.android.potsdam.api.bean.UpdatePushToken;
import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.business.auth.AuthenticationPreferences;
import com.drabeza.android.potsdam.business.background.BackgroundOrchestrator;
import com.drabeza.android.potsdam.business.background.BackgroundTask;
import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;

public class PotsdamPushBO {
	
	private Context mContext;
	private PotsdamApi mPotsdamApiService;
	
	public PotsdamPushBO (Context context) {
		mContext = context;
		mPotsdamApiService = new PotsdamApiClient(context);
	}
	
	public void updatePushToken(final String pushToken, final PushCallback pushCallback) {
		
		BackgroundOrchestrator bo = new BackgroundOrchestrator();
		bo.run(new BackgroundTask() {
			
			@Override
			public void async() {
				
				AuthenticationPreferences authPreferences = new AuthenticationPreferences(mContext);
				// Both ids come from this one User read, so the request pairs an install id and a
				// user id taken at the same moment.
				User user = authPreferences.user();
				UpdatePushToken updatePushToken = new UpdatePushToken();
				updatePushToken.installId = user.installId();
				updatePushToken.userId = user.userId();
				updatePushToken.pushToken = pushToken;
				
				mPotsdamApiService.updatePushToken(updatePushToken, new PotsdamApiCallback<PotsdamResponse>() {

					@Override
					public void success(PotsdamResponse response) {
						// A null pushCallback is allowed, and the outcome is then ignored; on
						// failure, the error taken from the response is the only detail passed on.
						if (pushCallback != null) {
							pushCallback.onUpdatePushSuccess();
						}
					}

					@Override
					public void failure(PotsdamResponse response) {
						if (pushCallback != null) {
							pushCallback.onUpdatePushFailed(response.error());
						}
					}
				});
			}
		});
	}
	
	public interface PushCallback {
		
		public void onUpdatePushSuccess();
		
		public void onUpdatePushFailed(PotsdamError error);
	}
}
