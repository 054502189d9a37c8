/*
 * Shows a feedback form with two rating groups, an email field and a comment, sends it through the
 * SDK, then either leaves with a toast or, for high ratings, offers a store review. The send
 * button runs tryToSendFeedback, which checks the fields and may first show the email-question
 * dialog. That dialog and the review dialog call back here because this fragment is set as their
 * target. commitFeedback sets the shared sent flag and sends a local broadcast, and sendFeedBack
 * reads sent and cancelled right afterwards to pick the outcome.
 */
package com.drabeza.android.feedback_controller_android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.drabeza.android.feedback_controller_android.util.ValidationUtils;
import com.drabeza.android.feedback_lib.R;
import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.KiwiSDKBuilder;
import com.drabeza.kiwi.sdk.api.model.Feedback;

public class FeedbackFragment extends Fragment
        implements FeedbackDialogFragment.FeedbackDialogListener,
        FeedbackDialogReviewFragment.FeedbackDialogReviewListener{

    /**
     * Extras of the local broadcast after a successful commit, holding 1-based rating positions,
     * with 0 for none.
     */
    public static final String ABOUT_KEY = "ABOUT_KEY";
    public static final String RECOMMEND_KEY = "RECOMMEND_KEY";
    /**
     * Action of that local broadcast; receivers register for it with LocalBroadcastManager.
     */
    public static final String SEND_FEEDBACK_INTENT_FILTER = "SEND_FEEDBACK_INTENT_FILTER";

    private KiwiSDK mKiwiSDK;

    private EditText email;
    private EditText comments;
    private RadioGroup radioGroupAbout;
    private RadioGroup radioGroupRecommend;

    private Activity activity;
    /**
     * Typing exactly this text into the email field launches the debug info screen when that
     * activity class is on the classpath.
     */
    private static String HiddenValue = "#GoExample#";

    /**
     * Set when the user cancels the progress dialog and never reset afterwards.
     */
    private boolean cancelled = false;
    /**
     * True once the SDK accepted a feedback; sendFeedbackInBackgroundWithExtraInfo skips sending
     * while it is true, and setSent can change it.
     */
    private boolean sent = false;

    /**
     * Passed to the SDK as extra info through name(), telling which action triggered the send,
     * e.g. "SEND_BUTTON".
     */
    public enum ExtraInfo {

        SEND_BUTTON,
        BACK_PRESSED,
        UP_NAVIGATION,
        NEGATIVE_CLICK
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps the SDK client and the sent and cancelled flags across
		// activity recreation.
		setRetainInstance(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent, so layout attributes on the root element of the layout are
        // not applied.
        View root = inflater.inflate(R.layout.feedback_fragment, null);

        radioGroupAbout = (RadioGroup) root.findViewById(R.id.feedback_about_group);
        radioGroupRecommend = (RadioGroup) root.findViewById(R.id.feedback_recommend_group);
        email = (EditText) root.findViewById(R.id.feedback_email);
        comments = (EditText) root.findViewById(R.id.feedback_comment);
        TextWatcher textWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The whole text is compared on every change, so the screen opens as soon as the
                // field holds exactly the hidden value.
                if (s.toString().equals(FeedbackFragment.HiddenValue)){

                    try {
                        // Loaded by name so the form still works without that activity; the
                        // exception is swallowed in that case.
                        Class<?> c = Class.forName("com.drabeza.standards.view.debuginfo.DebugInfoActivity");
            			Intent intent = new Intent(getActivity(), c);
            			getActivity().startActivity(intent);
                    } catch (ClassNotFoundException e) {

                        //no class... just let things follow there flow
                    }
        			
        		}
            }

            @Override public void afterTextChanged(Editable s) {

            }
        };
        // Only the email field has the watcher; the comment field does not.
        email.addTextChangedListener(textWatcher);

        Button sendButton = (Button) root.findViewById(R.id.feedback_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

               tryToSendFeedback();
            }
        });
        
        return root;
    }

    @Override public void onStart() {

        // The title is set only on AppCompatActivity hosts; the activity field comes from
        // onAttach, which runs before onStart.
        if (activity instanceof AppCompatActivity){
            AppCompatActivity.class.cast(activity).getSupportActionBar().setTitle(R.string.feedback_action_bar_title);
        }

        super.onStart();
    }

    @Override public void onAttach(Activity activity) {

        super.onAttach(activity);
        this.activity = activity;

        // Rebuilt on each attach, so the client is bound to the current activity.
        mKiwiSDK = KiwiSDKBuilder.create()
                .withContext(getActivity())
                .build();

    }

    private boolean validateEmailFeedback(String emailText) {

        // An empty string is rejected before the validator is consulted.
        return !"".equals(emailText) && new ValidationUtils().validateEmail(emailText);
    }

    private void tryToSendFeedback() {

        // Checks in order: something must be entered; an empty or invalid email then opens the
        // confirm dialog before the ratings are looked at; each missing rating gets its own toast;
        // the send starts only with a valid email and both ratings. Example: both ratings chosen
        // and the email empty opens the dialog, and its negative button still sends, tagged
        // NEGATIVE_CLICK.
        if(hasValidField()) {
            if (!validateEmailFeedback(this.email.getText().toString()) && email != null) {
                FeedbackDialogFragment dialog = new FeedbackDialogFragment();
                // Request code 1; the target lets the dialog call onDialogPositiveClick or
                // onDialogNegativeClick here.
                dialog.setTargetFragment(this, 1);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null){
                    dialog.show(fragmentManager,"dialog");
                }
            }else if (getSelectedPosition(radioGroupAbout) == 0 && getSelectedPosition(radioGroupRecommend) == 0) {

                Toast.makeText(activity,R.string.feedback_both_missing,Toast.LENGTH_LONG).show();

            } else if (getSelectedPosition(radioGroupAbout) == 0){

                Toast.makeText(activity, R.string.feedback_about_missing,Toast.LENGTH_LONG).show();

            } else if (getSelectedPosition(radioGroupRecommend) == 0){

                Toast.makeText(activity, R.string.feedback_recommend_missing, Toast.LENGTH_LONG).show();

            } else {

                sendFeedBack(ExtraInfo.SEND_BUTTON);
            }
        }else {

            // A completely empty form reuses the both-missing message.
            Toast.makeText(activity,R.string.feedback_both_missing,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when at least one input holds something: a chosen rating, a valid email or non-empty
     * comment text.
     */
    public boolean hasValidField() {

        return getSelectedPosition(radioGroupAbout) != 0
                || getSelectedPosition(radioGroupRecommend) != 0
                || validateEmailFeedback(email.getText().toString())
                || !"".equals(comments.getText().toString());
    }

    private void sendFeedBack(ExtraInfo extraInfo) {

        // Indeterminate and cancelable; its cancel listener dismisses it and records cancelled.
        final ProgressDialog dialog = ProgressDialog.show(activity,
                null,
                activity.getString(R.string.feedback_sending_progress),
                true, true,
                new DialogInterface.OnCancelListener() {
                     @Override public void onCancel(DialogInterface dialog) {
		                if(dialog != null) {
		                	dialog.dismiss();
		                }
		                cancelled = true;
                    }
                });

        // Runs on the calling thread, so sent is up to date when it is checked on the next line.
        commitFeedback(extraInfo.name());
        if(sent) {

            // A successful send that was cancelled shows nothing and stays on the form; a failed
            // send always gets the error message.
            if(!cancelled) {
                dismissDialogWithMessage(dialog, R.string.feedback_sent_message);
            }

        } else {
            dismissDialogWithMessage(dialog, R.string.feedback_error_sent_message);
        }
    }

    /**
     * Lets the host submit the current form without any UI, e.g. with BACK_PRESSED or
     * UP_NAVIGATION, provided something was entered and nothing was sent yet.
     */
    public void sendFeedbackInBackgroundWithExtraInfo(String extraInfo) {

        if(hasValidField() && !sent)
            commitFeedback(extraInfo);
    }


    private void commitFeedback(String extraInfo) {

        String emailText = email.getText().toString();
        String commentText = comments.getText().toString();
        int recommendPosition = getSelectedPosition(radioGroupRecommend);
        int aboutPosition = getSelectedPosition(radioGroupAbout);

        // Ratings are sent as 1-based positions, 0 for none, with the about group as the like
        // value; every feedback asks for a response.
        Feedback feedback = new Feedback()
                .withEmail(emailText)
                .withComment(commentText)
                .withRecommend(recommendPosition)
                .withLike(aboutPosition)
                .withNeedResponse(true)
                .withExtraInfo(extraInfo);

        // Any exception from the SDK is logged and leaves sent false, which sendFeedBack turns
        // into the error message.
        try {

            mKiwiSDK.feedback().track(feedback);
            sent = true;
            // Broadcast only after a successful track, so listeners hear of no failed sends.
            sendBroadcast();

        } catch (Exception e) {

            Log.e("FeedbackFragment", "Error sending feedback", e);
        }
    }


    private void sendBroadcast(){

        Intent intent = new Intent(FeedbackFragment.SEND_FEEDBACK_INTENT_FILTER);
        intent.putExtra(FeedbackFragment.RECOMMEND_KEY, getSelectedPosition(radioGroupRecommend));
        intent.putExtra(FeedbackFragment.ABOUT_KEY, getSelectedPosition(radioGroupAbout));
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);

    }

    /**
     * Chooses between the review prompt and the plain finish; after a failure sent is false, so
     * the toast path with the error text is taken.
     */
    private void dismissDialogWithMessage(ProgressDialog dialog, final int message) {

        if(dialog != null &&  dialog.isShowing()){
            dialog.dismiss();
        }

        // Example: about 5 and recommend 4 sum to 9 and show the review prompt, while 4 and 4 go
        // straight to the toast, as does a failed send whatever the ratings.
        if(sent && sendToRating()) {

            final FeedbackDialogReviewFragment dialogReviewFragment = new FeedbackDialogReviewFragment();
            // Request code 2; the review dialog calls onDialogReviewClick or
            // onDialogNotReviewClick here.
            dialogReviewFragment.setTargetFragment(this, 2);
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null){

                dialogReviewFragment.show(fragmentManager, "dialogReview");

            }else {

                finishTransaction(message);

            }
        }else {

            finishTransaction(message);
        }
    }

    private void finishTransaction(final int message) {

        // Skipped when detached, so then neither the toast nor back navigation happens.
        if (activity != null && !this.isDetached()) {

            // Posted to the UI thread so the toast and onBackPressed run there whichever thread
            // calls this.
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {

                    Toast.makeText(activity,message , Toast.LENGTH_LONG).show();
                    activity.onBackPressed();
                }
            });
        }
    }

    private boolean sendToRating() {

        // Positions are 1-based, so reaching 9 needs a high combined rating; an unselected group
        // adds 0.
        return getSelectedPosition(radioGroupAbout) + getSelectedPosition(radioGroupRecommend) >= 9;
    }

    private int getSelectedPosition(RadioGroup radioGroup) {

        // With nothing checked the lookup finds no child and indexOfChild returns -1, giving 0;
        // the first button gives 1.
        return radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())) + 1;
    }

    @Override public void onDialogPositiveClick(DialogFragment dialog) {

        if(dialog.getDialog() != null) {
        	dialog.getDialog().cancel();
        }
        // The positive button means the user will add an email, so focus moves back to that field
        // and nothing is sent.
        email.requestFocus();
    }

    @Override public void onDialogNegativeClick(DialogFragment dialog) {

        // The negative button means sending without an email.
        sendFeedBack(ExtraInfo.NEGATIVE_CLICK);
    }

    @Override public void onDialogReviewClick(DialogFragment dialog) {

        try {
            // Opens the store details page for the package id from resources; if no app handles
            // it, the error is logged and the flow continues.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getString(R.string.play_store_package_id))));
        } catch (ActivityNotFoundException e) {
            Log.e("FeedbackFragment", "No activity to open the store page", e);
        }
        // Unlike sendBroadcast, this goes through the activity's global broadcast, not
        // LocalBroadcastManager.
        activity.sendBroadcast(new Intent("com.drabeza.android.feedback_controller_android.FEEDBACK_COMPLETED"));
        // Leaves directly, without the toast that finishTransaction shows.
        activity.onBackPressed();
    }

    @Override public void onDialogNotReviewClick(DialogFragment dialog) {

        if(dialog.getDialog() != null) {
        	dialog.getDialog().cancel();
        }
        // Declining the review still ends with the success toast and back navigation.
        finishTransaction(R.string.feedback_sent_message);
    }

    public boolean getSent(){

        return sent;
    }

    /**
     * Lets the host set or clear the flag, e.g. to allow another background send.
     */
    public void setSent(boolean status) {

        this.sent = status;
    }

}
