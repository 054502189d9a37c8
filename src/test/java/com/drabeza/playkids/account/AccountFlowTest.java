/*
 * Walks the account SDK's screens under Robolectric the way a user would. An SDK start call
 * records an intent, the test builds the activity from it, drives its views with the
 * AccountTestSupport helpers, and passes each child activity back to the flow with returnResult.
 * One test follows the full flow from the intro screen through the parental gate, sign-up and
 * profiles to the host callback. Another checks the country-dependent login button and the legal
 * texts. The last adds and edits a child profile, switching the network off and on around the
 * saves.
 */
package com.drabeza.playkids.account;

import static com.drabeza.playkids.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.business.manager.AccountFlowManager;
import com.drabeza.playkids.account.business.manager.CallbackManager;
import com.drabeza.playkids.account.business.manager.ProfilesFlowManager;
import com.drabeza.playkids.account.data.model.PreferenceApplicationID;
import com.drabeza.playkids.account.data.model.Profile;
import com.drabeza.playkids.account.presentation.activities.AccountFlowActivity;
import com.drabeza.playkids.account.presentation.activities.KiwiSignUpActivity;
import com.drabeza.playkids.account.presentation.activities.ParentalGateActivity;
import com.drabeza.playkids.account.presentation.activities.PrivacyPolicyAndTermsActivity;
import com.drabeza.playkids.account.presentation.activities.ProfilesInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account flow and the child profiles, from the SDK's start calls to the host's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a freshly initialised SDK.
        initializeSdk();
    }

    @Test
    public void accountFlowGoesThroughTheGateSignUpAndProfilesToTheHostCallback() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        // The callback is registered before the flow starts, so the flow's final success reaches
        // it; result stays null if it never fires.
        AccountFlowManager.getInstance().registerCallback(CallbackManager.Factory.create(), new ResultCallback<Void, Void>() {
            @Override
            public void onSuccess(Void nothing) {
                result.set("done");
            }
        });
        PlaykidsAccountSDK.setCountry("BR");
        PlaykidsAccountSDK.startAccountFlow();
        // Robolectric does not create the started activity, so the test takes the intent from the
        // application and builds the activity from it.
        AccountFlowActivity flow = start(AccountFlowActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Chat with your family", text(flow, R.id.textView_creative_title));
        // With country BR, the intro shows three cards and the facebook login button stays
        // visible.
        assertEquals(3, ((RecyclerView) flow.findViewById(R.id.recyclerView_creative_card)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, flow.findViewById(R.id.button_facebook_login).getVisibility());

        click(flow, R.id.button_kiwi_signup);
        ParentalGateActivity gate = startNext(flow, ParentalGateActivity.class);
        // The gate asks a random multiplication. The test parses both factors and types their
        // product; for example, "7 × 8 = ?" gets "56".
        Matcher question = Pattern.compile("(\\d+) × (\\d+) = \\?").matcher(text(gate, R.id.textView_parental_gate_question));
        assertTrue(question.matches());
        type(gate, R.id.editText_parental_gate_answer, String.valueOf(Integer.parseInt(question.group(1)) * Integer.parseInt(question.group(2))));
        click(gate, R.id.button_parental_gate_confirm);
        // After the gate's result reaches the flow, the flow is expected to start the sign-up
        // screen next.
        returnResult(flow, gate);

        KiwiSignUpActivity signUp = startNext(flow, KiwiSignUpActivity.class);
        type(signUp, R.id.editText_user_name, "dora@example.com");
        type(signUp, R.id.editText_password, "secret1");
        click(signUp, R.id.button_login);
        // Sign-up completes asynchronously, and the activity finishing marks success.
        waitUntil(signUp::isFinishing);
        returnResult(flow, signUp);

        ProfilesInfoActivity profiles = startNext(flow, ProfilesInfoActivity.class);
        // The email typed at sign-up is passed to the profiles screen as the "email" extra.
        assertEquals("dora@example.com", profiles.getIntent().getStringExtra("email"));
        click(profiles, R.id.button_profiles_done);
        returnResult(flow, profiles);
        assertEquals("done", result.get());
        // Done on the profiles screen ends the whole flow: the host callback fires and the flow
        // activity finishes.
        assertTrue(flow.isFinishing());
    }

    @Test
    public void noFacebookInTheUnitedStatesAndThePrivacyScreenShowsTheThemeTexts() throws Exception {
        // Lower-case "us" must still hide the button, so the country check ignores case.
        PlaykidsAccountSDK.setCountry("us");
        AccountFlowActivity flow = start(AccountFlowActivity.class, new Intent());
        assertEquals(View.GONE, flow.findViewById(R.id.button_facebook_login).getVisibility());

        click(flow, R.id.button_privacy_police_and_terms);
        // The privacy button starts PrivacyPolicyAndTermsActivity, which shows the SDK's default
        // theme texts.
        PrivacyPolicyAndTermsActivity privacy = start(PrivacyPolicyAndTermsActivity.class, shadowOf(flow).getNextStartedActivity());
        assertTrue(text(privacy, R.id.textView_privacy_policy).startsWith("This is the account SDK's default privacy policy"));
        assertTrue(text(privacy, R.id.textView_terms).startsWith("These are the account SDK's default terms of use"));
        click(privacy, R.id.button_terms_link);
        Intent link = shadowOf(privacy).getNextStartedActivity();
        // The terms link opens its URL through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/terms", link.getDataString());
    }

    @Test
    public void profilesAddAndEditAChildInTheAccountContext() throws Exception {
        // A signed-in account is needed, so that saved children have an account to belong to.
        signUpAndIn("eva@example.com", "secret1");
        // Both preferences are set before startProfilesFlow, so the profiles screen starts with
        // them in place.
        PlaykidsAccountSDK.setChildPreference("account_child_preferences");
        PlaykidsAccountSDK.setPreferenceApplicationID(PreferenceApplicationID.PLAYKIDS_TALK);
        final AtomicReference<String> result = new AtomicReference<>();
        ProfilesFlowManager.getInstance().registerCallback(CallbackManager.Factory.create(), new ResultCallback<Void, Void>() {
            @Override
            public void onSuccess(Void nothing) {
                result.set("done");
            }
        });
        PlaykidsAccountSDK.startProfilesFlow();
        final ProfilesInfoActivity activity = start(ProfilesInfoActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The test waits for the add button, then expects the empty-list message, since the new
        // account has no children.
        waitUntil(() -> activity.findViewById(R.id.fab_add_profile).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_profiles_empty).getVisibility());

        click(activity, R.id.fab_add_profile);
        type(activity, R.id.editText_profile_nickname, "Lia");
        // Saving with only a nickname is rejected, with a message that names all three required
        // fields.
        click(activity, R.id.button_profile_save);
        waitUntil(() -> shows(activity.getWindow().getDecorView(), "Fill in the name and birth date and choose an avatar"));
        click(activity, R.id.button_profile_birthdate);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2015, 2, 5) is 5 March 2015, which is saved below
        // as 05-03-2015.
        datePicker.updateDate(2015, 2, 5);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(activity, R.id.button_profile_avatar);
        final RecyclerView avatars = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView_avatar);
        waitUntil(() -> avatars.getChildCount() > 0);
        // Position 1 is the second avatar, which the saved profile records as avatar02.
        avatars.findViewHolderForAdapterPosition(1).itemView.performClick();
        final RecyclerView preferences = (RecyclerView) activity.findViewById(R.id.recyclerView_profile_preferences);
        waitUntil(() -> preferences.getChildCount() == 3);
        // The first of the three preferences is picked; it is saved with the id music.
        preferences.getChildAt(0).findViewById(R.id.framelayout_preference_item).performClick();
        // saved without network, then again once online: the child is added once
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline save.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity, R.id.button_profile_save);
        waitUntil(() -> shows(activity.getWindow().getDecorView(), "Something went wrong. Try again."));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(activity, R.id.button_profile_save);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView_profiles);
        // Only one row appears after the retry, so the failed offline save must not have added a
        // second child.
        waitUntil(() -> list.isShown() && list.getChildCount() == 1);
        assertEquals("Lia", text(list.getChildAt(0), R.id.textView_nickname));

        // The account read back holds exactly one child, with every field that was chosen in the
        // form.
        assertEquals(1, fetchAccount().getProfileList().size());
        Profile saved = fetchAccount().getProfileList().get(0);
        assertEquals("Lia", saved.getNickname());
        assertEquals("05-03-2015", saved.getBirthDate());
        assertEquals("avatar02", saved.getAvatarPath());
        assertEquals("music", saved.getPreferenceList().get(0).getId());

        // Tapping the row opens the edit form filled with the saved nickname.
        list.getChildAt(0).findViewById(R.id.linearLayout_profile_info).performClick();
        assertEquals("Lia", text(activity, R.id.editText_profile_nickname));
        type(activity, R.id.editText_profile_nickname, "Lia Maria");
        click(activity, R.id.button_profile_save);
        waitUntil(() -> "Lia Maria".equals(fetchAccount().getProfileList().get(0).getNickname()));
        // Editing replaces the child rather than adding a second one.
        assertEquals(1, fetchAccount().getProfileList().size());

        waitUntil(list::isShown);
        // an edit whose save failed is dropped when the form is left with back
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.getChildAt(0).findViewById(R.id.linearLayout_profile_info).performClick();
        type(activity, R.id.editText_profile_nickname, "Lia Rosa");
        click(activity, R.id.button_profile_save);
        // This is the dialog shown while saving; its closing marks the failed save as finished.
        final Dialog saving = ShadowDialog.getLatestDialog();
        waitUntil(() -> !saving.isShowing());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.onBackPressed();
        list.getChildAt(0).findViewById(R.id.linearLayout_profile_info).performClick();
        // The reopened form shows "Lia Maria", the last save that succeeded.
        assertEquals("Lia Maria", text(activity, R.id.editText_profile_nickname));
        activity.onBackPressed();

        click(activity, R.id.button_profiles_done);
        // Done returns RESULT_OK and fires the profiles callback.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("done", result.get());
    }

    /**
     * Reads a TextView's text by id inside an activity; the View overload does the same inside a
     * list row.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
