/*
 * Exercises PKTPermissionGateAllActivity, whose isNecessary reports whether the app still lacks
 * one of its permissions, and PKTPermissionsGoSettingsActivity, the recovery screen. Each gate row
 * shows its permission's state by its drawable: permission_gate_all_checkmark before a request,
 * checked once granted, and deny after a refusal. Tapping a row requests its permission, and the
 * test delivers the answer itself. A second tap on a refused row starts the recovery screen, which
 * opens the system's app details settings. Pausing and resuming the same gate makes it read the
 * permissions again.
 */
package com.drabeza.playkids.talk.activities.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.drabeza.playkids.talk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The permission gate as home opens it when it is needed, and the screen that sends a refused
 * permission to the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionGateTest {

    /**
     * Compares by the resource id the drawable was created from, so assertions use R.drawable
     * constants rather than pixels.
     */
    private static int icon(ImageView check) {
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gateAsksForEachPermissionAndSendsARefusedOneToTheAppSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Android grants the app's own signature permission when it installs the app
        shadowOf(app).grantPermissions("com.drabeza.playkids.talk.permission.C2D_MESSAGE");
        // Camera and microphone are not yet granted, so the gate is needed.
        assertTrue(PKTPermissionGateAllActivity.isNecessary(app));
        // The controller is kept so the same gate can be paused and resumed later.
        ActivityController<PKTPermissionGateAllActivity> controller = Robolectric.buildActivity(PKTPermissionGateAllActivity.class).setup();
        PKTPermissionGateAllActivity gate = controller.get();
        ImageView camera = gate.findViewById(R.id.permission_gate_camera_check);
        ImageView mic = gate.findViewById(R.id.permission_gate_mic_check);
        ImageView notifications = gate.findViewById(R.id.permission_gate_mic_notifications_check);
        assertEquals(R.drawable.permission_gate_all_checkmark, icon(camera));
        // The notifications row already shows checked, because its permission was granted above.
        assertEquals(R.drawable.permission_gate_all_checked, icon(notifications));

        camera.performClick();
        // Robolectric records the request but does not answer it; the test grants the permission
        // and calls onRequestPermissionsResult with the same code.
        PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // Granted before the result arrives, so a permission check made while handling the result
        // agrees with it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(R.drawable.permission_gate_all_checked, icon(camera));

        // refused with "don't ask again": the system offers no rationale, so the tap leads to the settings
        mic.performClick();
        request = shadowOf(gate).getLastRequestedPermission();
        // Denied without granting, so the permission stays refused.
        gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(R.drawable.permission_gate_all_deny, icon(mic));
        // The second tap on a refused row opens the recovery screen instead of asking again.
        mic.performClick();
        Intent recovery = shadowOf(gate).getNextStartedActivity();
        assertEquals(PKTPermissionsGoSettingsActivity.class.getName(), recovery.getComponent().getClassName());
        PKTPermissionsGoSettingsActivity goSettings = Robolectric.buildActivity(PKTPermissionsGoSettingsActivity.class, recovery).setup().get();
        // The recovery screen's name carries the refused permission, here the microphone.
        assertEquals("Permission Gate | Recovery | Microphone", goSettings.screenName());
        goSettings.findViewById(R.id.pkt_permissions_settings_button).performClick();
        Intent details = shadowOf(goSettings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertTrue(goSettings.isFinishing());

        // allowed in the settings: back on the gate, everything is granted
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Resuming the same gate makes it re-read the permissions and refresh the microphone icon.
        controller.pause().resume();
        assertEquals(R.drawable.permission_gate_all_checked, icon(mic));
        // Every permission is now held, so the gate is no longer needed.
        assertFalse(PKTPermissionGateAllActivity.isNecessary(app));
        gate.findViewById(R.id.pkt_permission_gate_done_button).performClick();
        assertTrue(gate.isFinishing());
    }
}
