/*
 * Shows a recovery screen for a permission the user has permanently refused, with a button that
 * opens this app's system settings page. The permission type arrives as an int extra named "type"
 * and is turned into PKTPermissionType by position. Static counters record how many times the
 * screen has appeared for each type in the current process, and each appearance is logged with its
 * count.
 */
package com.drabeza.playkids.talk.activities.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class PKTPermissionsGoSettingsActivity extends PKTBaseActivity {
    /**
     * For every constant intValue equals its declaration position, so fromInt(t.toInt()) returns
     * t; callers pass toInt() as the "type" extra.
     */
    public enum PKTPermissionType
    {
        PermissionGateTypeMicrophone(0, "Microphone"),
        PermissionGateTypeCamera(1, "Camera"),
        PermissionGateTypeCameraRoll(2, "Camera Roll"),
        PermissionGateTypeNotification(3, "Notification"),
        PermissionGateTypeContacts(4, "Contacts");

        private int intValue;
        private String stringValue;
        private static PKTPermissionType[] values = null;

        private PKTPermissionType(int inIntValue, String inStringValue)
        {
            this.intValue = inIntValue;
            this.stringValue = inStringValue;
        }
        /**
         * An index outside 0..4 throws ArrayIndexOutOfBoundsException.
         */
        public static PKTPermissionType fromInt(int i)
        {
            if (values == null)
            {
                values = PKTPermissionType.values();
            }
            return values[i];
        }
        /**
         * Parses a decimal index, so "3" gives Notification. Non-numeric text or an out-of-range
         * index such as "9" throws inside the try, and the method returns null instead.
         */
        public static PKTPermissionType fromString(String s) {
            PKTPermissionType result = null;

            try {
                result = PKTPermissionType.fromInt(Integer.parseInt(s));
            }
            catch (Exception e) {

            }

            return result;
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
     * Being static, the counters are shared by all instances and last as long as the process,
     * starting from zero again in a new process; Contacts has no counter.
     */
    private static int numberOfAppearancesForMicRecovery = 0;
    private static int numberOfAppearancesForCameraRecovery = 0;
    private static int numberOfAppearancesForCameraRollRecovery = 0;
    private static int numberOfAppearancesForNotificationRecovery = 0;
    /**
     * Placeholder until onCreate replaces it with the type from the intent.
     */
    private PKTPermissionType type = PKTPermissionType.PermissionGateTypeMicrophone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pkt_permissions_go_settings);

        this.setIsToolbarElavated(false);
        this.configureToolbar("", PKTLayoutUtils.NavigationButtons.Close, R.id.permissions_settings_header, -1);

        this.findViewById(R.id.pkt_permissions_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system app-details page for this package via a "package:" URI.
                // Finishing means that returning from settings lands on the screen that launched
                // this one.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);

                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.pkt_permissions_settings_title);
        title.setTypeface(PKTLayoutUtils.getTitleFont());

        Intent i = getIntent();
        // A missing extra defaults to 0, which is Microphone.
        int dataInt = i.getIntExtra("type", 0);
        type = PKTPermissionType.fromInt(dataInt);

        // The count is incremented before logging, so the first appearance of a type is logged as
        // 1.
        incrementRecoveryCount();
        PKTAnalyticsManager.getInstance().logPermissionRecover(type, getRecoveryCount());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId())
        {
            case android.R.id.home:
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
        super.onBackPressed();
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    @Override
    public String screenName() {
        // Gives, for example, "Permission Gate | Recovery | Camera", using the enum label.
        return "Permission Gate | Recovery | " + type.toString();
    }


    /**
     * Contacts matches no case, so its appearances are not counted.
     */
    private void incrementRecoveryCount() {
        switch(type) {
            case PermissionGateTypeCamera: {
                numberOfAppearancesForCameraRecovery++;
                break;
            }
            case PermissionGateTypeCameraRoll: {
                numberOfAppearancesForCameraRollRecovery++;
                break;
            }
            case PermissionGateTypeMicrophone: {
                numberOfAppearancesForMicRecovery++;
                break;
            }
            case PermissionGateTypeNotification: {
                numberOfAppearancesForNotificationRecovery++;
                break;
            }
        }
    }

    /**
     * Contacts matches no case and returns 0.
     */
    private int getRecoveryCount() {
        int returnValue = 0;
        switch(type) {
            case PermissionGateTypeCamera: {
                returnValue = numberOfAppearancesForCameraRecovery;
                break;
            }
            case PermissionGateTypeCameraRoll: {
                returnValue = numberOfAppearancesForCameraRollRecovery;
                break;
            }
            case PermissionGateTypeMicrophone: {
                returnValue = numberOfAppearancesForMicRecovery;
                break;
            }
            case PermissionGateTypeNotification: {
                returnValue = numberOfAppearancesForNotificationRecovery;
                break;
            }
        }

        return returnValue;
    }
}
