/*
 * Shows a dialog that holds only a default spinner, themed by the app's progress dialog style.
 */
package com.drabeza.playkids.talk.activities.common;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.drabeza.playkids.talk.R;

public class PKTProgressDialog extends Dialog
{
	/**
	 * Loading dialog using standard Android's progress bar.
	 */
	public PKTProgressDialog(Context context)
	{
		super(context, R.style.PKTProgressDialogStyle);

		ProgressBar progressBar = new ProgressBar(context);
		// Wrap-content parameters keep the bar at its natural size instead of stretching it.
		addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
