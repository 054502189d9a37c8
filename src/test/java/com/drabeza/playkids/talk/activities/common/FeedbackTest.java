/*
 * Drives PKTFeedbackActivity through small helpers: open builds it, fill sets the two rating
 * groups plus the email and comment fields, send taps the send button, and answer presses a button
 * in the latest dialog. A sent feedback is seen as an entry under the log tag KiwiFeedback, so
 * tracked() being empty means nothing was sent. The tests cover high ratings that lead to a store
 * review, a review with no store app, validation toasts, the email warning dialog, an offline
 * failure, and sending on back.
 */
package com.drabeza.playkids.talk.activities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.drabeza.playkids.talk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The feedback screen as home opens it: ratings, email and comment tracked on Kiwi. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * setup takes the activity through create, start and resume, with no intent extras.
     */
    private PKTFeedbackActivity open() {
        return Robolectric.buildActivity(PKTFeedbackActivity.class).setup().get();
    }

    /** Rates 1 to 5, or clears the choice with 0. */
    private static void rate(PKTFeedbackActivity activity, int group, int stars) {
        RadioGroup ratings = activity.findViewById(group);
        // A value of 0 unchecks the whole group; 1 to 5 click the child at index stars - 1, so 3
        // clicks the third button.
        if (stars == 0) {
            ratings.clearCheck();
        } else {
            ratings.getChildAt(stars - 1).performClick();
        }
    }

    /**
     * Both ratings are set before the text fields; passing 0 leaves a group with nothing checked.
     */
    private static void fill(PKTFeedbackActivity activity, int about, int recommend, String email, String comment) {
        rate(activity, R.id.feedback_about_group, about);
        rate(activity, R.id.feedback_recommend_group, recommend);
        ((EditText) activity.findViewById(R.id.feedback_email)).setText(email);
        ((EditText) activity.findViewById(R.id.feedback_comment)).setText(comment);
    }

    private static void send(PKTFeedbackActivity activity) {
        activity.findViewById(R.id.feedback_send_button).performClick();
        // Idling lets the toasts and dialogs posted by the tap appear before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each sent feedback leaves one entry under this tag; validation failures leave none.
     */
    private static List<ShadowLog.LogItem> tracked() {
        return ShadowLog.getLogsForTag("KiwiFeedback");
    }

    /**
     * Takes the button constant, such as DialogInterface.BUTTON_POSITIVE, from the most recent
     * AlertDialog, then idles.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratedFeedbackIsTrackedAndHighRatingsAskForAReview() {
        PKTFeedbackActivity activity = open();
        fill(activity, 5, 4, "mum@family.com", "We love it");
        send(activity);
        // A single send gives exactly one entry.
        assertEquals(1, tracked().size());
        String feedback = tracked().get(0).msg;
        // Each field has to appear in the entry: the two ratings under the like and recommend
        // keys, both texts, and the SEND_BUTTON marker.
        for (String field : new String[] {"\"like\":5", "\"recommend\":4", "mum@family.com", "We love it", "SEND_BUTTON"}) {
            assertTrue(feedback, feedback.contains(field));
        }
        assertEquals(activity.getString(R.string.feedback_rating_dialog_message),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getString(R.string.play_store_package_id), store.getDataString());
        assertTrue(activity.isFinishing());
        // Accepting the review adds no second entry.
        assertEquals(1, tracked().size());
    }

    @Test
    public void withNoStoreAppTheReviewStillClosesTheForm() {
        PKTFeedbackActivity activity = open();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent, as on a device without a store app; the form still has to
        // finish.
        shadowOf(activity.getApplication()).checkActivities(true);
        fill(activity, 5, 4, "mum@family.com", "We love it");
        send(activity);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingRatingsAndAnInvalidEmailAreToldBeforeSending() {
        PKTFeedbackActivity activity = open();
        // Neither rating is set, the email is valid and the comment is empty.
        fill(activity, 0, 0, "mum@family.com", "");
        send(activity);
        // Each missing combination has its own message: both ratings, only about, or only
        // recommend.
        assertEquals(activity.getString(R.string.feedback_both_missing), ShadowToast.getTextOfLatestToast());
        rate(activity, R.id.feedback_recommend_group, 3);
        send(activity);
        assertEquals(activity.getString(R.string.feedback_about_missing), ShadowToast.getTextOfLatestToast());
        rate(activity, R.id.feedback_about_group, 2);
        rate(activity, R.id.feedback_recommend_group, 0);
        send(activity);
        assertEquals(activity.getString(R.string.feedback_recommend_missing), ShadowToast.getTextOfLatestToast());
        // None of the three validation failures sent anything.
        assertTrue(tracked().isEmpty());

        rate(activity, R.id.feedback_recommend_group, 3);
        ((EditText) activity.findViewById(R.id.feedback_email)).setText("mum@family");
        send(activity);
        // Positive returns to the form with focus on the email field and sends nothing.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.findViewById(R.id.feedback_email).hasFocus());
        assertTrue(tracked().isEmpty());
        send(activity);
        // Negative sends anyway, and the entry records that choice as NEGATIVE_CLICK.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(tracked().get(0).msg.contains("NEGATIVE_CLICK"));
        // 2 + 3 is below the review's 9: thanks, and the screen closes
        assertEquals(activity.getString(R.string.feedback_sent_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedSendIsToldAndBackSendsInTheBackground() {
        PKTFeedbackActivity offline = open();
        ConnectivityManager network = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be restored for the second activity.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(network).setActiveNetworkInfo(null);
        // ratings high enough for the review prompt: a failed send is told all the same
        fill(offline, 5, 5, "mum@family.com", "Hello");
        send(offline);
        // The failure message wins over the review prompt, and nothing is tracked.
        assertEquals(offline.getString(R.string.feedback_error_sent_message), ShadowToast.getTextOfLatestToast());
        assertTrue(tracked().isEmpty());

        shadowOf(network).setActiveNetworkInfo(online);
        PKTFeedbackActivity activity = open();
        // No ratings and no email, only a comment.
        fill(activity, 0, 0, "", "Please add more stickers");
        // Back sends the comment without any rating check and closes the screen; the entry carries
        // the comment but no extra_info key.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(tracked().get(0).msg.contains("Please add more stickers"));
        assertFalse(tracked().get(0).msg.contains("extra_info"));
    }
}
