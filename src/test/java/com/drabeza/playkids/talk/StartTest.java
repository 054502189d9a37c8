/*
 * Checks what PKTApplication.onCreate leaves behind when Robolectric builds it from the manifest,
 * then drives the welcome screen to the login screen. The application asserts need no activity.
 * The welcome screen is built only after AppHost.bindServices, and its buttons are tried only once
 * the main looper has run past the logo intro.
 */
package com.drabeza.playkids.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.playkids.account.business.PlaykidsAccountSDK;
import com.drabeza.playkids.talk.activities.login.PKTLoginActivity;
import com.drabeza.playkids.talk.activities.loginorsignup.PKTLoginOrSignupActivity;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.analytics.PKTFlurryAnalytics;
import com.drabeza.playkids.talk.analytics.PKTLocalyticsAnalytics;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The app starts as Android starts it: PKTApplication from the manifest, then the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsEveryPartAndTheWelcomeScreenLeadsToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application comes from the manifest, so this also shows that the manifest names
        // PKTApplication.
        assertTrue(app instanceof PKTApplication);
        assertSame(app, PKTApplication.getAppContext());
        assertNotNull(PKTApplication.getComplexPreference());
        assertTrue(PKTAnalyticsManager.primaryAnalytics instanceof PKTLocalyticsAnalytics);
        assertTrue(PKTAnalyticsManager.secondaryAnalytics instanceof PKTFlurryAnalytics);
        assertNotNull(PotsdamChatManager.getInstance());
        assertTrue(PlaykidsAccountSDK.isInitialized());
        // The installation carries the sender id from the app's resources, which shows onCreate
        // set Parse up for this application.
        assertEquals(app.getString(R.string.parse_sender_id), ParseInstallation.getCurrentInstallation().getString("GCMSenderId"));
        // A fresh process takes the first-run path: it counts as first use and marks the default
        // preferences with alreadyExecuted.
        assertTrue(PKTAppSessionData.firstUse);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("alreadyExecuted"));

        // The services are bound on the application before any activity is built.
        AppHost.bindServices(app);
        PKTLoginOrSignupActivity welcome = Robolectric.buildActivity(PKTLoginOrSignupActivity.class).setup().get();
        Button login = welcome.findViewById(R.id.login_or_signup_login_btn);
        // the logo intro plays for 2.4 s, then the buttons work
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(login.isEnabled());
        login.performClick();
        // The click only records the started intent; Robolectric does not build that activity, so
        // the check is on the class the intent names.
        assertEquals(PKTLoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
