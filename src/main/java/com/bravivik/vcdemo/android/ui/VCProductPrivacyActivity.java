/*
 * Shows the host app's privacy policy from the session and waits for agreement. The agree button
 * sets privacyAccepted and opens VCMainActivity with request 100. When that returns OK with
 * VERICAM_EXIT set, this screen returns the session's verified flag to the home screen, which
 * forwards it to its own caller.
 */
package com.bravivik.vcdemo.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravivik.vcdemo.AnalyticsTracker;
import com.bravivik.vcdemo.android.AppResources.LayoutResources;
import com.bravivik.vcdemo.android.AppResources.ResourceIds;

/**
 * Hosting activity for displaying a readable form of the host app's privacy
 * policy.
 *
 */
public class VCProductPrivacyActivity
    extends VCBaseActivity
{
    private TextView agreeButton;
    
    @Override
    protected void initContent(
        Bundle savedInstanceState
    ) {
        setContentView(LayoutResources.vc_activity_product_privacy);
        
        TextView policy
            = (TextView) findViewById(ResourceIds.vc_app_privacy_policy);
        SessionState session = SessionState.getInstance(getApplicationContext());
        policy.setText(session.appPrivacyPolicy);

        agreeButton
        = (TextView) findViewById(ResourceIds.vc_agree_button);
    
        agreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Marked accepted only when the agree button is tapped.
                SessionState.getInstance(getApplicationContext()).privacyAccepted = 1;
                Intent i = new Intent(VCProductPrivacyActivity.this, VCMainActivity.class);
                // Request code 100 must match the check in onActivityResult.
                startActivityForResult(i, 100);
            }
        });
        
    }
    
    
    @Override
    protected void onStart(
    ) {
        super.onStart();
        AnalyticsTracker.trackScreen("VeriCam | Privacy Notice");
        AnalyticsTracker.trackPrivacyScreen();
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( Activity.RESULT_OK == resultCode ) {
            if ( 100 == requestCode ) {
                if ( null != data ) {
                    boolean requestExit
                        = data.getBooleanExtra("VERICAM_EXIT", false);
                    
                    // Without VERICAM_EXIT the OK result is ignored and this screen stays open.
                    if (requestExit) {
                        // Pass back the verification result
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra( "verified",
                            SessionState.getInstance(getApplicationContext()).verified);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        } else {
            // Any non-OK result closes this screen without setting a result, so the home screen
            // receives the default cancelled code and stays open.
            finish();
        }
    }
    
}
