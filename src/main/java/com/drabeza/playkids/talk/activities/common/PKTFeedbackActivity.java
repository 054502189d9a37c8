/*
 * Hosts the feedback fragment under a toolbar with a close button. Pressing back, or the toolbar's
 * home button, sends the feedback before leaving with a slide-out transition.
 */
package com.drabeza.playkids.talk.activities.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.drabeza.android.feedback_controller_android.fragments.FeedbackFragment;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class PKTFeedbackActivity extends PKTBaseActivity {

    public FeedbackFragment feedbackFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_feedback);
        // Must run before configureToolbar. With elevation off, the shadow id of -1 is never
        // looked up.
        setIsToolbarElavated(false);
        configureToolbar(getResources().getString(R.string.PKT_FEEDBACK), PKTLayoutUtils.NavigationButtons.Close, R.id.pkt_feedback_header, -1);

        FragmentManager fm = getSupportFragmentManager();
        feedbackFragment = (FeedbackFragment) fm.findFragmentById(R.id.feedback_fragment);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sends with no extra info. This runs after super.onBackPressed has begun finishing the
        // activity, so the send does not wait for the screen.
        feedbackFragment.sendFeedbackInBackgroundWithExtraInfo(null);
        // Called after finishing so that the exit animation replaces the default one.
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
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
}
