/*
 * Shows a title-less dialog with two buttons, each opening a separate companion app by package and
 * then closing the dialog. Closing it without a choice logs an analytics event instead. The origin
 * given to setOrigin is read only when a button is clicked or the dialog is cancelled, so it must
 * be set before the user acts on the dialog. If it is never set, null is sent along.
 */
package com.drabeza.playkids.talk.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.utils.AppUtils;

import java.util.HashMap;

public class PlaykidsWorldDialog extends Dialog {

    public static final String PARTY_NAME = "playkids-party";
    public static final String PLAYKIDS_NAME = "playkids";
    private Button mButtonPlaykids;
    private Button mButtonParty;
    private String mOrigin;

    private static final String PLAYKIDS_PACKAGE = "com.drabeza.playkids";
    private static final String PARTY_PACKAGE = "com.drabeza.playkids.party";

    public PlaykidsWorldDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.playkids_world);
        // Views are looked up before listeners are attached, because configListeners dereferences
        // both buttons.
        configViews();
        configListeners();
        // Fires only on cancel, through the back key or a touch outside. The button handlers call
        // dismiss, which does not trigger this listener, so choosing an app is never logged here
        // as "Nothing".
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("origin", mOrigin);
                params.put("action", "Nothing");
                params.put("app", "None");
                PKTAnalyticsManager.getInstance().logEvent("PK World Usage", params);
            }
        });
        setCanceledOnTouchOutside(true);
    }

    private void configViews() {
        mButtonPlaykids = (Button) findViewById(R.id.button_playkids);
        mButtonParty = (Button) findViewById(R.id.button_party);
    }

    private void configListeners() {
        mButtonPlaykids.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The display name and the current origin are handed to AppUtils.openApp with the
                // package before the dialog closes.
                AppUtils.openApp(PLAYKIDS_PACKAGE, PLAYKIDS_NAME, mOrigin, getContext());
                PlaykidsWorldDialog.this.dismiss();
            }
        });

        mButtonParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openApp(PARTY_PACKAGE, PARTY_NAME, mOrigin, getContext());
                PlaykidsWorldDialog.this.dismiss();
            }
        });
    }

    public void setOrigin(String mOrigin) {
        this.mOrigin = mOrigin;
    }
}
