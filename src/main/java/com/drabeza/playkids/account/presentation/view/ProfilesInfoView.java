/*
 * Screen that fetches and saves a user's profile information. It covers progress and empty states
 * while fetching, the fetched UserAccount, and the outcome of a save.
 */
package com.drabeza.playkids.account.presentation.view;

import com.drabeza.playkids.account.data.model.UserAccount;

public interface ProfilesInfoView {

    void showProgressBar();

    void hideProgressBar();

    void onFetchProfileInformationInError();

    void showEmptyView();

    void hideEmptyView();

    void onFetchProfileInformationSuccess(UserAccount userAccount);

    void showLoading();

    void onSaveProfileInformationError();

    void onSaveProfileInformationSuccess();
}
