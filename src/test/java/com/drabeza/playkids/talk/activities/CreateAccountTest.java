/*
 * Drives the create-account screen from the launcher to profile set-up. With en-rGB the button
 * creates and signs in the Kiwi account at once. In the default locale it asks for camera, then
 * storage permission, and goes through VeriCam's home, privacy and camera screens before any
 * account is made. Each screen is reached with AppHost.next from the intent its predecessor
 * started and is closed with AppHost.returnResult. accountExists asks Kiwi whether the email is
 * taken, which shows whether a step created the account; the third test covers paths that must
 * create none.
 */
package com.drabeza.playkids.talk.activities;

import static com.drabeza.playkids.talk.activities.WelcomeAndLoginTest.error;
import static com.drabeza.playkids.talk.activities.WelcomeAndLoginTest.text;
import static com.drabeza.playkids.talk.activities.WelcomeAndLoginTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.bravivik.vcdemo.VeriCamCamera;
import com.bravivik.vcdemo.android.AppResources.ResourceIds;
import com.bravivik.vcdemo.android.ui.SessionState;
import com.bravivik.vcdemo.android.ui.VCHomeActivity;
import com.bravivik.vcdemo.android.ui.VCMainActivity;
import com.bravivik.vcdemo.android.ui.VCProductPrivacyActivity;
import com.bravivik.vcdemo.stubs.VeriCamAdminServer;
import com.bravivik.vcdemo.stubs.VeriCamDetectServer;
import com.drabeza.kiwi.sdk.api.KiwiSDKBuilder;
import com.drabeza.kiwi.sdk.api.model.auth.CheckCredentialExistsStatus;
import com.drabeza.playkids.talk.AppHost;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTPermissionsGoSettingsActivity;
import com.drabeza.playkids.talk.activities.signup.PKTSignupCreateAccountActivity;
import com.drabeza.playkids.talk.activities.signup.PKTSignupSetupProfileActivity;
import com.drabeza.playkids.talk.manager.ChatManagerTest;
import com.drabeza.playkids.talk.manager.KiwiManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Create account from the launcher: straight to Kiwi outside the US, through the camera and
 * storage permissions and VeriCam's age check (on its local servers) in the US.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VeriCamCamera.ShadowSurfaceViewWithSurface.class)
public class CreateAccountTest {

    /**
     * Holds VeriCam's uploads for the US test, so admin.uploads() counts only that run's photos.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    /**
     * The launcher's screen; the create screen's result is handed back to it, and it then opens
     * profile set-up.
     */
    private Activity welcome;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    private PKTSignupCreateAccountActivity openCreateAccount() throws Exception {
        // Launches as Android does, then taps create; the activity is built from the intent that
        // the tap started.
        welcome = AppHost.launch(app);
        welcome.findViewById(R.id.login_or_signup_create_btn).performClick();
        return AppHost.next(welcome, PKTSignupCreateAccountActivity.class);
    }

    /**
     * Types both fields and taps the main button; on the US path this first asks for permissions
     * instead of creating the account.
     */
    static void fillIn(PKTSignupCreateAccountActivity create, String email, String password) {
        type(create, R.id.pkt_signup_create_account_email_edit_text, email);
        type(create, R.id.pkt_signup_create_account_password_edit_text, password);
        create.findViewById(R.id.pkt_signup_create_account_btn).performClick();
    }

    private boolean accountExists(String email) throws Exception {
        // Uses a new Kiwi SDK client rather than KiwiManager, so the answer comes straight from
        // the server.
        return KiwiSDKBuilder.create().withContext(app).build().auth().checkEmailExists(email).get()
                == CheckCredentialExistsStatus.CREDENTIAL_EXISTS;
    }

    private static void grant(Activity activity, String permission, int requestCode) {
        // The last request must have asked for this permission alone; it is then granted and its
        // result delivered as after the dialog, with the request code the activity used (1 for
        // camera, 2 for storage below).
        assertArrayEquals(new String[] {permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void outsideTheUsTheAccountIsCreatedAndSignedInThenTheProfileIsSetUp() throws Exception {
        PKTSignupCreateAccountActivity create = openCreateAccount();
        // No VeriCam label, and the button reads create instead of the US continue.
        assertEquals(View.GONE, create.findViewById(R.id.pkt_signup_create_account_vericam_label).getVisibility());
        assertEquals(app.getString(R.string.PKT_WELCOME_CREATE), text(create, R.id.pkt_signup_create_account_btn));
        TextView police = create.findViewById(R.id.pkt_signup_create_account_police_text);
        Set<String> opened = new HashSet<>();
        // Every clickable span in the policy text must start a VIEW intent; the URLs opened must
        // be exactly the privacy policy and the terms, so a missing or extra link fails.
        for (ClickableSpan link : ((Spanned) police.getText()).getSpans(0, police.length(), ClickableSpan.class)) {
            link.onClick(police);
            Intent browser = shadowOf(create).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            opened.add(browser.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList(app.getString(R.string.PKT_PRIVACY_POLICY_URL), app.getString(R.string.PKT_TERMS_URL))), opened);

        fillIn(create, "mum@family", "secret1");
        // mum@family has no part after its domain, so the field's wrapper shows the invalid-email
        // error and nothing is sent.
        assertEquals(app.getString(R.string.PKT_INPUT_EMAIL_INVALID), error(create, R.id.pkt_signup_create_account_email_edit_text_wrapper));
        fillIn(create, "mum@family.com", "secret1");
        // Creating the account takes time off the main thread; this waits until the screen
        // finishes itself with RESULT_OK.
        VeriCamCamera.await(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals("mum@family.com", KiwiManager.getInstance().getKiwiEmail());
        assertTrue(accountExists("mum@family.com"));
        // Handing the result back to the welcome screen makes it open profile set-up.
        AppHost.returnResult(create, welcome);
        AppHost.next(welcome, PKTSignupSetupProfileActivity.class);

        // the next start finds the session, with no family yet
        Activity again = AppHost.launch(app);
        // The launcher finishes itself at once and starts set-up instead of the welcome screen.
        assertTrue(again.isFinishing());
        AppHost.next(again, PKTSignupSetupProfileActivity.class);
    }

    @Test
    public void inTheUsTheCameraAgeCheckComesBeforeTheAccount() throws Exception {
        File settings = new File("stubs/servers/vericam-settings.json");
        VeriCamAdminServer admin = new VeriCamAdminServer(settings, folder.newFolder("uploads"));
        VeriCamDetectServer detect = new VeriCamDetectServer(settings);
        // Both VeriCam stubs read the same settings file; finally stops them so a failure leaves
        // neither running for later tests.
        admin.start();
        detect.start();
        try {
            VeriCamCamera.addFrontCamera();
            PKTSignupCreateAccountActivity create = openCreateAccount();
            assertEquals(View.VISIBLE, create.findViewById(R.id.pkt_signup_create_account_vericam_label).getVisibility());
            assertEquals(app.getString(R.string.pkt_signup_create_account_button_continue), text(create, R.id.pkt_signup_create_account_btn));
            fillIn(create, "mum@family.com", "secret1");
            // Camera is asked first with code 1; storage is asked only after camera is granted,
            // with code 2.
            grant(create, Manifest.permission.CAMERA, 1);
            grant(create, Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);

            VCHomeActivity home = AppHost.next(create, VCHomeActivity.class);
            // Continue is tapped only once the session's config has loaded from the admin stub.
            VeriCamCamera.await(() -> SessionState.getInstance(home).configLoaded);
            home.findViewById(ResourceIds.vc_continue_button).performClick();
            VCProductPrivacyActivity privacy = AppHost.next(home, VCProductPrivacyActivity.class);
            privacy.findViewById(ResourceIds.vc_agree_button).performClick();
            VCMainActivity camera = AppHost.next(privacy, VCMainActivity.class);
            VeriCamCamera.surfaceReady(camera);
            VeriCamCamera.scan(camera);
            // After the scan but before the VeriCam screens return, no account exists: it is made
            // only after the age check passes.
            assertFalse(accountExists("mum@family.com"));
            // Moves the main looper on 3 s so the camera screen's delayed steps run before results
            // are passed back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Results go back one screen at a time, innermost first, down to the create screen.
            AppHost.returnResult(camera, privacy);
            AppHost.returnResult(privacy, home);
            AppHost.returnResult(home, create);

            VeriCamCamera.await(create::isFinishing);
            assertTrue(accountExists("mum@family.com"));
            // Exactly one photo reached the admin stub's uploads folder.
            assertEquals(1, admin.uploads().length);
            AppHost.returnResult(create, welcome);
            AppHost.next(welcome, PKTSignupSetupProfileActivity.class);
        } finally {
            admin.stop();
            detect.stop();
        }
    }

    @Test
    public void aFailedAgeCheckOrATakenEmailCreatesNoAccount() throws Exception {
        ChatManagerTest.kiwiSession(app, "dad@family.com");
        KiwiManager.getInstance().logOut(false);
        // Camera granted, storage denied with its rationale already shown once: the app treats
        // storage as refused for good.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("permissionStorageEverShown", true).apply();
        PKTSignupCreateAccountActivity create = openCreateAccount();
        // storage refused for good: its settings screen, for the camera roll
        fillIn(create, "mum@family.com", "secret1");
        assertEquals(PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCameraRoll.toInt(),
                shadowOf(create).getNextStartedActivity().getIntExtra("type", -1));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two failing answers, RESULT_OK with verified false and then a cancel with no data;
        // neither may finish the screen or create the account.
        for (Intent answer : new Intent[] {new Intent().putExtra("verified", false), null}) {
            fillIn(create, "mum@family.com", "secret1");
            Intent ageCheck = shadowOf(create).getNextStartedActivity();
            shadowOf(create).receiveResult(ageCheck, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            // Runs what the result posted to the main looper before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(create.isFinishing());
            assertFalse(accountExists("mum@family.com"));
        }

        // A passed age check with a taken email reaches Kiwi, which refuses it; the wait is for
        // the toast, and the screen stays open.
        fillIn(create, "dad@family.com", "secret1");
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("verified", true));
        VeriCamCamera.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.PKT_SIGNUP_EMAIL_ALREADY_EXIST), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }
}
