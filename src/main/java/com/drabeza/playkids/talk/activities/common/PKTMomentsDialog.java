/*
 * One-time informational dialog. A tap anywhere on its root view dismisses it. Constructing it
 * records a flag in default shared preferences, which hasEverShown reads so callers can avoid
 * showing it again.
 */
package com.drabeza.playkids.talk.activities.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

public class PKTMomentsDialog extends Dialog {

    public PKTMomentsDialog(Context context) {
        super(context);

        setContentView(R.layout.dialog_moments);

        final View rootView = findViewById(R.id.moments_dialog_root_view);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PKTMomentsDialog.this.dismiss();
            }
        });

        getWindow().setBackgroundDrawableResource(R.color.black_30alpha);
        // Hide the dialog title divider
        try {
            // getIdentifier returns 0 when the platform has no such id. findViewById then returns
            // null, and the resulting exception is swallowed by the catch.
            int dividerId = getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = findViewById(dividerId);
            divider.setVisibility(View.GONE);
        } catch (Exception e) {
            // Just ignore
        }

        PKTAutoResizeTextView titleTxt = (PKTAutoResizeTextView) findViewById(R.id.moments_dialog_title_txt);
        titleTxt.setTypeface(PKTLayoutUtils.getTitleFont());

        // Setting the dialog borders transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The flag is set when the dialog is constructed, not when it is shown, so building it
        // without calling show still counts as shown.
        setEverShown(context);
    }

    public static boolean hasEverShown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("moments_dialog_shown", false);
    }

    private static void setEverShown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses commit, which writes synchronously, so hasEverShown sees true immediately
        // afterwards.
        sp.edit().putBoolean("moments_dialog_shown", true).commit();
    }
}
