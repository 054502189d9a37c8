/*
 * Shows the chat users who are parents, other than the current user, in a list sorted and grouped
 * by the first letter of their names, and lets several of them be deleted at once. The activity
 * switches between a browsing state and a deletion state. The edit menu item enters the deletion
 * state, and the back and home buttons leave it. Pressing delete starts a background thread that
 * sends one remote delete request for each checked row through a two-thread pool. Each row whose
 * request succeeds is removed from the adapter, and after waiting the screen returns to browsing
 * on the UI thread.
 */
package com.drabeza.playkids.talk.activities.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.common.PKTProgressDialog;
import com.drabeza.playkids.talk.adapters.ManageContactAdapter;
import com.drabeza.playkids.talk.helper.PKTQuiverHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PKTSettingsContactsActivity extends PKTBaseActivity {

    private final String LOG_TAG = PKTSettingsContactsActivity.class.getSimpleName();

    private ActionBar mActionBar;
    private MenuItem mMenuEdit;
    private MenuItem mMenuDelete;

    /**
     * Decides what back does: in the deletion state it returns to browsing, otherwise it closes
     * the screen.
     */
    private STATES mState;
    /**
     * Used both to resolve the display names shown in the list and as the owner id in delete
     * requests.
     */
    private PKTUser mParent;
    private List<PKTUser> mListOfParents;

    private ManageContactAdapter mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_settings_contacts);

        configureToolbar(getString(R.string.PKT_SETTINGS_ACCOUNT_MANAGE), PKTLayoutUtils.NavigationButtons.Close,
                R.id.settings_account_contacts_toolbar, R.id.settings_contact_contacts_elevationSub, 20,
                Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf"));

        mActionBar = getSupportActionBar();

        mListView = (ListView) findViewById(R.id.settings_contact_contacts_list);

        mParent = PKTChatManager.getInstance().getParent();

        // The edit and delete menu fields are only assigned in onCreateOptionsMenu, so the
        // state-switching methods rely on the menu having been created first.
        mState = STATES.CONTACTS;

        initListAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings_contacts, menu);
        mMenuEdit = menu.findItem(R.id.pkt_menu_settigns_contacts_edit);
        mMenuDelete = menu.findItem(R.id.pkt_menu_settigns_contacts_delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.pkt_menu_settigns_contacts_edit:
                setDeletionState();
                break;

            case R.id.pkt_menu_settigns_contacts_delete:
                deleteSelectedContacts();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // The home button also lands here, so both the home and back buttons cancel the deletion
        // state instead of closing the screen.
        if (mState == STATES.DELETING) {
            setContactsState();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.animator.stay, R.animator.slide_out);
        }
    }

    private void initListAdapter() {
        mAdapter = new ManageContactAdapter(this, mParent);

        mListOfParents = new ArrayList<>();
        List<PKTUser> contacts = PKTChatManager.getInstance().getChatUsers();

        PKTUser currentUser = PKTChatManager.getInstance().getCurrentUser();

        // Creating a copy of the list with only parents
        for (PKTUser u : contacts) {
            if (u.isParent() && !u.equals(currentUser))
                mListOfParents.add(u);
        }

        // Sorting the list by first letter of names
        Collections.sort(mListOfParents, new Sorter());

        // Starts empty so that the first user always opens a section, since a one-character letter
        // never equals it.
        String lastLetter = "";

        for (PKTUser p : mListOfParents) {

            if (!p.equals(PKTChatManager.getInstance().getCurrentUser())) {

                // Example: the sorted names Ana, Alice and Bruno give the letters A, A and B, so
                // headers are added only before Ana and Bruno.
                String firstLetter = p.nameForUser(mParent).substring(0,1);

                // A new section starts whenever the first letter changes
                if (!firstLetter.equals(lastLetter)) {
                    // The section's first user is passed to the header and then added again below
                    // as a regular row.
                    mAdapter.addSectionHeaderItem(p);
                }

                mAdapter.addItem(p);
                lastLetter = firstLetter;
            }
        }

        mListView.setAdapter(mAdapter);
    }

    private void setDeletionState() {
        mState = STATES.DELETING;

        // Swaps the edit action for the delete action and turns on the adapter's selection mode,
        // so rows can be checked.
        mMenuDelete.setVisible(true);
        mMenuEdit.setVisible(false);
        mAdapter.setDeletionEnabled(true);

        PKTLayoutUtils.setActionBarNavigation(mActionBar, PKTLayoutUtils.NavigationButtons.ArrowBack);

        mAdapter.notifyDataSetChanged();
    }

    private void setContactsState () {
        mState = STATES.CONTACTS;

        PKTLayoutUtils.setActionBarNavigation(mActionBar, PKTLayoutUtils.NavigationButtons.Close);

        mMenuDelete.setVisible(false);
        mMenuEdit.setVisible(true);
        mAdapter.setDeletionEnabled(false);
        mAdapter.notifyDataSetChanged();
    }

    private void deleteSelectedContacts() {
        final PKTProgressDialog progress = new PKTProgressDialog(this);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // Runs off the UI thread because the method blocks below, for as long as forty seconds in
        // total, while it waits for the requests.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With two worker threads, at most two delete calls are being issued at the same
                // moment.
                ExecutorService executor = Executors.newFixedThreadPool(2);

                SparseBooleanArray checkStates = mAdapter.getCheckStates();
                // Starts with zero permits. Every callback, on success or failure, releases one
                // permit, so acquiring requested permits waits for an answer to each request.
                final Semaphore finished = new Semaphore(0);
                int requested = 0;

                // Check states are keyed by adapter position, so rows are read by their index in
                // the adapter.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (checkStates.get(i)) {

                        final PKTUser deletedUser = mAdapter.getItem(i);
                        // Counted while queuing, so it always equals the number of permits the
                        // callbacks will release.
                        requested++;
                        final PKTQuiverHelper quiver = PKTQuiverHelper.getInstance(PKTSettingsContactsActivity.this);

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {

                                quiver.deleteContact(deletedUser.id(), mParent.id(), new Callback<Void>() {
                                    @Override
                                    public void success(Void aVoid, Response response) {
                                        // Only successful deletions are removed from the adapter,
                                        // and failed rows stay in the list.
                                        mAdapter.removeItem(deletedUser);
                                        finished.release();
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        Log.e(LOG_TAG, "Error deleting contact.");
                                        if (error != null)
                                            Log.e(LOG_TAG, "Error message: " + error.getMessage());
                                        finished.release();
                                    }
                                });
                            }
                        });
                    }
                }

                // shutdown accepts no new tasks but lets the queued ones run. The tasks only start
                // the calls, so their answers are awaited separately through the semaphore.
                executor.shutdown();
                try {
                    executor.awaitTermination(20000, TimeUnit.MILLISECONDS);
                    // Waits up to twenty more seconds for all answers. The screen returns to
                    // browsing whether or not every answer arrived.
                    finished.tryAcquire(requested, 20000, TimeUnit.MILLISECONDS);

                    // Changing the menu, the dialog and the list must happen on the main thread.
                    PKTSettingsContactsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setContactsState();
                            progress.dismiss();
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (InterruptedException ie) { }

            }
        }).start();
    }

    @Override
    public String screenName() {
        return "Settings | Manage Contacts";
    }

    /**
     * The two modes of the screen, tracked in mState.
     */
    private enum STATES {
        CONTACTS,
        DELETING
    }

    /**
     * Compares only the first character of each name as displayed to mParent, using
     * String.compareTo. The order is therefore case-sensitive: 'Z' (90) comes before 'b' (98).
     * Collections.sort is stable, so names that share a first letter keep their original order.
     */
    class Sorter implements Comparator<PKTUser>
    {
        @Override
        public int compare(PKTUser left, PKTUser right) {
            return left.nameForUser(mParent).substring(0,1).compareTo(right.nameForUser(mParent).substring(0,1));
        }
    }
}
