/*
 * Builds a two-button alert and forwards each press to the fragment set as this dialog's target,
 * which must implement FeedbackDialogListener. The caller sets that target before showing the
 * dialog. The listener is looked up again each time the dialog is created, and both callbacks pass
 * this fragment as their argument.
 */
package com.drabeza.android.feedback_controller_android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.drabeza.android.feedback_lib.R;

public class FeedbackDialogFragment extends DialogFragment {

	/**
	 * Package-visible listener, filled in onCreateDialog; it stays null until then.
	 */
	FeedbackDialogListener mListener;
	
    public interface FeedbackDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast throws ClassCastException if the target does not implement the listener; with
        // no target set the field is null.
        mListener = (FeedbackDialogListener) getTargetFragment();
    	
    	FragmentActivity activity = getActivity();
    	
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.feedback_dialog_message)
               .setTitle(R.string.feedback_dialog_title);
        builder.setPositiveButton(R.string.feedback_positive_button, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {

                   mListener.onDialogPositiveClick(FeedbackDialogFragment.this);
               }
           });
        builder.setNegativeButton(R.string.feedback_negative_button, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   
                   mListener.onDialogNegativeClick(FeedbackDialogFragment.this);
               
            }
           });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
