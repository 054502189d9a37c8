package com.drabeza.playkids.account.presentation.custom;

import android.app.Activity;
import android.app.Dialog;

/**
 * Base of the SDK's dialogs, which belong to the activity that shows them.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Activity activity) {
        super(activity);
    }

    public BaseDialog(Activity activity, int theme) {
        super(activity, theme);
    }
}
