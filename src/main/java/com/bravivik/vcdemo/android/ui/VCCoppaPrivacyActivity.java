/*
 * Shows the COPPA privacy text from the shared session in a scrolling view and records acceptance
 * as soon as the screen is built. onStart reports the screen to analytics.
 */
package com.bravivik.vcdemo.android.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.bravivik.vcdemo.AnalyticsTracker;
import com.bravivik.vcdemo.android.AppResources.LayoutResources;
import com.bravivik.vcdemo.android.AppResources.ResourceIds;

/**
 * Hosting activity for displaying a readable form of the verification COPPA
 * agreement.
 *
 */
public class VCCoppaPrivacyActivity
    extends VCBaseActivity
{
    
    /**
     * @see com.bravivik.vcdemo.android.ui.VCBaseActivity#initContent(android.os.Bundle)
     */
    @Override
    protected void initContent(
        Bundle savedInstanceState
    ) {
        setContentView(LayoutResources.vc_coppa_privacy);
        
        TextView policy
            = (TextView) findViewById(ResourceIds.vc_privacy_policy);
        SessionState session = SessionState.getInstance(getApplicationContext());
        policy.setText(session.privacyPolicy);
        policy.setMovementMethod(new ScrollingMovementMethod());
        // Set when the screen opens, with no button press needed.
        session.coppaAccepted = 1;
    }
    
    
    @Override
    protected void onStart(
    ) {
        super.onStart();
        AnalyticsTracker.trackScreen("VeriCam | COPPA Privacy");
        AnalyticsTracker.trackCoppaScreen();
    }
    
}
