/*
 * Displays the instructions text from the shared session in a scrolling view and reports the
 * screen to analytics on start. The text comes from settings the home screen applied; before that
 * it is the empty default.
 */
package com.bravivik.vcdemo.android.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.bravivik.vcdemo.AnalyticsTracker;
import com.bravivik.vcdemo.android.AppResources.LayoutResources;
import com.bravivik.vcdemo.android.AppResources.ResourceIds;

/**
 * Hosting Activity to display verification workflow instructions.
 *
 */
public class VCInstructionsActivity
    extends VCBaseActivity
{
    
    @Override
    protected void initContent(
        Bundle savedInstanceState
    ) {
        setContentView(LayoutResources.vc_activity_instructions);
        TextView instructions
            = (TextView) findViewById(ResourceIds.vc_instructions);
        instructions.setText(
            SessionState.getInstance(getApplicationContext()).instructions);
        // Scrolling lets long instructions move within the fixed view.
        instructions.setMovementMethod(new ScrollingMovementMethod());
    }
    
    
    @Override
    protected void onStart(
    ) {
        super.onStart();
        AnalyticsTracker.trackScreen("VeriCam | Instructions");
        AnalyticsTracker.trackInstructionsScreen();
    }
    

}
