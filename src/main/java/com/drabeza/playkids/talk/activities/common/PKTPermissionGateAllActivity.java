/*
 * Shows a screen that asks for camera, microphone and the app's custom message permission in one
 * place, with one tappable status icon per permission. Each time the activity resumes, and after
 * every permission result, checkPermissionsAndSetupButtons re-reads the grant state. It sorts each
 * permission into one of four statuses, sets the icon and decides what a tap does: request again,
 * or open PKTPermissionsGoSettingsActivity. The three status fields it fills are logged to
 * analytics when the user taps done. Default shared preferences keep a per-permission flag
 * recording that the system dialog was requested at least once.
 */
package com.drabeza.playkids.talk.activities.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class PKTPermissionGateAllActivity extends PKTBaseActivity {
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult does not tell them
     * apart and rechecks all three permissions whatever code comes back.
     */
    private final int CAMERA_REQUEST = 1;
    private final int MIC_REQUEST = 2;
    private final int NOTIFICATION_REQUEST = 3;
    /**
     * Set only by checkPermissionsAndSetupButtons and read by the done button for analytics; they
     * stay null until the first onResume runs.
     */
    private PKTAuthorizationStatus cameraStatus;
    private PKTAuthorizationStatus micStatus;
    private PKTAuthorizationStatus notificationStatus;

    /**
     * Per-permission status reported to analytics; toString returns the label, so NotDetermined is
     * reported as "Blank".
     */
    public enum PKTAuthorizationStatus
    {
        PKTAuthorizationStatusAuthorized(1, "Authorized"),
        PKTAuthorizationStatusDenied(2, "Denied"),
        PKTAuthorizationStatusRestricted(3, "Restricted"),
        PKTAuthorizationStatusNotDetermined(4, "Blank"),
        PKTAuthorizationStatusNeverAsk(5, "Never Ask Again");

        private int intValue;
        private String stringValue;
        /**
         * Lazily filled cache of values(), so fromInt does not allocate a new array on each call.
         */
        private static PKTAuthorizationStatus[] values = null;

        private PKTAuthorizationStatus(int inIntValue, String inStringValue)
        {
            this.intValue = inIntValue;
            this.stringValue = inStringValue;
        }
        /**
         * Indexes by declaration position, not by intValue: fromInt(0) returns Authorized, whose
         * toInt() is 1, and fromInt(5) throws ArrayIndexOutOfBoundsException.
         */
        public static PKTAuthorizationStatus fromInt(int i)
        {
            if (values == null)
            {
                values = PKTAuthorizationStatus.values();
            }
            return values[i];
        }
        public int toInt()
        {
            return intValue;
        }
        public String toString()
        {
            return stringValue;
        }
    }

    /**
     * True when any one of the three permissions is not granted; with camera and microphone
     * granted but the message permission missing, it still returns true.
     */
    public static boolean isNecessary(Context context)
    {
        return 	ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)  	  !=  PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)  !=  PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, "com.drabeza.playkids.talk.permission.C2D_MESSAGE")  !=  PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the toolbar and button lookups below, which find views in
        // it by id.
        setContentView(R.layout.activity_pkt_permissions_gate);

        this.setIsToolbarElavated(false);
        this.configureToolbar(getResources().getString(R.string.PKT_PERMISSION_GATE_THREE_TITLE), PKTLayoutUtils.NavigationButtons.Close, R.id.pkt_permission_gate_header, -1);
        this.findViewById(R.id.pkt_permission_gate_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the statuses from the most recent refresh, so they match the icons the user
                // saw when tapping done.
                PKTAnalyticsManager.getInstance().logMultiplePermissionGate(micStatus, cameraStatus, notificationStatus);
                finish();
                overridePendingTransition(R.animator.stay, R.animator.slide_out);
            }
        });
        // Logged once per creation, not on every resume, unlike the permission refresh.
        PKTAnalyticsManager.getInstance().logMultiplePermissionOpen();
    }

    /**
     * For each permission the order of checks is granted, then rationale, then the ever-shown
     * flag. Each branch sets the status field, the icon and the tap action together, so they never
     * disagree.
     */
    private void checkPermissionsAndSetupButtons()
    {
        final ImageView cameraCheck = (ImageView) this.findViewById(R.id.permission_gate_camera_check);
        final ImageView micCheck = (ImageView) this.findViewById(R.id.permission_gate_mic_check);
        final ImageView notificationCheck = (ImageView) this.findViewById(R.id.permission_gate_mic_notifications_check);

        // Camera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Only whether the key exists is checked; its boolean value is never read. The flag is
            // needed because shouldShowRequestPermissionRationale is false both before the first
            // request and after the user picks "don't ask again".
            boolean isCameraEverShown = PreferenceManager.getDefaultSharedPreferences(this).contains("permissionCameraEverShown");

            // Rationale is true when the user refused before without choosing "don't ask again",
            // so another request will still show the system dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                cameraStatus = PKTAuthorizationStatus.PKTAuthorizationStatusDenied;
                cameraCheck.setImageResource(R.drawable.permission_gate_all_deny);
                cameraCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PKTPermissionGateAllActivity.this);
                        // The flag is written before the request, so the refresh triggered by the
                        // result already sees the permission as shown; apply writes it
                        // asynchronously.
                        prefs.edit().putBoolean("permissionCameraEverShown", true).apply();

                        ActivityCompat.requestPermissions(PKTPermissionGateAllActivity.this, new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST);
                    }
                });
            }
            else {
                // Not granted, no rationale and no flag: the permission has never been requested.
                // It gets the checkmark icon and a tap sends the first request.
                if(!isCameraEverShown) {
                    cameraStatus = PKTAuthorizationStatus.PKTAuthorizationStatusNotDetermined;
                    cameraCheck.setImageResource(R.drawable.permission_gate_all_checkmark);
                    cameraCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PKTPermissionGateAllActivity.this);
                            // commit writes the flag synchronously, so it is stored before the
                            // system dialog and the refresh that follows its result.
                            prefs.edit().putBoolean("permissionCameraEverShown", true).commit();
                            ActivityCompat.requestPermissions(PKTPermissionGateAllActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                        }
                    });
                } else {
                    // Flag present but no rationale means the system will no longer show its
                    // dialog, so a tap opens the screen that sends the user to app settings.
                    cameraStatus = PKTAuthorizationStatus.PKTAuthorizationStatusNeverAsk;
                    cameraCheck.setImageResource(R.drawable.permission_gate_all_deny);
                    cameraCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PKTPermissionGateAllActivity.this, PKTPermissionsGoSettingsActivity.class);
                            // The settings screen reads this extra with getIntExtra("type", 0) and
                            // converts it with fromInt; the camera type's toInt() is 1.
                            intent.putExtra("type", PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeCamera.toInt());
                            PKTPermissionGateAllActivity.this.startActivity(intent);
                        }
                    });
                }
            }

        }
        else {
            // Granted: the listener is cleared so that a tap does nothing, even if an earlier
            // refresh installed one.
            cameraStatus = PKTAuthorizationStatus.PKTAuthorizationStatusAuthorized;
            cameraCheck.setImageResource(R.drawable.permission_gate_all_checked);
            cameraCheck.setOnClickListener(null);
        }

        // Mic
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Same four-way scheme as the camera, with its own preference key and request code.
            boolean isMicEverShown = PreferenceManager.getDefaultSharedPreferences(this).contains("permissionMicEverShown");

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                micStatus = PKTAuthorizationStatus.PKTAuthorizationStatusDenied;
                micCheck.setImageResource(R.drawable.permission_gate_all_deny);
                micCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PKTPermissionGateAllActivity.this);
                        prefs.edit().putBoolean("permissionMicEverShown", true).apply();
                        ActivityCompat.requestPermissions(PKTPermissionGateAllActivity.this, new String[] {Manifest.permission.RECORD_AUDIO}, MIC_REQUEST);
                    }
                });
            }
            else {
                if(!isMicEverShown) {
                    micStatus = PKTAuthorizationStatus.PKTAuthorizationStatusNotDetermined;
                    micCheck.setImageResource(R.drawable.permission_gate_all_checkmark);
                    micCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PKTPermissionGateAllActivity.this);
                            prefs.edit().putBoolean("permissionMicEverShown", true).commit();
                            ActivityCompat.requestPermissions(PKTPermissionGateAllActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, MIC_REQUEST);
                        }
                    });
                } else {
                    // Microphone permanently refused: the tap goes to the settings screen with the
                    // microphone type (0).
                    micStatus = PKTAuthorizationStatus.PKTAuthorizationStatusNeverAsk;
                    micCheck.setImageResource(R.drawable.permission_gate_all_deny);
                    micCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PKTPermissionGateAllActivity.this, PKTPermissionsGoSettingsActivity.class);
                            intent.putExtra("type", PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeMicrophone.toInt());
                            PKTPermissionGateAllActivity.this.startActivity(intent);
                        }
                    });
                }
            }
        }
        else {
            micStatus = PKTAuthorizationStatus.PKTAuthorizationStatusAuthorized;
            micCheck.setImageResource(R.drawable.permission_gate_all_checked);
            micCheck.setOnClickListener(null);
        }

        // Notification
        if (ContextCompat.checkSelfPermission(this, "com.drabeza.playkids.talk.permission.C2D_MESSAGE") != PackageManager.PERMISSION_GRANTED) {
            // The key spelled here must match the one written by both listeners below, or a
            // permanent refusal would look like never requested.
            boolean isNotificationEverShown = PreferenceManager.getDefaultSharedPreferences(this).contains("permissionNotiticationEverShown");

            // The custom permission string goes through the same rationale and flag scheme as the
            // platform permissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "com.drabeza.playkids.talk.permission.C2D_MESSAGE")) {
                notificationStatus = PKTAuthorizationStatus.PKTAuthorizationStatusDenied;
                notificationCheck.setImageResource(R.drawable.permission_gate_all_deny);
                notificationCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PKTPermissionGateAllActivity.this);
                        prefs.edit().putBoolean("permissionNotiticationEverShown", true).apply();

                        ActivityCompat.requestPermissions(PKTPermissionGateAllActivity.this, new String[] {"com.drabeza.playkids.talk.permission.C2D_MESSAGE"}, NOTIFICATION_REQUEST);
                    }
                });
            }
            else {
                if(!isNotificationEverShown) {
                    notificationStatus = PKTAuthorizationStatus.PKTAuthorizationStatusNotDetermined;
                    notificationCheck.setImageResource(R.drawable.permission_gate_all_checkmark);
                    notificationCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PKTPermissionGateAllActivity.this);
                            prefs.edit().putBoolean("permissionNotiticationEverShown", true).commit();
                            ActivityCompat.requestPermissions(PKTPermissionGateAllActivity.this, new String[]{"com.drabeza.playkids.talk.permission.C2D_MESSAGE"}, NOTIFICATION_REQUEST);
                        }
                    });
                } else {
                    // Message permission permanently refused: the tap goes to the settings screen
                    // with the notification type (3).
                    notificationStatus = PKTAuthorizationStatus.PKTAuthorizationStatusNeverAsk;
                    notificationCheck.setImageResource(R.drawable.permission_gate_all_deny);
                    notificationCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PKTPermissionGateAllActivity.this, PKTPermissionsGoSettingsActivity.class);
                            intent.putExtra("type", PKTPermissionsGoSettingsActivity.PKTPermissionType.PermissionGateTypeNotification.toInt());
                            PKTPermissionGateAllActivity.this.startActivity(intent);
                        }
                    });
                }
            }

        }
        else {
            // Granted: the checked icon is shown and any earlier tap action is removed.
            notificationStatus = PKTAuthorizationStatus.PKTAuthorizationStatusAuthorized;
            notificationCheck.setImageResource(R.drawable.permission_gate_all_checked);
            notificationCheck.setOnClickListener(null);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every result, granted or not, rebuilds all three icons, so a permission granted or
        // refused in the dialog is reflected at once.
        checkPermissionsAndSetupButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here covers the return from the system settings page, where permissions may
        // have changed while this screen was hidden.
        checkPermissionsAndSetupButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // The toolbar close button is routed through onBackPressed, so it is logged as a
                // back event and gets the same exit animation.
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void onBackPressed() {
        // The back event is logged before the activity finishes.
        PKTAnalyticsManager.getInstance().logMultiplePermissionBack();
        super.onBackPressed();
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    @Override
    public String screenName() {
        return "Permission Gate | Multiple";
    }
}
