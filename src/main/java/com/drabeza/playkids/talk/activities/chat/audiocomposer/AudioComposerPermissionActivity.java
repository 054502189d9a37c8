/*
 * Shows a screen explaining why the microphone is needed, asks for the RECORD_AUDIO permission
 * when the agree button is tapped, and reports the outcome to the calling activity. The click
 * handler first stores a preference flag and then starts the system request.
 * onRequestPermissionsResult then finishes with RESULT_OK when granted or RESULT_CANCELED when
 * denied. Every exit path, including the toolbar close button, plays the same stay/slide-out
 * animation.
 */
package com.drabeza.playkids.talk.activities.chat.audiocomposer;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class AudioComposerPermissionActivity extends PKTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pkt_permission_audio_composer);

        setIsToolbarElavated(false);

        configureToolbar("", PKTLayoutUtils.NavigationButtons.Close,
                R.id.permission_mic_header,
                -1);

        findViewById(R.id.pkt_permission_mic_agree_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defining permission mic as performed
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AudioComposerPermissionActivity.this);
                // The flag is written before the request is made, so it stays true even if the
                // user then denies the permission or dismisses the dialog.
                sharedPref.edit().putBoolean("permissionMicEverShown",true).apply();

                // Request code 1 must match the case handled in onRequestPermissionsResult; any
                // other code would be ignored there.
                ActivityCompat.requestPermissions(AudioComposerPermissionActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        });

        final TextView titleTextView = (TextView) findViewById(R.id.pkt_permission_mic_title);
        titleTextView.setTypeface(PKTLayoutUtils.getTitleFont());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // An empty results array, which Android delivers when the request is interrupted,
                // leaves the activity open with no result set. Only the first entry is checked
                // because exactly one permission was requested.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        overridePendingTransition(R.animator.stay, R.animator.slide_out);
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                        overridePendingTransition(R.animator.stay, R.animator.slide_out);
                    }
                }
                return;
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed() so the animation replaces the default exit transition
        // of the finishing activity.
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }
}
