/*
 * Loads and saves the account's profile data through KiwiBO and turns each asynchronous outcome
 * into view calls. fetchProfileInformation shows a progress bar that onComplete hides, chooses
 * between the empty and filled views, then hands the account to the view. saveProfileInformation
 * shows a loading state and reports success or error. Error statuses are logged by enum name, or
 * as fixed text when the status is null.
 */
package com.drabeza.playkids.account.presentation.presenter;

import android.content.Context;
import android.util.Log;

import com.drabeza.kiwi.sdk.api.model.account.FetchAccountResponse;
import com.drabeza.kiwi.sdk.api.model.account.UpdateAccountContextResultStatus;
import com.drabeza.playkids.account.business.bo.KiwiBO;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.UserAccount;
import com.drabeza.playkids.account.presentation.view.ProfilesInfoView;

public class ProfilesInfoPresenter {

    private ProfilesInfoView mProfilesInfoView;
    private Context mContext;
    private KiwiBO mKiwiBO;

    public ProfilesInfoPresenter(Context context, ProfilesInfoView profilesInfoView, KiwiBO kiwiBO) {
        mContext = context;
        mProfilesInfoView = profilesInfoView;
        mKiwiBO = kiwiBO;
    }

    public void fetchProfileInformation(){
        mProfilesInfoView.showProgressBar();
        mKiwiBO.fetchAccount(new ResultCallback<UserAccount, FetchAccountResponse>() {
            @Override
            public void onComplete() {
                super.onComplete();
                // The progress bar is hidden only here, not in onSuccess or onError.
                mProfilesInfoView.hideProgressBar();
            }

            @Override
            public void onError(FetchAccountResponse fetchAccountResponse) {
                super.onError(fetchAccountResponse);
                if (fetchAccountResponse != null) {
                    Log.i(ProfilesInfoPresenter.class.getSimpleName(), fetchAccountResponse.getFetchAccountStatus().name());
                } else {
                    Log.i(ProfilesInfoPresenter.class.getSimpleName(), "Internal error");
                }
                mProfilesInfoView.onFetchProfileInformationInError();
            }

            @Override
            public void onSuccess(UserAccount userAccount) {
                super.onSuccess(userAccount);
                // A null account counts as empty and short-circuits before getProfileList is read.
                // The view still receives that null in onFetchProfileInformationSuccess.
                if (userAccount == null || userAccount.getProfileList().isEmpty()) {
                    mProfilesInfoView.showEmptyView();
                } else {
                    mProfilesInfoView.hideEmptyView();
                }

                mProfilesInfoView.onFetchProfileInformationSuccess(userAccount);
            }
        });
    }

    public void saveProfileInformation(UserAccount userAccount){
        // Nothing in this presenter hides the loading state; the view's success and error methods
        // are the only follow-up calls.
        mProfilesInfoView.showLoading();
        mKiwiBO.updateAccount(userAccount, new ResultCallback<Void, UpdateAccountContextResultStatus>() {
            @Override
            public void onComplete() {
                super.onComplete();
            }

            @Override
            public void onError(UpdateAccountContextResultStatus updateAccountContextResultStatus) {
                super.onError(updateAccountContextResultStatus);
                // The status may be null, so name() is read only after the check.
                if (updateAccountContextResultStatus != null) {
                    Log.i(ProfilesInfoPresenter.class.getSimpleName(), updateAccountContextResultStatus.name());
                } else {
                    Log.i(ProfilesInfoPresenter.class.getSimpleName(), "Internal error");
                }

                mProfilesInfoView.onSaveProfileInformationError();
            }

            @Override
            public void onSuccess(Void aVoid) {
                super.onSuccess(aVoid);
                mProfilesInfoView.onSaveProfileInformationSuccess();
            }
        });
    }

}
