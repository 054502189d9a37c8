/*
 * onCreate finds and wires the views, then asks a ProfilesInfoPresenter to fetch the account. The
 * presenter answers through the ProfilesInfoView methods at the end, most of which post their work
 * with runOnUiThread. The fetched UserAccount is shared state: the form edits the chosen Profile
 * in place, adds new children to its profile list, and hands the whole account to the presenter on
 * each save. A non-null mProfile means the form is showing, and back uses that to choose between
 * leaving the form and ending the flow. Counters of new, changed and incomplete saves feed the
 * analytics events logged along the way.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.anylitics.AnalyticsManager;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.bo.KiwiBOImpl;
import com.drabeza.playkids.account.business.manager.CallbackManager;
import com.drabeza.playkids.account.business.manager.CallbackManagerImpl;
import com.drabeza.playkids.account.business.manager.ProfilesFlowManager;
import com.drabeza.playkids.account.data.model.AnalyticsEvents;
import com.drabeza.playkids.account.data.model.Avatar;
import com.drabeza.playkids.account.data.model.ChildPreference;
import com.drabeza.playkids.account.data.model.Preference;
import com.drabeza.playkids.account.data.model.Profile;
import com.drabeza.playkids.account.data.model.UserAccount;
import com.drabeza.playkids.account.presentation.adapter.PreferenceAdapter;
import com.drabeza.playkids.account.presentation.adapter.ProfileAdapter;
import com.drabeza.playkids.account.presentation.custom.AvatarDialog;
import com.drabeza.playkids.account.presentation.custom.LoadingDialog;
import com.drabeza.playkids.account.presentation.presenter.ProfilesInfoPresenter;
import com.drabeza.playkids.account.presentation.view.ProfilesInfoView;
import com.drabeza.playkids.account.util.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The account's children: a list, and a form that adds a child or edits one (name, birth date,
 * avatar and, when the host set child preferences, favorites). Each saved child is written to the
 * account context at once. Done ends the screen with RESULT_OK; started by the SDK rather than by
 * an activity, the result also goes to the callback registered with ProfilesFlowManager.
 */
public class ProfilesInfoActivity extends BaseActivity implements ProfilesInfoView {

    public static String FLOW_EXTRA = "flow_extra";
    public static String LOGIN_FLOW = "login_flow";
    public static String SETTINGS_FLOW = "settings_flow";

    private ProfilesInfoPresenter mProfilesInfoPresenter;
    /**
     * Null until the fetch succeeds. The add button and the list rows only appear after that, so
     * openForm, saveProfile and restoreProfile, which all dereference it, cannot run earlier.
     */
    private UserAccount mUserAccount;
    private ProfileAdapter mProfileAdapter;
    /**
     * A new dialog is created by each showLoading and dismissed by whichever save callback
     * arrives.
     */
    private LoadingDialog mLoadingDialog;

    private CoordinatorLayout mCoordinatorLayoutSnackbarContainer;
    private View mViewProfilesList;
    private View mViewProfileForm;
    private View mProgressBar;
    private TextView mTextViewEmpty;
    private FloatingActionButton mFabAddProfile;
    private ImageView mImageViewAvatar;
    private EditText mEditTextNickname;
    private Button mButtonBirthDate;
    private TextView mTextViewPreferences;
    private RecyclerView mRecyclerViewPreferences;

    // The child in the form (null while the list shows) and the form's values
    private Profile mProfile;
    private boolean mIsNewProfile;
    /**
     * The form's avatar and birth date are held here, not in mProfile, until saveProfile writes
     * them into the profile.
     */
    private String mAvatarPath;
    private String mBirthDate;
    /**
     * Copies of the host's preferences whose selected flags are the form's choices; the profile's
     * own list is only replaced on save.
     */
    private List<Preference> mPreferenceList = new ArrayList<>();

    // The child's values when the form opened, put back if the form is dismissed unsaved
    private String mOriginalNickname;
    private String mOriginalBirthDate;
    private String mOriginalAvatarPath;
    /**
     * saveProfile assigns a freshly built list rather than editing this one, so this reference
     * still holds the selection from when the form opened.
     */
    private List<Preference> mOriginalPreferenceList;
    // A save is in flight: the server may already hold the form's values
    private boolean mSaving;

    // Analytics counters
    private int mNewCount = 0;
    private int mChangedCount = 0;
    private int mEmptyAvatarCount = 0;
    private int mEmptyNicknameCount = 0;
    private int mEmptyBirthDateCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_profiles_info);
        findViews();
        configBaseViews(true);
        configViews();
        mProfilesInfoPresenter = new ProfilesInfoPresenter(this, this, new KiwiBOImpl());
        mProfilesInfoPresenter.fetchProfileInformation();
        logEvent(AnalyticsEvents.ChildrenProfilesOpen.NAME, new HashMap<String, String>());
    }

    @Override
    public void onBackPressed() {
        if (mProfile != null) {
            // Leaving a new child's form reports how often each field was missing on save; leaving
            // an edit reports which fields differ from the profile's stored values.
            logEvent(mIsNewProfile ? AnalyticsEvents.NewChildProfileDismiss.NAME : AnalyticsEvents.EditChildProfileDismiss.NAME,
                    mIsNewProfile ? emptyFieldCounts() : changes());
            // While a save is in flight, the values already sent stay in place. Otherwise a new
            // child is taken out of the account list and an edited child gets its opening values
            // back.
            if (!mSaving) restoreProfile();
            closeForm();
        } else {
            // Back with the list showing ends the flow as cancelled, running the same analytics
            // and callback path as Done.
            finishFlow(RESULT_CANCELED);
        }
    }

    private void findViews() {
        mCoordinatorLayoutSnackbarContainer = (CoordinatorLayout) findViewById(R.id.coordinatorLayout_snackbar_container);
        mViewProfilesList = findViewById(R.id.linearLayout_profiles_list);
        mViewProfileForm = findViewById(R.id.scrollview);
        mProgressBar = findViewById(R.id.progressBar_profiles);
        mTextViewEmpty = (TextView) findViewById(R.id.textView_profiles_empty);
        mFabAddProfile = (FloatingActionButton) findViewById(R.id.fab_add_profile);
        mImageViewAvatar = (ImageView) findViewById(R.id.imageView_profile_avatar);
        mEditTextNickname = (EditText) findViewById(R.id.editText_profile_nickname);
        mButtonBirthDate = (Button) findViewById(R.id.button_profile_birthdate);
        mTextViewPreferences = (TextView) findViewById(R.id.textView_profile_preferences);
        mRecyclerViewPreferences = (RecyclerView) findViewById(R.id.recyclerView_profile_preferences);
    }

    private void configViews() {
        RecyclerView recyclerViewProfiles = (RecyclerView) findViewById(R.id.recyclerView_profiles);
        recyclerViewProfiles.setLayoutManager(new LinearLayoutManager(this));
        mProfileAdapter = new ProfileAdapter(new ArrayList<Profile>());
        // A tap passes the Profile object from the account's own list, so a saved edit appears in
        // the list without copying anything.
        mProfileAdapter.setOnProfileClickListener(new ProfileAdapter.OnProfileClickListener() {
            @Override
            public void onProfileClick(Profile profile, View imageViewSharedElement) {
                openForm(profile);
            }
        });
        recyclerViewProfiles.setAdapter(mProfileAdapter);
        // Preferences are laid out three to a row.
        mRecyclerViewPreferences.setLayoutManager(new GridLayoutManager(this, 3));

        // Children can be added once the account is known.
        mFabAddProfile.setVisibility(View.GONE);
        configFabDrawable(mFabAddProfile);
        mFabAddProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null tells openForm to start a new child.
                openForm(null);
            }
        });

        Button buttonDone = (Button) findViewById(R.id.button_profiles_done);
        configNormalButtonDrawable(buttonDone);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFlow(RESULT_OK);
            }
        });

        Button buttonAvatar = (Button) findViewById(R.id.button_profile_avatar);
        configLinkedButtonDrawable(buttonAvatar);
        buttonAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AvatarDialog avatarDialog = new AvatarDialog(ProfilesInfoActivity.this, getString(R.string.ACCOUNT_PROFILE_AVATAR));
                avatarDialog.setOnAvatarClickListener(new AvatarDialog.OnAvatarClickListener() {
                    @Override
                    public void onAvatarClick(Avatar avatar) {
                        // Only the avatar's name is kept; mProfile does not change until save.
                        setAvatar(avatar.getName());
                        avatarDialog.dismiss();
                    }
                });
                avatarDialog.show();
            }
        });

        configLinkedButtonDrawable(mButtonBirthDate);
        mButtonBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not on the child's stored birth date.
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(ProfilesInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePickerDialog months are zero-based, hence the +1. For example, 5
                        // March 2015 arrives as 2015, 2, 5 and is stored as "05-03-2015".
                        // Locale.US keeps the digits ASCII whatever the device locale.
                        setBirthDate(String.format(Locale.US, "%02d-%02d-%04d", dayOfMonth, month + 1, year));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        Button buttonSave = (Button) findViewById(R.id.button_profile_save);
        configNormalButtonDrawable(buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    /**
     * Puts the form on one child, or on a new Profile when given null. It records the child's
     * current values for restoreProfile, resets the per-form empty counters and fills the fields
     * through setAvatar and setBirthDate so the shown values and the mAvatarPath and mBirthDate
     * fields agree. It then builds the preference grid and swaps the list for the form.
     */
    private void openForm(Profile profile) {
        mIsNewProfile = profile == null;
        mProfile = mIsNewProfile ? new Profile() : profile;
        if (mIsNewProfile) {
            // A new child gets a random UUID before its first save, so it already carries an id
            // when it is added to the account and sent.
            mProfile.setUUID(UUID.randomUUID().toString());
        }
        mOriginalNickname = mProfile.getNickname();
        mOriginalBirthDate = mProfile.getBirthDate();
        mOriginalAvatarPath = mProfile.getAvatarPath();
        mOriginalPreferenceList = mProfile.getPreferenceList();
        mEmptyAvatarCount = 0;
        mEmptyNicknameCount = 0;
        mEmptyBirthDateCount = 0;
        mEditTextNickname.setText(mProfile.getNickname());
        setAvatar(mProfile.getAvatarPath());
        setBirthDate(mProfile.getBirthDate());

        // When the host set no child preference, the label is hidden and the grid gets an empty
        // list.
        ChildPreference childPreference = PlaykidsAccountSDK.getChildPreference();
        mPreferenceList = new ArrayList<>();
        if (childPreference != null) {
            for (Preference preference : childPreference.getPreferenceList()) {
                // Selection is set on a copy, so ticking boxes never alters the host's preference
                // objects. A copy starts selected when the profile's list contains the host's
                // preference, as judged by equals.
                Preference copy = preference.createCopy();
                copy.setSelected(mProfile.getPreferenceList().contains(preference));
                mPreferenceList.add(copy);
            }
            // The label is looked up with the plain language code, such as "en", not upper-cased.
            mTextViewPreferences.setText(childPreference.getLabel(Locale.getDefault().getLanguage()));
        }
        mTextViewPreferences.setVisibility(childPreference != null ? View.VISIBLE : View.GONE);
        mRecyclerViewPreferences.setAdapter(new PreferenceAdapter(mPreferenceList));

        mViewProfilesList.setVisibility(View.GONE);
        mFabAddProfile.setVisibility(View.GONE);
        mViewProfileForm.setVisibility(View.VISIBLE);
        logEvent(mIsNewProfile ? AnalyticsEvents.NewChildProfileOpen.NAME : AnalyticsEvents.EditChildProfileOpen.NAME,
                new HashMap<String, String>());
    }

    /**
     * For a new child, remove deletes it from the account list if a failed save had added it, and
     * does nothing if validation stopped the save first. For an edit, the opening values are
     * written back, because a failed save has already put the form's values into this shared
     * object.
     */
    private void restoreProfile() {
        if (mIsNewProfile) {
            mUserAccount.getProfileList().remove(mProfile);
        } else {
            mProfile.setNickname(mOriginalNickname);
            mProfile.setBirthDate(mOriginalBirthDate);
            mProfile.setAvatarPath(mOriginalAvatarPath);
            mProfile.setPreferenceList(mOriginalPreferenceList);
        }
    }

    private void closeForm() {
        // Clearing mProfile puts back in list mode for the next back press.
        mProfile = null;
        mViewProfileForm.setVisibility(View.GONE);
        mViewProfilesList.setVisibility(View.VISIBLE);
        mFabAddProfile.setVisibility(View.VISIBLE);
    }

    /**
     * A resource id above zero means the name resolved to an avatar drawable, which is shown on
     * its colour. Any other id shows the placeholder with a zero, fully transparent, background.
     */
    private void setAvatar(String avatarPath) {
        mAvatarPath = avatarPath;
        int resourceId = AppUtil.getAvatarResourceId(avatarPath, this);
        mImageViewAvatar.setImageResource(resourceId > 0 ? resourceId : R.drawable.icon_avatar_place_holder);
        mImageViewAvatar.setBackgroundColor(resourceId > 0 ? AppUtil.getAvatarBackGround(avatarPath) : 0);
    }

    /**
     * @param birthDate in the "dd-MM-yyyy" form kept in the profile; shown as "MMM dd, yyyy"
     */
    private void setBirthDate(String birthDate) {
        mBirthDate = birthDate;
        // An empty or null date shows the button's prompt text instead of a formatted date.
        mButtonBirthDate.setText(TextUtils.isEmpty(birthDate) ? getString(R.string.ACCOUNT_PROFILE_BIRTHDATE)
                : AppUtil.transformSmallDateToMedium(birthDate));
    }

    /**
     * All three fields are required. Each missing field bumps its own counter before one snackbar
     * is shown; for example, a blank nickname with no date adds one to both counters. trim() makes
     * a nickname of only spaces count as empty.
     */
    private void saveProfile() {
        String nickname = mEditTextNickname.getText().toString().trim();
        if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(mBirthDate) || TextUtils.isEmpty(mAvatarPath)) {
            if (TextUtils.isEmpty(nickname)) mEmptyNicknameCount++;
            if (TextUtils.isEmpty(mBirthDate)) mEmptyBirthDateCount++;
            if (TextUtils.isEmpty(mAvatarPath)) mEmptyAvatarCount++;
            showErrorMessage(getString(R.string.ACCOUNT_PROFILE_INCOMPLETE), mCoordinatorLayoutSnackbarContainer);
            return;
        }
        if (mIsNewProfile) {
            // A save tried again after a failed one finds the child in the list already.
            if (!mUserAccount.getProfileList().contains(mProfile)) {
                logEvent(AnalyticsEvents.NewChildProfileSuccess.NAME, emptyFieldCounts());
                mUserAccount.getProfileList().add(mProfile);
            }
        } else {
            // changes() compares the form with the profile's stored values, so it must run before
            // the next lines overwrite them; afterwards every field would read as unchanged.
            logEvent(AnalyticsEvents.EditChildProfileSave.NAME, changes());
        }
        mProfile.setNickname(nickname);
        mProfile.setBirthDate(mBirthDate);
        mProfile.setAvatarPath(mAvatarPath);
        // Without host preferences the profile's existing preference list is left untouched.
        if (PlaykidsAccountSDK.getChildPreference() != null) {
            List<Preference> selected = new ArrayList<>();
            for (Preference preference : mPreferenceList) {
                if (preference.isSelected()) selected.add(preference);
            }
            mProfile.setPreferenceList(selected);
        }
        // Set before sending so that a back press during the request does not roll back values the
        // server may already hold.
        mSaving = true;
        // The whole account, with every child, is handed to the presenter, not just this profile.
        mProfilesInfoPresenter.saveProfileInformation(mUserAccount);
    }

    /**
     * Logs the screen's closing totals, then sets the result. CHILDREN_COUNT is the account's list
     * size, or 0 if the fetch never succeeded. The deleted count is always "0", since this screen
     * offers no delete.
     */
    private void finishFlow(int resultCode) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(AnalyticsEvents.ChildrenProfilesDismiss.Attribute.CHILDREN_COUNT,
                String.valueOf(mUserAccount != null ? mUserAccount.getProfileList().size() : 0));
        attributes.put(AnalyticsEvents.ChildrenProfilesDismiss.Attribute.CHILDREN_COUNT_NEW, String.valueOf(mNewCount));
        attributes.put(AnalyticsEvents.ChildrenProfilesDismiss.Attribute.CHILDREN_COUNT_CHANGED, String.valueOf(mChangedCount));
        attributes.put(AnalyticsEvents.ChildrenProfilesDismiss.Attribute.CHILDREN_COUNT_DELETED, "0");
        logEvent(AnalyticsEvents.ChildrenProfilesDismiss.NAME, attributes);

        setResult(resultCode);
        CallbackManager callbackManager = ProfilesFlowManager.getInstance().getCallbackManager();
        // getCallingActivity is null when the screen was not started for a result, which is when
        // the result is passed to the registered callback under the profile-flow request code,
        // with no data intent.
        if (getCallingActivity() == null && callbackManager != null) {
            callbackManager.onActivityResult(CallbackManagerImpl.RequestCodeOffset.ProfileFlow.toRequestCode(), resultCode, null);
        }
        finish();
    }

    /**
     * Counts how many save attempts in this form found each field empty, logged on a new child's
     * success or dismissal.
     */
    private Map<String, String> emptyFieldCounts() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(AnalyticsEvents.NewChildProfileSuccess.Attribute.ERROR_EMPTY_AVATAR, String.valueOf(mEmptyAvatarCount));
        attributes.put(AnalyticsEvents.NewChildProfileSuccess.Attribute.ERROR_EMPTY_NICKNAME, String.valueOf(mEmptyNicknameCount));
        attributes.put(AnalyticsEvents.NewChildProfileSuccess.Attribute.ERROR_EMPTY_BIRTHDATE, String.valueOf(mEmptyBirthDateCount));
        return attributes;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a field missing both in the form and in the
     * profile counts as unchanged.
     */
    private Map<String, String> changes() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(AnalyticsEvents.EditChildProfileSave.Attribute.CHANGE_AVATAR,
                TextUtils.equals(mAvatarPath, mProfile.getAvatarPath()) ? AnalyticsEvents.EditChildProfileSave.Value.FALSE : AnalyticsEvents.EditChildProfileSave.Value.TRUE);
        attributes.put(AnalyticsEvents.EditChildProfileSave.Attribute.CHANGE_NICKNAME,
                TextUtils.equals(mEditTextNickname.getText().toString().trim(), mProfile.getNickname()) ? AnalyticsEvents.EditChildProfileSave.Value.FALSE : AnalyticsEvents.EditChildProfileSave.Value.TRUE);
        attributes.put(AnalyticsEvents.EditChildProfileSave.Attribute.CHANGE_BIRTHDATE,
                TextUtils.equals(mBirthDate, mProfile.getBirthDate()) ? AnalyticsEvents.EditChildProfileSave.Value.FALSE : AnalyticsEvents.EditChildProfileSave.Value.TRUE);
        return attributes;
    }

    /**
     * Every children-profile event carries the device orientation and type, under the same keys.
     */
    private void logEvent(String eventName, Map<String, String> attributes) {
        // The caller's map is changed in place, which is why every call site passes a map of its
        // own.
        attributes.put(AnalyticsEvents.ChildrenProfilesOpen.Attribute.DEVICE_ORIENTATION, isLandscape() ?
                AnalyticsEvents.ChildrenProfilesOpen.Value.LANDSCAPE : AnalyticsEvents.ChildrenProfilesOpen.Value.PORTRAIT);
        attributes.put(AnalyticsEvents.ChildrenProfilesOpen.Attribute.DEVICE_TYPE, isTablet() ?
                AnalyticsEvents.ChildrenProfilesOpen.Value.TABLET : AnalyticsEvents.ChildrenProfilesOpen.Value.SMARTPHONE);
        AnalyticsManager.getInstance().logEvent(eventName, attributes);
    }

    @Override
    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        // runOnUiThread runs the change at once when already on the UI thread and otherwise queues
        // it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onFetchProfileInformationInError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorMessage(getString(R.string.ACCOUNT_PROFILES_FETCH_ERROR), mCoordinatorLayoutSnackbarContainer);
            }
        });
    }

    @Override
    public void showEmptyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextViewEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideEmptyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextViewEmpty.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onFetchProfileInformationSuccess(final UserAccount userAccount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The account is kept only here, and the add button appears only once it is known.
                mUserAccount = userAccount;
                // An account fetched before its email was written gets the one the flow passed on.
                String email = getIntent().getStringExtra("email");
                if (TextUtils.isEmpty(mUserAccount.getEmail()) && !TextUtils.isEmpty(email)) {
                    mUserAccount.setEmail(email);
                }
                // The adapter is given the account's own list, the same one saveProfile adds to.
                mProfileAdapter.updateAdapter(mUserAccount.getProfileList());
                mFabAddProfile.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void showLoading() {
        mLoadingDialog = new LoadingDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mLoadingDialog.showInitialState(getString(R.string.ACCOUNT_PROFILE_SAVING), getString(R.string.LOADING_SUBTITLE));
    }

    @Override
    public void onSaveProfileInformationError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The form stays open with its values so the user can press save again; a new
                // child is already in the list, so the retry does not add it twice.
                mSaving = false;
                mLoadingDialog.dismiss();
                showErrorMessage(getString(R.string.ERROR_REQUEST_GENERIC), mCoordinatorLayoutSnackbarContainer);
            }
        });
    }

    @Override
    public void onSaveProfileInformationSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSaving = false;
                mLoadingDialog.dismiss();
                // mIsNewProfile still describes the form just saved, since closeForm has not run
                // yet.
                if (mIsNewProfile) {
                    mNewCount++;
                } else {
                    mChangedCount++;
                }
                closeForm();
                // A successful save means the account has at least one child, so the empty text is
                // hidden without asking the presenter.
                mTextViewEmpty.setVisibility(View.GONE);
                mProfileAdapter.updateAdapter(mUserAccount.getProfileList());
            }
        });
    }
}
