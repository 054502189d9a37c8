/*
 * Robolectric tests of the welcome pager, the more-apps dialog, the offline screen, logging in and
 * the forgot-password screen. Each test starts from `AppHost.launch` and uses the same server
 * setup as `ProfileAndFamilyTest`: the chat server and a new `QuiverServer` before each test, and
 * the chat server stopped after the class. `familyOnQuiver` seeds a supervisor on Quiver through a
 * Kiwi session and then logs out, so the app starts with no session. The static `type`, `text` and
 * `error` helpers are shared with other tests by static import.
 */
package com.drabeza.playkids.talk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drabeza.android.potsdam.ChatTestHelper;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.AppHost;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.activities.forgotpassword.PKTForgotPasswordActivity;
import com.drabeza.playkids.talk.activities.login.PKTLoginActivity;
import com.drabeza.playkids.talk.activities.loginorsignup.PKTOfflineActivity;
import com.drabeza.playkids.talk.activities.signup.PKTSignupSetupProfileActivity;
import com.drabeza.playkids.talk.helper.PKTQuiverHelper;
import com.drabeza.playkids.talk.manager.ChatManagerTest;
import com.drabeza.playkids.talk.manager.KiwiManager;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.quiver.supervisor.QVRSupervisorModel;
import com.drabeza.playkids.talk.stubs.QuiverServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** The welcome screen, log in and forgot password, each started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeAndLoginTest {

    private Application app;
    private QuiverServer quiver;

    @Before
    public void setUp() throws Exception {
        ChatServer.start();
        quiver = new QuiverServer();
        quiver.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        ChatTestHelper.tearDown();
        quiver.stop();
    }

    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    @Test
    public void welcomeShowsFivePagesAndOpensTheOtherAppsOrTheOfflineScreen() throws Exception {
        Activity welcome = AppHost.launch(app);
        ViewPager pager = welcome.findViewById(R.id.login_or_signup_view_pager);
        RadioGroup dots = welcome.findViewById(R.id.login_or_signup_radio_group);
        ImageView background = welcome.findViewById(R.id.login_or_signup_background);
        String[] texts = new String[5];
        Object[] backgrounds = new Object[5];
        for (int page = 0; page < 5; page++) {
            // Jumps without smooth scrolling, and the main looper is then drained so that the
            // page-change handling has run before the dot and background are read.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(dots.getChildAt(page).getId(), dots.getCheckedRadioButtonId());
            // Asks the adapter for the page's fragment in order to read its text view.
            Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            texts[page] = ((TextView) shown.getView().findViewById(R.id.login_or_signup_frag_text_view)).getText().toString();
            backgrounds[page] = background.getDrawable();
        }
        assertEquals(app.getString(R.string.PKT_TUTORIAL_PAGE1), texts[0]);
        assertEquals(app.getString(R.string.PKT_TUTORIAL_PAGE5), texts[4]);
        // The background changes from page 0 to 1 and from 2 to 3, and page 4 shows the same
        // drawable object as page 0.
        assertNotSame(backgrounds[0], backgrounds[1]);
        assertNotSame(backgrounds[2], backgrounds[3]);
        assertSame(backgrounds[0], backgrounds[4]);

        // More apps: an app that is not installed opens its store page, an installed one opens
        ComponentName party = new ComponentName("com.drabeza.playkids.party", "com.drabeza.playkids.party.Main");
        // Registers the party app with a MAIN/LAUNCHER filter so that the package manager reports
        // it installed, while the main app stays unregistered.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(party);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(party, launcher);
        welcome.findViewById(R.id.linearLayout_more_apps).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_playkids).performClick();
        // A missing app opens its store page, with `from=playkids-talk` added.
        assertEquals("market://details?id=com.drabeza.playkids&from=playkids-talk",
                shadowOf(welcome).getNextStartedActivity().getDataString());
        welcome.findViewById(R.id.linearLayout_more_apps).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_party).performClick();
        Intent opened = shadowOf(welcome).getNextStartedActivity();
        assertEquals(party, opened.getComponent());
        // An installed app is opened directly, at its own deep link with the same `from`
        // parameter.
        assertEquals("playkids-party://?from=playkids-talk", opened.getDataString());

        // A null active network makes the device offline, so creating an account leads to the
        // offline screen.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        welcome.findViewById(R.id.login_or_signup_create_btn).performClick();
        Activity offline = AppHost.next(welcome, PKTOfflineActivity.class);
        assertEquals(app.getString(R.string.PKT_NO_INTERNET), text(offline, R.id.pkt_no_internet_title));
    }

    @Test
    public void loginOfAParentWithAFamilyRegistersTheChatAndOpensHome() throws Exception {
        familyOnQuiver("mum@family.com", "Mum");
        Activity welcome = AppHost.launch(app);
        welcome.findViewById(R.id.login_or_signup_login_btn).performClick();
        PKTLoginActivity login = AppHost.next(welcome, PKTLoginActivity.class);
        logIn(login, "mum@family.com", "secret1");
        ChatTestHelper.await(login::isFinishing);
        // The login registers the supervisor in the chat under the name that Quiver holds.
        assertEquals("Mum", ChatServer.get().nameOf(PKTChatManager.getInstance().getSupervisorLoggedUser().userId()));
        AppHost.returnResult(login, welcome);
        assertEquals(PKTContactListActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // the next start finds the session and goes straight home
        Activity again = AppHost.launch(app);
        // The second launch finishes at once because the session survives, and it starts the
        // contact list.
        assertTrue(again.isFinishing());
        assertEquals(PKTContactListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginTellsBadEntriesAndUnknownAccountsAndSendsNewAccountsToSetUpTheirProfile() throws Exception {
        familyOnQuiver("mum@family.com", "Mum");
        // Dad has a Kiwi account but no family on Quiver, and is logged out so that the app starts
        // without a session.
        ChatManagerTest.kiwiSession(app, "dad@family.com");
        KiwiManager.getInstance().logOut(false);
        Activity welcome = AppHost.launch(app);
        welcome.findViewById(R.id.login_or_signup_login_btn).performClick();
        PKTLoginActivity login = AppHost.next(welcome, PKTLoginActivity.class);

        // An address with no @ gets the email error.
        logIn(login, "mum.family.com", "secret1");
        assertEquals(app.getString(R.string.PKT_INPUT_EMAIL_INVALID), error(login, R.id.pkt_login_email_edit_text_wrapper));
        logIn(login, "mum@family.com", "short");
        // A valid email clears its error, while the too-short password sets the password error.
        assertNull(error(login, R.id.pkt_login_email_edit_text_wrapper));
        assertNotNull(error(login, R.id.pkt_login_password_edit_text_wrapper));
        for (String[] wrong : new String[][] {{"nobody@family.com", "secret1"}, {"mum@family.com", "secret2"}}) {
            // The toasts are cleared first, so the wait sees only the toast from this attempt.
            ShadowToast.reset();
            logIn(login, wrong[0], wrong[1]);
            ChatTestHelper.await(() -> ShadowToast.getLatestToast() != null);
            // An unknown account and a wrong password both get the same message.
            assertEquals(app.getString(R.string.EMAIL_OR_PASSWORD_INVALID), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(!login.isFinishing());

        // an account that has no family on Quiver yet (493) goes on to set up its profile
        logIn(login, "dad@family.com", "secret1");
        ChatTestHelper.await(login::isFinishing);
        // No supervisor is registered, since this account has no family yet.
        assertNull(PKTChatManager.getInstance().getSupervisorLoggedUser());
        AppHost.returnResult(login, welcome);
        AppHost.next(welcome, PKTSignupSetupProfileActivity.class);
    }

    @Test
    public void forgotPasswordSendsTheEmailOnlyForAKnownAccount() throws Exception {
        // Only Mum has an account here.
        ChatManagerTest.kiwiSession(app, "mum@family.com");
        KiwiManager.getInstance().logOut(false);
        Activity welcome = AppHost.launch(app);
        welcome.findViewById(R.id.login_or_signup_login_btn).performClick();
        PKTLoginActivity login = AppHost.next(welcome, PKTLoginActivity.class);
        // The forgot-password link is found by its text, not by an id.
        AppHost.withText(login, app.getString(R.string.PKT_FORGOT_PASSWORD)).performClick();
        PKTForgotPasswordActivity forgot = AppHost.next(login, PKTForgotPasswordActivity.class);

        type(forgot, R.id.pkt_forgot_password_email_edit_text, "dad@family.com");
        forgot.findViewById(R.id.pkt_forgot_password_btn).performClick();
        // The lookup happens in the background, so the test waits for the error to appear.
        ChatTestHelper.await(() -> error(forgot, R.id.pkt_forgot_password_email_edit_text_wrapper) != null);
        assertEquals(app.getString(R.string.PKT_FORGOT_PASSWORD_UNKNOWN_EMAIL), error(forgot, R.id.pkt_forgot_password_email_edit_text_wrapper));

        // A capitalised address is still accepted as Mum's account, and the sent message echoes
        // the address as typed.
        type(forgot, R.id.pkt_forgot_password_email_edit_text, "Mum@family.com");
        forgot.findViewById(R.id.pkt_forgot_password_btn).performClick();
        String sent = app.getString(R.string.PKT_FORGOT_PASSWORD_SENT, "Mum@family.com");
        ChatTestHelper.await(() -> sent.equals(text(forgot, R.id.pkt_forgot_password_info_text)));
        assertNull(error(forgot, R.id.pkt_forgot_password_email_edit_text_wrapper));
    }

    /** A Kiwi account whose family another device left on Quiver, with no session on this one. */
    private void familyOnQuiver(String email, String name) throws Exception {
        // Opens a Kiwi session for the email, which the Quiver helper then uses.
        ChatManagerTest.kiwiSession(app, email);
        PKTQuiverHelper helper = new PKTQuiverHelper(app);
        // The graph id is "graph-" plus the name, and the same id is passed to `updateSupervisor`.
        helper.init("graph-" + name, name);
        QVRSupervisorModel supervisor = new QVRSupervisorModel();
        supervisor.name = name;
        // A one-element array lets the anonymous callback set the flag that the wait reads.
        boolean[] done = new boolean[1];
        helper.updateSupervisor(supervisor, "graph-" + name, new Callback<Void>() {
            @Override
            public void success(Void nothing, Response response) {
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed update is rethrown from the callback as the unchecked RetrofitError.
                throw error;
            }
        });
        ChatTestHelper.await(() -> done[0]);
        // Logs out once Quiver holds the family, so the test meets only stored data and no
        // session.
        KiwiManager.getInstance().logOut(false);
    }

    /**
     * Replaces both fields and presses login; any result shows up later as a field error, a toast
     * or the screen finishing.
     */
    private static void logIn(PKTLoginActivity login, String email, String password) {
        type(login, R.id.pkt_login_email_edit_text, email);
        type(login, R.id.pkt_login_password_edit_text, password);
        login.findViewById(R.id.pkt_login_btn).performClick();
    }

    /**
     * `setText` replaces whatever the field held.
     */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /**
     * Null when the wrapper shows no error; otherwise the error as a string.
     */
    static String error(Activity activity, int wrapper) {
        CharSequence error = ((TextInputLayout) activity.findViewById(wrapper)).getError();
        return error == null ? null : error.toString();
    }
}
