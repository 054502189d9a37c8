/*
 * Shows the no-internet screen: it inflates its layout, sets the title in the shared title font,
 * and reports "Offline" as its screen name.
 */
package com.drabeza.playkids.talk.activities.loginorsignup;

import android.os.Bundle;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class PKTOfflineActivity extends PKTBaseActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_offline);
        // The title view must exist in activity_pkt_offline, as it is used without a null check.
        final TextView title = (TextView) findViewById(R.id.pkt_no_internet_title);
        title.setTypeface(PKTLayoutUtils.getTitleFont());
    }

    @Override
    public String screenName() {
        return "Offline";
    }

}
