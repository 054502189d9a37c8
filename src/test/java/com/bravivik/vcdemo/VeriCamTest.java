package com.bravivik.vcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * VeriCam started as sign-up starts it, against the admin and detect stand-ins, with frames from
 * the front camera. The stand-in detector sees a bright box as a face and a wide dark mouth as a
 * smile; the detect stand-in reports age 30, range 5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VeriCamTest.ShadowSurfaceViewWithSurface.class)
public class VeriCamTest {
    private static final byte[] STRAIGHT_FACE = frame(24);
    private static final byte[] SMILE = frame(84);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JSONObject settings;
    private File settingsFile;
    private VeriCamAdminServer admin;
    private VeriCamDetectServer detect;
    private VCHomeActivity home;
    private VCProductPrivacyActivity privacy;
    private VCMainActivity main;

    /** The host's camera surface: Robolectric's holder has none, and the camera screen needs one. */
    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };

        @Implementation
        @Override
        protected FakeSurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void setUp() throws Exception {
        // a new process: VeriCam's session is process-wide
        ReflectionHelpers.setStaticField(SessionState.class, "instance", null);
        settingsFile = folder.newFile("settings.json");
        settings = new JSONObject(new String(Files.readAllBytes(new File("stubs/servers/vericam-settings.json").toPath())));
        client("threshold_age", 25);
        admin = new VeriCamAdminServer(settingsFile, folder.newFolder("uploads"));
        detect = new VeriCamDetectServer(settingsFile);
        admin.start();
        detect.start();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Robolectric's camera stores the display orientation as the sensor's, so only 0 stays put
        front.orientation = 0;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() {
        admin.stop();
        detect.stop();
        AnalyticsTracker.setLogger(null);
    }

    @Test
    public void aSmileOfAnAdultIsVerifiedForTheCaller() throws Exception {
        // age 30 against range 5 + threshold 25: the least age that passes
        openCamera();
        String code = scan();
        assertEquals(text(StringResources.VC_VERIFIED_MESSAGE), text(ResourceIds.vc_result_message, main));

        assertTrue(returnToCaller());
        await(() -> admin.uploads().length == 1);
        File upload = admin.uploads()[0];
        assertEquals(code, read(upload, "image[activation_code]"));
        assertEquals("dXNlckBleGFtcGxlLmNvbQ==", read(upload, "session[client_user_id]"));
        assertTrue(new File(upload, "uploaded_file").length() > 0 && new File(upload, "uploaded_file_ns").length() > 0);
    }

    @Test
    public void homeShowsTheServersPrivacyPolicyAndInstructions() throws Exception {
        startHome();
        home.findViewById(ResourceIds.vc_coppa_privacy_button).performClick();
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
        client("threshold_age", 26);
        openCamera();
        scan();
        assertEquals(text(StringResources.VC_NOT_VERIFED_MESSAGE), text(ResourceIds.vc_result_message, main));
        assertEquals(View.GONE, main.findViewById(ResourceIds.vc_help_group).getVisibility());

        main.findViewById(ResourceIds.vc_restart).performClick();
        scan();
        assertEquals(View.VISIBLE, main.findViewById(ResourceIds.vc_help_group).getVisibility());
        main.findViewById(ResourceIds.vc_send_message).performClick();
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
        assertEquals(List.of("VeriCam | Home", "Sign Up: Vericam | Home",
                "VeriCam | Privacy Notice", "Sign Up: Vericam | Privacy Notice",
                "VeriCam | Camera", "Sign Up: Vericam | Camera"), seen);
    }

    @Test
    public void theLastAllowedFailureLocksVeriCamForTheWaitTime() throws Exception {
        // age 30 against range 5 + threshold 26 fails; one scan is allowed
        client("threshold_age", 26);
        client("processing_attempts", 1);
        openCamera();
        scan();
        assertEquals(text(StringResources.VC_ATTEMPTS_EXCEEDED_WAIT) + " 24 hours.", text(ResourceIds.vc_main_message, main));
        assertFalse(returnToCaller());
        long until = PreferenceManager.getDefaultSharedPreferences(home).getLong("vericamXwait", 0);
        assertTrue(until > System.currentTimeMillis() + 86_000_000L);

        ReflectionHelpers.setStaticField(SessionState.class, "instance", null);
        startHome();
        assertBlockedWith(text(StringResources.VC_WAIT_MESSAGE) + " 24 hours.");
    }

    @Test
    public void aDeactivatedClientOrOneAtItsLimitIsBlocked() throws Exception {
        client("active", 0);
        startHome();
        assertBlockedWith(text(StringResources.VC_DEACTIVATED_MESSAGE));

        ReflectionHelpers.setStaticField(SessionState.class, "instance", null);
        client("active", 1);
        client("api_limit", 1);
        startHome();
        assertBlockedWith(text(StringResources.VC_API_LIMIT_MESSAGE));
    }

    @Test
    public void wrongCodesUpToTheFailLimitEndTheCheck() throws Exception {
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
        settings.getJSONObject("client").put(key, value);
        Files.write(settingsFile.toPath(), settings.toString().getBytes());
    }

    /** Starts VeriCam as sign-up does and waits for the client settings. */
    private void startHome() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VCHomeActivity.class)
                .putExtra("VC_CLIENT_USER_ID", "dXNlckBleGFtcGxlLmNvbQ==")
                .putExtra("VC_API_KEY", "YOUR_VC_API_KEY")
                .putExtra("VC_SECRET_KEY", "YOUR_VC_SECRET_KEY");
        home = Robolectric.buildActivity(VCHomeActivity.class, intent).setup().get();
        await(() -> SessionState.getInstance(home).configLoaded);
    }

    /** Home, continue, agree, and the camera screen once its surface is there. */
    private void openCamera() throws Exception {
        startHome();
        home.findViewById(ResourceIds.vc_continue_button).performClick();
        privacy = Robolectric.buildActivity(VCProductPrivacyActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        privacy.findViewById(ResourceIds.vc_agree_button).performClick();
        main = Robolectric.buildActivity(VCMainActivity.class,
                shadowOf(privacy).getNextStartedActivity()).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder)
                ((SurfaceView) main.findViewById(ResourceIds.vc_preview)).getHolder();
        holder.emitSurfaceChanged(0, 640, 480);
    }

    /** One attempt: a straight face until the code shows, the code typed, then a smile. */
    private String scan() throws Exception {
        String code = showCode();
        for (char digit : code.toCharArray()) {
            key(main.findViewById(ResourceIds.vc_number_pad), String.valueOf(digit)).performClick();
        }
        for (int i = 0; i < 6; i++) {
            push(STRAIGHT_FACE);
        }
        for (int i = 0; i < 6; i++) {
            push(SMILE);
        }
        await(() -> main.findViewById(ResourceIds.vc_result_message).getVisibility() == View.VISIBLE);
        return code;
    }

    private String showCode() throws Exception {
        push(STRAIGHT_FACE);
        await(() -> main.findViewById(ResourceIds.vc_activation).getVisibility() == View.VISIBLE);
        return text(ResourceIds.vc_activation_code, main);
    }

    private void typeWrongCode() throws Exception {
        for (char digit : showCode().toCharArray()) {
            key(main.findViewById(ResourceIds.vc_number_pad), String.valueOf((digit - '0' + 1) % 10)).performClick();
        }
    }

    /** Hands a frame to the camera's preview callback and waits until the detection thread took it. */
    private void push(byte[] frame) throws Exception {
        Camera camera = ReflectionHelpers.getField(main, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        BlockingQueue<byte[]> queue = ReflectionHelpers.getField(main, "frameQueue");
        await(queue::isEmpty);
    }

    /** Lets the camera screen's delayed exit run, and hands each result up as Android would. */
    private boolean returnToCaller() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(main.isFinishing());
        shadowOf(privacy).receiveResult(shadowOf(privacy).getNextStartedActivityForResult().intent,
                shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        return shadowOf(home).getResultIntent().getBooleanExtra("verified", false);
    }

    private void assertBlockedWith(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    private static Button key(View view, String digit) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(digit)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = key(((ViewGroup) view).getChildAt(i), digit);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(int id, Activity activity) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String read(File upload, String part) throws Exception {
        return new String(Files.readAllBytes(new File(upload, part).toPath()));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /**
     * A 640x480 NV21 frame from the front camera; the screen turns it a quarter so that the
     * detector sees a 240x320 grey picture, here a 120x150 face with a mouth this wide.
     */
    private static byte[] frame(int mouth) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int col = 239 - y / 2;
                int row = x / 2;
                boolean face = col >= 60 && col < 180 && row >= 80 && row < 230;
                boolean eye = row >= 120 && row < 132 && (Math.abs(col - 92) < 8 || Math.abs(col - 148) < 8);
                boolean gap = row >= 195 && row < 205 && Math.abs(col - 120) < mouth / 2;
                nv21[y * 640 + x] = (byte) (face && !eye && !gap ? 200 : face ? 20 : 30);
            }
        }
        return nv21;
    }
}
