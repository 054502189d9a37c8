/*
 * Checks account SDK rules one at a time. These cover the sign-up form's field validation and
 * errors, how sign-up reports an existing account or a lost network, and reading the account from
 * the device when offline. They also cover the countries where isFacebookAvailable is false, when
 * a subscription counts as premium, and how Creative and Legal parse theme JSON with a language
 * fallback. Screen tests build activities through AccountTestSupport and read the errors from
 * TextInputLayouts; model tests build objects directly.
 */
package com.drabeza.playkids.account;

import static com.drabeza.playkids.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;

import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.SubscriptionStatus;
import com.drabeza.playkids.account.data.model.Creative;
import com.drabeza.playkids.account.data.model.Legal;
import com.drabeza.playkids.account.data.model.UserAccount;
import com.drabeza.playkids.account.presentation.activities.KiwiSignUpActivity;
import com.drabeza.playkids.account.util.AppUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The rules, error mappings and theme parsing that the account screens and SDK calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Before
    public void setUp() throws Exception {
        initializeSdk();
    }

    @Test
    public void signUpChecksTheEmailAndPasswordRules() {
        KiwiSignUpActivity activity = start(KiwiSignUpActivity.class, new Intent());
        // Each row holds an email, a password, the expected email error and the expected password
        // error, with null for no error. The 30-character limit is hit by a 31-character password,
        // and the 6-character minimum by the 5-character "abc12".
        String[][] cases = {{"ana@example", "secret1", "Enter a valid email address", null},
                {"ana@example.com", "abc12", null, "The password needs at least 6 characters"},
                {"ana@example.com", "a234567890123456789012345678901", null, "The password can have at most 30 characters"},
                {"ana@example.com", "abc 123", null, "The password cannot contain spaces"}};
        for (String[] attempt : cases) {
            type(activity, R.id.editText_user_name, attempt[0]);
            type(activity, R.id.editText_password, attempt[1]);
            // Each click validates both fields again, so an error left from the row before must
            // clear once its field is valid.
            click(activity, R.id.button_login);
            assertEquals(attempt[2], error(activity, R.id.textInputLayout_user_name));
            assertEquals(attempt[3], error(activity, R.id.textInputLayout_password));
        }
        // No attempt passes validation, so the screen never finishes.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpReportsAnExistingAccountAndAMissingNetwork() throws Exception {
        signUpAndIn("bel@example.com", "secret1");
        final KiwiSignUpActivity activity = start(KiwiSignUpActivity.class, new Intent());
        // This email differs from the registered one only in case, and it still counts as
        // existing.
        type(activity, R.id.editText_user_name, "BEL@example.com");
        type(activity, R.id.editText_password, "secret1");
        click(activity, R.id.button_login);
        waitUntil(() -> shows(activity.getWindow().getDecorView(), "An account with this email already exists"));

        // After going offline, the next attempt with a new email is expected to report the missing
        // network.
        offline();
        type(activity, R.id.editText_user_name, "new@example.com");
        click(activity, R.id.button_login);
        waitUntil(() -> shows(activity.getWindow().getDecorView(), "No internet connection. Try again later."));
    }

    @Test
    public void withoutNetworkTheAccountIsReadFromTheDevice() throws Exception {
        signUpAndIn("cris@example.com", "secret1");
        // Waiting for the online read to return the account comes before the network is cut, so
        // the device can hold a copy.
        waitUntil(() -> "cris@example.com".equals(fetchAccount().getEmail()));
        offline();
        assertEquals("cris@example.com", fetchAccount().getEmail());
    }

    @Test
    public void facebookIsNotOfferedInTheUnitedStatesOrChina() {
        // Case is ignored (US and us), and TW is treated like CN.
        for (String country : new String[]{"US", "us", "CN", "TW"}) {
            assertFalse(country, AppUtil.isFacebookAvailable(country));
        }
        assertTrue(AppUtil.isFacebookAvailable("BR"));
        assertTrue(AppUtil.isFacebookAvailable(""));
    }

    @Test
    public void onlyAnActiveUnexpiredSubscriptionMakesTheAccountPremium() {
        long now = System.currentTimeMillis();
        UserAccount account = new UserAccount();
        // A new account with no subscriptions is not premium.
        assertFalse(account.isSubscribed());
        // ACTIVE but expired a second ago does not count. Neither does EXPIRED with a date one day
        // (86,400,000 ms) ahead. Only ACTIVE with a future date counts.
        account.setSubscriptions(Collections.singleton(new Subscription(SubscriptionStatus.ACTIVE, now - 1000)));
        assertFalse(account.isSubscribed());
        account.setSubscriptions(Collections.singleton(new Subscription(SubscriptionStatus.EXPIRED, now + 86400000L)));
        assertFalse(account.isSubscribed());
        account.setSubscriptions(Collections.singleton(new Subscription(SubscriptionStatus.ACTIVE, now + 86400000L)));
        assertTrue(account.isSubscribed());
    }

    @Test
    public void themeTextsFallBackToEnglishAndOnlyCardCreativesHaveCards() throws Exception {
        // The type is banner, so the cards array is ignored and getCardList is empty; blocks given
        // as {}, such as btn_journey, still parse.
        Creative creative = new Creative(new JSONObject("{\"type\":\"banner\",\"title\":{\"EN\":\"Hi\",\"PT\":\"Oi\"},"
                + "\"btn_login\":{\"text\":{\"EN\":\"Log in\",\"PT\":\"\"},\"btn_colors\":{\"default_color\":\"#FFFFFF\"}},"
                + "\"btn_journey\":{},\"btn_facebook\":{},\"btn_register\":{},\"btn_argument\":{},\"cards\":[{\"id\":\"1\"}]}"));
        assertEquals("Oi", creative.getTitle("PT"));
        // A language that is absent, DE here, falls back to the EN text.
        assertEquals("Hi", creative.getTitle("DE"));
        // An empty PT string also falls back to EN.
        assertEquals("Log in", creative.getLoginButton().getText("PT"));
        assertEquals("#FFFFFF", creative.getLoginButton().getColor().getDefaultColor());
        // Colours and a background that are missing read as null rather than failing.
        assertNull(creative.getRegisterButton().getColor().getDefaultColor());
        assertNull(creative.getBackground().getPortrait());
        assertTrue(creative.getCardList().isEmpty());

        Legal legal = new Legal(new JSONObject("{\"terms\":{\"EN\":\"Terms\"},\"terms_url\":\"https://example.com/t\"}"));
        // Legal uses the same EN fallback, and a text that is missing in every language is null.
        assertEquals("Terms", legal.getTerms("FR"));
        assertNull(legal.getPrivacyPolicy("EN"));
    }

    /**
     * Returns the layout's error as a String and keeps null for no error, so the cases table can
     * hold null.
     */
    private static String error(KiwiSignUpActivity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Clearing the active network info makes the app see no connection.
     */
    private static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }
}
