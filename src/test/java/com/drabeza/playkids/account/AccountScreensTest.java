/*
 * Robolectric tests that drive the SDK's sign-up, sign-in, forgot-password, Facebook login and
 * parental-gate screens through their own views, with the helpers in AccountTestSupport. Each test
 * starts from a freshly initialized SDK, fills fields with type, presses buttons with click, then
 * pumps the main looper with waitUntil until the asynchronous work shows up. Outcomes are read
 * from the activity's shadow (result code, result intent, next started activity), from visible
 * text or dialogs, from the SDK's local authentication token, and from the account fetched back
 * from Kiwi.
 */
package com.drabeza.playkids.account;

import static com.drabeza.playkids.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.business.manager.CallbackManager;
import com.drabeza.playkids.account.business.manager.ParentalGateManager;
import com.drabeza.playkids.account.presentation.activities.FacebookLoginActivity;
import com.drabeza.playkids.account.presentation.activities.ForgotPasswordActivity;
import com.drabeza.playkids.account.presentation.activities.KiwiSignInActivity;
import com.drabeza.playkids.account.presentation.activities.KiwiSignUpActivity;
import com.drabeza.playkids.account.presentation.activities.ParentalGateActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** The SDK's screens, driven as a person would: type, click, read the screen and the result. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() throws Exception {
        // JUnit runs this before every test, so each test begins with the SDK's statics cleared
        // and the SDK initialized against the new test application.
        initializeSdk();
    }

    @Test
    public void signUpCreatesTheAccountSignsInAndReturnsTheEmail() throws Exception {
        final KiwiSignUpActivity activity = start(KiwiSignUpActivity.class, new Intent());
        // The email is typed in mixed case; the assertion below expects the result extra to hold
        // exactly this string, so the screen must not change its case.
        type(activity, R.id.editText_user_name, "Ana@Example.com");
        type(activity, R.id.editText_password, "secret1");
        click(activity, R.id.button_login);

        // Sign-up and sign-in finish asynchronously, so the test can only check the result once
        // the screen has called finish.
        waitUntil(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Ana@Example.com", shadow.getResultIntent().getStringExtra(KiwiSignUpActivity.EXTRA_EMAIL));
        assertNotNull(PlaykidsAccountSDK.getLocalAuthenticationToken());
        // fetchAccount is a separate asynchronous request, so it is polled until Kiwi reports the
        // email just registered.
        waitUntil(() -> "Ana@Example.com".equals(fetchAccount().getEmail()));
    }

    @Test
    public void signInTellsUnknownAccountsAndWrongPasswordsApartAndLinksToForgotPassword() throws Exception {
        // The account is created and signed in outside the screens, then logged out, so the
        // sign-in screen starts signed out but with a known account.
        signUpAndIn("bia@example.com", "secret1");
        PlaykidsAccountSDK.logoutKiwiSDK(new ResultCallback<Void, Void>());
        final KiwiSignInActivity activity = start(KiwiSignInActivity.class, new Intent());
        // Each row is email, password and the message expected: an unknown email first, then the
        // known email with a wrong password.
        String[][] tries = {{"nobody@example.com", "secret1", "There is no account with this email"},
                {"bia@example.com", "wrong12", "Wrong password"}};
        // The same activity is reused, so each attempt overwrites the fields; a row only counts
        // once its message is visible in the window, and waitUntil fails the test if it never
        // appears.
        for (final String[] attempt : tries) {
            type(activity, R.id.editText_user_name, attempt[0]);
            type(activity, R.id.editText_password, attempt[1]);
            click(activity, R.id.button_login);
            waitUntil(() -> shows(activity.getWindow().getDecorView(), attempt[2]));
        }
        // The email field still holds the known email from the last row, so retyping the password
        // is enough to sign in.
        type(activity, R.id.editText_password, "secret1");
        click(activity, R.id.button_login);
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The finished activity's views still take clicks; the started screen is only recorded by
        // the shadow, which is where the next line reads it from.
        click(activity, R.id.button_forgot_password);
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordReportsUnknownEmailsAndShowsTheSentState() throws Exception {
        signUpAndIn("caio@example.com", "secret1");
        final ForgotPasswordActivity activity = start(ForgotPasswordActivity.class, new Intent());
        type(activity, R.id.editText_email, "nobody@example.com");
        click(activity, R.id.button_send);
        // The unknown-email error is expected inside the activity's own window, not in a dialog.
        waitUntil(() -> shows(activity.getWindow().getDecorView(), "There is no account with this email"));

        type(activity, R.id.editText_email, "caio@example.com");
        click(activity, R.id.button_send);
        // The success state comes in a dialog that only exists after the request returns, so the
        // latest dialog is looked up again on every poll.
        waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Email sent"));
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(shows(sent.getWindow().getDecorView(), "We sent instructions to reset your password to caio@example.com."));
        // performClick returns true only when the OK button has a click listener; that click must
        // finish the screen.
        assertTrue(sent.findViewById(R.id.button_ok_account_kit).performClick());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookLoginCreatesTheKiwiAccountOfItsTokenAndAsksAgainForADeclinedEmail() throws Exception {
        FacebookLoginActivity activity = start(FacebookLoginActivity.class, new Intent());
        // The screen shows a platform AlertDialog as it starts; pressing its positive button must
        // end with a result, a token and an account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(PlaykidsAccountSDK.getLocalAuthenticationToken());
        // Only the domain of the account's email is checked.
        waitUntil(() -> fetchAccount().getEmail().endsWith("@example.com"));

        // The same identity again signs in to the account made above.
        PlaykidsAccountSDK.logoutSDK(new ResultCallback<Void, Void>());
        activity = start(FacebookLoginActivity.class, new Intent());
        // This time the neutral button is pressed, which must lead to a second dialog asking again
        // for the email permission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The permission dialog is a support-library AlertDialog, which is how it is told apart
        // from the platform dialog pressed above.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog permission = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.FACEBOOK_ERROR_EMAILPERMISSION),
                ((TextView) permission.findViewById(android.R.id.message)).getText().toString());
        // Accepting the permission must bring back a platform dialog, whose positive button then
        // completes the login.
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final FacebookLoginActivity again = activity;
        waitUntil(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertNotNull(PlaykidsAccountSDK.getLocalAuthenticationToken());
    }

    @Test
    public void parentalGateLetsOnlyTheRightAnswerThroughToTheHostCallback() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        // The callback is registered with a fresh CallbackManager before the gate starts, so that
        // a pass reaches it.
        ParentalGateManager.getInstance().registerCallback(CallbackManager.Factory.create(), new ResultCallback<Void, Void>() {
            @Override
            public void onSuccess(Void nothing) {
                result.set("passed");
            }
        });
        PlaykidsAccountSDK.startParentalGate();
        // Robolectric only records the activity started through the application; it is built here
        // from that intent, so any extras it carries reach the screen.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ParentalGateActivity activity = start(ParentalGateActivity.class, started);

        type(activity, R.id.editText_parental_gate_answer, "1");
        click(activity, R.id.button_parental_gate_confirm);
        // A wrong answer must put the error on the answer field and leave the host callback
        // uncalled.
        assertEquals("That is not right. Try this one.", ((TextView) activity.findViewById(R.id.editText_parental_gate_answer)).getError().toString());
        assertEquals(null, result.get());

        // The question is read after the wrong answer. For the text "7 × 8 = ?" the groups are 7
        // and 8, and 56 is typed.
        Matcher question = Pattern.compile("(\\d+) × (\\d+) = \\?").matcher(((TextView) activity.findViewById(R.id.textView_parental_gate_question)).getText());
        assertTrue(question.matches());
        type(activity, R.id.editText_parental_gate_answer, String.valueOf(Integer.parseInt(question.group(1)) * Integer.parseInt(question.group(2))));
        click(activity, R.id.button_parental_gate_confirm);
        // No waitUntil is used, so the host callback must run during the click itself.
        assertEquals("passed", result.get());
        assertTrue(activity.isFinishing());
    }
}
