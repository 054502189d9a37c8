/*
 * Loads the signed-in user's contacts from the remote API and caches them in the local user store,
 * and reads or upserts single users in that store. fetchContacts does its work in a background
 * task: it reads the current user id, asks the API for that user's contacts, inserts a successful
 * result locally and then passes the same list to the caller's ContactCallback. A failure passes
 * only the response's error to the callback. The local reads and saveUser go straight to the DAO
 * created in the constructor.
 */
package com.drabeza.android.potsdam.business.contact;

import android.content.Context;

import com.drabeza.android.potsdam.api.PotsdamApi;
import com.drabeza.android.potsdam.api.PotsdamApiCallback;
import com.drabeza.android.potsdam.api.PotsdamApiClient;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.auth.AuthenticationPreferences;
import com.drabeza.android.potsdam.business.background.BackgroundOrchestrator;
import com.drabeza.android.potsdam.business.background.BackgroundTask;
import com.drabeza.android.potsdam.data.dao.user.PotsdamUserDAO;
import com.drabeza.android.potsdam.utils.http.PotsdamError;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;

import java.util.List;

public class PotsdamContactBO {

    // region attributes
    private PotsdamApi mPotsdamApi;
    private PotsdamUserDAO mPotsdamUserDAO;
    private Context mContext;
    // endregion

    // region interfaces
    public interface ContactCallback {
        public void onContactLoadSuccess(List<PotsdamUser> contacts);
        public void onContactLoadError(PotsdamError error);
    }
    // endregion

    public PotsdamContactBO(Context context) {
        mPotsdamUserDAO = new PotsdamUserDAO(context);
        mPotsdamApi = new PotsdamApiClient(context);
        mContext = context;
    }

    public void fetchContacts(final ContactCallback callback) {
        new BackgroundOrchestrator().run(new BackgroundTask() {
            @Override
            public void async() {
                AuthenticationPreferences preferences = new AuthenticationPreferences(mContext);
                // The user id is read inside the background task, not when fetchContacts is
                // called.
                String userId = preferences.user().userId();
                mPotsdamApi.loadContacts(userId, new PotsdamApiCallback<List<PotsdamUser>>() {
                    @Override
                    public void success(List<PotsdamUser> contacts) {
                        // The local insert is started before the callback is called, with the same
                        // list instance the caller receives.
                        mPotsdamUserDAO.insertList(contacts);
                        callback.onContactLoadSuccess(contacts);
                    }

                    @Override
                    public void failure(PotsdamResponse response) {
                        callback.onContactLoadError(response.error());
                    }
                });
            }
        });
    }

    public List<PotsdamUser> fetchLocalUsers() {
        List<PotsdamUser> result = mPotsdamUserDAO.queryAll();
        return result;
    }

    public PotsdamUser fetchLocalUserById(String id) {
        PotsdamUser result = mPotsdamUserDAO.query(id);
        return result;
    }

    /**
     * Upsert keyed on user.id(): when the lookup returns null the user is inserted, otherwise the
     * stored row is updated from the passed user.
     */
    public void saveUser(PotsdamUser user) {
        PotsdamUser contact = mPotsdamUserDAO.query(user.id());
        if (contact == null) {
            mPotsdamUserDAO.insert(user);
        } else {
            mPotsdamUserDAO.update(user);
        }
    }

}
