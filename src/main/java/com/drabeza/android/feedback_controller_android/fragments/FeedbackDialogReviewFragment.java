/*
 * Shows the prompt offered after a highly rated send, with a review button and a later button, and
 * reports the choice to the target fragment cast to FeedbackDialogReviewListener. The activity
 * stored in onAttach is the builder's context, and onAttach runs before onCreateDialog in the
 * fragment lifecycle.
 */
package com.drabeza.android.feedback_controller_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drabeza.android.feedback_lib.R;

public class FeedbackDialogReviewFragment extends DialogFragment {

    private FeedbackDialogReviewListener mListener;
    private Context activity;

    public interface FeedbackDialogReviewListener {

        public void onDialogReviewClick(DialogFragment dialog);
        public void onDialogNotReviewClick(DialogFragment dialog);
    }


    @Override public void onAttach(Activity activity) {
        if (activity != null) {
            // A null activity leaves the previously stored context in place.
            this.activity = activity;
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Same contract as the plain feedback dialog: the target must implement the review
        // listener or the cast throws.
        mListener = (FeedbackDialogReviewListener) getTargetFragment();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.feedback_rating_dialog_message)
               .setTitle(R.string.feedback_rating_dialog_title);

        builder.setPositiveButton(R.string.feedback_go_to_review_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                mListener.onDialogReviewClick(FeedbackDialogReviewFragment.this);
            }
        });

        // The decline is a neutral button rather than a negative one, and it reports through
        // onDialogNotReviewClick.
        builder.setNeutralButton(R.string.feedback_go_to_review_later_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                mListener.onDialogNotReviewClick(FeedbackDialogReviewFragment.this);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
