/*
 * Runs VeriCam from sign-up's entry to its result under Robolectric. The admin and detect servers
 * read one JSON settings file, which each test edits through client. A test opens screens in the
 * app's order (home, then privacy, then camera), building each one from the intent the previous
 * screen started, and feeds camera frames through VeriCamCamera. Robolectric does not hand
 * activity results back, so returnToCaller passes each screen's result up the chain itself. The
 * session is a static singleton, so setUp, and any test that relaunches home, clears it by
 * reflection first, as a new process would.
 */
package com.bravivik.vcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.bravivik.vcdemo.android.AppResources.ResourceIds;
import com.bravivik.vcdemo.android.AppResources.StringResources;
import com.bravivik.vcdemo.android.ui.SessionState;
import com.bravivik.vcdemo.android.ui.VCCoppaPrivacyActivity;
import com.bravivik.vcdemo.android.ui.VCHomeActivity;
import com.bravivik.vcdemo.android.ui.VCInstructionsActivity;
import com.bravivik.vcdemo.android.ui.VCMainActivity;
import com.bravivik.vcdemo.android.ui.VCProductPrivacyActivity;
import com.bravivik.vcdemo.stubs.VeriCamAdminServer;
import com.bravivik.vcdemo.stubs.VeriCamDetectServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * VeriCam started as sign-up starts it, against the admin and detect stand-ins, with frames from
 * the front camera. The stand-in detector sees a bright box as a face and a wide dark mouth as a
 * smile; the detect stand-in reports age 30, range 5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VeriCamCamera.ShadowSurfaceViewWithSurface.class)
public class VeriCamTest {
    /**
     * Gives each test its own settings file and uploads folder, both removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The whole settings document held in memory; client edits its client object and rewrites
     * settingsFile from it, so the file keeps every edit made so far in the test.
     */
    private JSONObject settings;
    private File settingsFile;
    private VeriCamAdminServer admin;
    private VeriCamDetectServer detect;
    /**
     * Latest instance of each screen; returnToCaller needs privacy and home to be the ones that
     * started main, which openCamera ensures by setting all three in one pass.
     */
    private VCHomeActivity home;
    private VCProductPrivacyActivity privacy;
    private VCMainActivity main;
    /**
     * Kept so tests can pause and resume the camera screen after it is set up.
     */
    private ActivityController<VCMainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        // a new process: VeriCam's session is process-wide
        ReflectionHelpers.setStaticField(SessionState.class, "instance", null);
        // newFile leaves the file empty; the client call below fills it before the servers are
        // built on it.
        settingsFile = folder.newFile("settings.json");
        // Resolved against the working directory, which must contain stubs/servers.
        settings = new JSONObject(new String(Files.readAllBytes(new File("stubs/servers/vericam-settings.json").toPath())));
        // Default threshold that the detect server's answer passes; tests that need a failed check
        // raise it to 26.
        client("threshold_age", 25);
        admin = new VeriCamAdminServer(settingsFile, folder.newFolder("uploads"));
        detect = new VeriCamDetectServer(settingsFile);
        admin.start();
        detect.start();
        // Registered before any screen is built, so the camera screen finds a front camera when it
        // opens one.
        VeriCamCamera.addFrontCamera();
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp can start new servers on a new settings file.
        admin.stop();
        detect.stop();
        // The logger is static; clearing it keeps the recording logger of
        // screensAreReportedToTheAppsLogger out of later tests.
        AnalyticsTracker.setLogger(null);
    }

    @Test
    public void aSmileOfAnAdultIsVerifiedForTheCaller() throws Exception {
        // age 30 against range 5 + threshold 25: the least age that passes
        openCamera();
        // The shown code is kept so it can be matched against the upload's activation code part.
        String code = scan();
        assertEquals(text(StringResources.VC_VERIFIED_MESSAGE), text(ResourceIds.vc_result_message, main));

        assertTrue(returnToCaller());
        // The upload arrives after the screens close, so its count is polled; admin.uploads()
        // holds one folder per upload.
        VeriCamCamera.await(() -> admin.uploads().length == 1);
        File upload = admin.uploads()[0];
        assertEquals(code, read(upload, "image[activation_code]"));
        assertEquals("dXNlckBleGFtcGxlLmNvbQ==", read(upload, "session[client_user_id]"));
        assertTrue(new File(upload, "uploaded_file").length() > 0 && new File(upload, "uploaded_file_ns").length() > 0);
    }

    @Test
    public void theCheckGoesOnAfterASecondSurfaceChangeAndAPauseThatKeepsTheSurface() throws Exception {
        openCamera();
        // A second surfaceChanged with the same 640x480 size, since the screen already got its
        // surface in openCamera.
        VeriCamCamera.surfaceReady(main);
        // as when the mail chooser opens and closes over the screen
        mainController.pause().resume();
        scan();
        assertEquals(text(StringResources.VC_VERIFIED_MESSAGE), text(ResourceIds.vc_result_message, main));
    }

    @Test
    public void leavingTheScreenDuringTheCheckStillGivesItsResult() throws Exception {
        openCamera();
        VeriCamCamera.faceTheCamera(main);
        // the last smile; the check's answer is in, waiting for the screen, when the screen is left
        Camera camera = ReflectionHelpers.getField(main, "camera");
        shadowOf(camera).invokePreviewCallback(VeriCamCamera.SMILE);
        BlockingQueue<byte[]> frames = ReflectionHelpers.getField(main, "frameQueue");
        Thread detection = ReflectionHelpers.getField(main, "detectionThread");
        // Spins without idling the main looper, unlike VeriCamCamera.await, until the frame queue
        // is empty and the detection thread is parked in a wait; whatever that thread posted to
        // the main thread is still queued while pause runs.
        for (long end = System.currentTimeMillis() + 10_000;
                !frames.isEmpty() || detection.getState() != Thread.State.WAITING; Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        mainController.pause();
        // Idling now runs the queued work after the pause, and the result must still appear.
        VeriCamCamera.await(() -> main.findViewById(ResourceIds.vc_result_message).getVisibility() == View.VISIBLE);
        assertTrue(returnToCaller());
    }

    @Test
    public void homeShowsTheServersPrivacyPolicyAndInstructions() throws Exception {
        startHome();
        home.findViewById(ResourceIds.vc_coppa_privacy_button).performClick();
        // Robolectric records started activities without launching them, so each screen is built
        // from the next started intent.
        Activity coppa = Robolectric.buildActivity(VCCoppaPrivacyActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(settings.getJSONObject("client").getString("privacy_policy"),
                text(ResourceIds.vc_privacy_policy, coppa));

        home.findViewById(ResourceIds.vc_instructions_button).performClick();
        Activity instructions = Robolectric.buildActivity(VCInstructionsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(settings.getJSONObject("client").getString("instructions"),
                text(ResourceIds.vc_instructions, instructions));
    }

    @Test
    public void afterTwoFailedScansSupportCanBeMailed() throws Exception {
        // With threshold 26 the detect answer fails, so both scans below end unverified.
        client("threshold_age", 26);
        openCamera();
        scan();
        assertEquals(text(StringResources.VC_NOT_VERIFED_MESSAGE), text(ResourceIds.vc_result_message, main));
        // The help group stays hidden after the first failure and shows after the second.
        assertEquals(View.GONE, main.findViewById(ResourceIds.vc_help_group).getVisibility());

        main.findViewById(ResourceIds.vc_restart).performClick();
        scan();
        assertEquals(View.VISIBLE, main.findViewById(ResourceIds.vc_help_group).getVisibility());
        main.findViewById(ResourceIds.vc_send_message).performClick();
        // The mail action comes wrapped in a chooser; its inner intent is the SENDTO one with a
        // mailto: data URI.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void screensAreReportedToTheAppsLogger() throws Exception {
        List<String> seen = new ArrayList<>();
        // Records screen tags as they are and events as name plus their Screen parameter, so the
        // list shows each screen's tag followed by its event.
        AnalyticsTracker.setLogger(new NoOpAnalyticsLogger() {
            @Override
            public void tagScreenName(String screenName) {
                seen.add(screenName);
            }

            @Override
            public void logEvent(String name, Map<String, String> params) {
                seen.add(name + ": " + params.get("Screen"));
            }
        });
        openCamera();
        // Home, privacy notice and camera each report once, in the order openCamera opens them.
        assertEquals(List.of("VeriCam | Home", "Sign Up: Vericam | Home",
                "VeriCam | Privacy Notice", "Sign Up: Vericam | Privacy Notice",
                "VeriCam | Camera", "Sign Up: Vericam | Camera"), seen);
    }

    @Test
    public void theLastAllowedFailureLocksVeriCamForTheWaitTime() throws Exception {
        // age 30 against range 5 + threshold 26 fails; one scan is allowed
        client("threshold_age", 26);
        // One allowed processing attempt makes the first failed scan the last one.
        client("processing_attempts", 1);
        openCamera();
        scan();
        assertEquals(text(StringResources.VC_ATTEMPTS_EXCEEDED_WAIT) + " 24 hours.", text(ResourceIds.vc_main_message, main));
        assertFalse(returnToCaller());
        // The lock is kept under this preference key as an end time in milliseconds. A 24-hour
        // lock set at time T ends at T + 86,400,000, so this check passes as long as fewer than
        // 400,000 ms pass before the read.
        long until = PreferenceManager.getDefaultSharedPreferences(home).getLong("vericamXwait", 0);
        assertTrue(until > System.currentTimeMillis() + 86_000_000L);

        // Clearing the session again starts home as a new process would, so the block shown next
        // is read at launch and not taken from the old session.
        ReflectionHelpers.setStaticField(SessionState.class, "instance", null);
        startHome();
        assertBlockedWith(text(StringResources.VC_WAIT_MESSAGE) + " 24 hours.");
    }

    @Test
    public void aDeactivatedClientOneAtItsLimitOrOneWithoutFullSettingsIsBlocked() throws Exception {
        client("active", 0);
        startHome();
        assertBlockedWith(text(StringResources.VC_DEACTIVATED_MESSAGE));

        ReflectionHelpers.setStaticField(SessionState.class, "instance", null);
        client("active", 1);
        client("api_limit", 1);
        startHome();
        assertBlockedWith(text(StringResources.VC_API_LIMIT_MESSAGE));

        // settings without all their keys give no session to go on with
        AlertDialog atLimit = ShadowAlertDialog.getLatestAlertDialog();
        ReflectionHelpers.setStaticField(SessionState.class, "instance", null);
        // Removing footer leaves the client settings without one of their keys.
        settings.getJSONObject("client").remove("footer");
        client("api_limit", 0);
        // launchHome rather than startHome, since configLoaded stays false here and startHome
        // would time out.
        launchHome();
        VeriCamCamera.await(() -> ShadowAlertDialog.getLatestAlertDialog() != atLimit);
        assertFalse(SessionState.getInstance(home).configLoaded);
        assertBlockedWith(text(StringResources.VC_API_LIMIT_MESSAGE));
    }

    @Test
    public void wrongCodesUpToTheFailLimitEndTheCheck() throws Exception {
        // Two allowed failures: the first wrong code asks again, and the second ends the check.
        client("fail_attempts", 2);
        openCamera();
        typeWrongCode();
        assertEquals(text(StringResources.VC_INCORRECT_ACTIVATION_CODE), text(ResourceIds.vc_main_message, main));

        main.findViewById(ResourceIds.vc_restart).performClick();
        typeWrongCode();
        assertEquals(text(StringResources.VC_ATTEMPTS_EXCEEDED_REDIRECT), text(ResourceIds.vc_main_message, main));
        assertFalse(returnToCaller());
    }

    private void client(String key, Object value) throws Exception {
        // Each edit rewrites the whole file from settings.
        settings.getJSONObject("client").put(key, value);
        Files.write(settingsFile.toPath(), settings.toString().getBytes());
    }

    /** Starts VeriCam as sign-up does and waits for the client settings. */
    private void startHome() throws Exception {
        launchHome();
        VeriCamCamera.await(() -> SessionState.getInstance(home).configLoaded);
    }

    private void launchHome() {
        // The three extras that sign-up puts on the intent; the user id comes back later in the
        // upload.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VCHomeActivity.class)
                .putExtra("VC_CLIENT_USER_ID", "dXNlckBleGFtcGxlLmNvbQ==")
                .putExtra("VC_API_KEY", "YOUR_VC_API_KEY")
                .putExtra("VC_SECRET_KEY", "YOUR_VC_SECRET_KEY");
        // setup() runs create, start and resume; the settings arrive later, and startHome waits
        // for them.
        home = Robolectric.buildActivity(VCHomeActivity.class, intent).setup().get();
    }

    /** Home, continue, agree, and the camera screen once its surface is there. */
    private void openCamera() throws Exception {
        startHome();
        home.findViewById(ResourceIds.vc_continue_button).performClick();
        privacy = Robolectric.buildActivity(VCProductPrivacyActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        privacy.findViewById(ResourceIds.vc_agree_button).performClick();
        mainController = Robolectric.buildActivity(VCMainActivity.class,
                shadowOf(privacy).getNextStartedActivity()).setup();
        main = mainController.get();
        // The camera screen needs a surface before frames can be pushed; this gives it a 640x480
        // one.
        VeriCamCamera.surfaceReady(main);
    }

    private String scan() throws Exception {
        return VeriCamCamera.scan(main);
    }

    private void typeWrongCode() throws Exception {
        // Each shown digit is replaced by the next one modulo 10, so every typed digit differs: a
        // code 0 9 is typed as 1 0.
        for (char digit : VeriCamCamera.showCode(main).toCharArray()) {
            VeriCamCamera.key(main.findViewById(ResourceIds.vc_number_pad), String.valueOf((digit - '0' + 1) % 10)).performClick();
        }
    }

    /** Lets the camera screen's delayed exit run, and hands each result up as Android would. */
    private boolean returnToCaller() {
        // Advances the main looper's clock by three seconds so the camera screen's delayed finish
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(main.isFinishing());
        // Delivers main's result to privacy with the intent privacy started it with; privacy then
        // finishes, and its own result goes to home the same way.
        shadowOf(privacy).receiveResult(shadowOf(privacy).getNextStartedActivityForResult().intent,
                shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        // The verified extra, or false when it is absent.
        return shadowOf(home).getResultIntent().getBooleanExtra("verified", false);
    }

    private void assertBlockedWith(String message) {
        // The latest dialog shown anywhere; its title carries the reason for the block.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getTitle().toString());
        // The neutral button closes the block, and after idling home must be finishing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Text of a view on the given screen, as opposed to the string resource that the overload
     * above returns.
     */
    private static String text(int id, Activity activity) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String read(File upload, String part) throws Exception {
        // Each form part of an upload is stored as a file named after the part.
        return new String(Files.readAllBytes(new File(upload, part).toPath()));
    }
}
