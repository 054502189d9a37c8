/*
 * Validates an email, then uses a PKTQuiverHelper set up with the logged-in supervisor's user id
 * to send an adult invite. onCreate must run first to bind the email field and the non-cancelable
 * progress dialog. The reply comes through a Retrofit Callback: success increments
 * PKTAppSessionData.invitesMade, sets RESULT_OK and finishes with the slide-out transition. A
 * Retrofit failure, or any exception thrown while setting up the request, goes to inviteFailed,
 * which dismisses the dialog, shows a long toast and logs the reason, leaving the screen open for
 * another try.
 */
package com.drabeza.playkids.talk.activities.inviteadults;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drabeza.android.potsdam.bean.User;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseEditTextCtrlActivity;
import com.drabeza.playkids.talk.activities.common.PKTProgressDialog;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.helper.PKTQuiverHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.utils.PKTInputValidation;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Invites another adult by email into the logged-in supervisor's family (a Quiver invite). It ends
 * with RESULT_OK once the invite is sent; back leaves it with RESULT_CANCELED.
 */
public class PKTInviteAdultsActivity extends PKTBaseEditTextCtrlActivity {

    private final String LOG_TAG = PKTInviteAdultsActivity.class.getSimpleName();

    private EditText mEmailText;
    private TextInputLayout mEmailTextWrapper;
    private PKTProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_invite_adults);
        configureToolbar(getString(R.string.title_activity_pkt_invite_adults), PKTLayoutUtils.NavigationButtons.ArrowBack,
                R.id.pkt_invite_adults_header, R.id.pkt_invite_adults_elevation_header);
        mEmailText = (EditText) findViewById(R.id.pkt_invite_adults_email);
        mEmailTextWrapper = (TextInputLayout) findViewById(R.id.pkt_invite_adults_email_wrapper);
        ((Button) findViewById(R.id.pkt_invite_adults_button)).setTypeface(PKTLayoutUtils.getTitleFont());

        // Not cancelable by back or outside touch; only the success path or inviteFailed dismisses
        // it.
        mProgress = new PKTProgressDialog(this);
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);

        setupUI(findViewById(R.id.pkt_invite_adults_root));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow goes through onBackPressed so both exits use the same transition.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the screen slides out over a stationary one beneath.
        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }

    /**
     * Click callback: checks the email, then registers the invite on Quiver as the supervisor.
     */
    public void inviteBtnClicked(View view) {
        // Trimmed so surrounding spaces neither fail validation nor end up in the invite.
        String email = mEmailText.getText().toString().trim();
        String error = PKTInputValidation.isEmailValidMessage(this, email);
        // A non-null result is the message to show; null means the email passed.
        if (error != null) {
            mEmailTextWrapper.setErrorEnabled(true);
            mEmailTextWrapper.setError(error);
            return;
        }
        // Clears an error left from an earlier attempt.
        mEmailTextWrapper.setErrorEnabled(false);
        mProgress.show();
        // If getSupervisorLoggedUser returns null, the userId() call throws and this block reports
        // it through inviteFailed, so the dialog is still dismissed.
        try {
            User supervisor = PKTChatManager.getInstance().getSupervisorLoggedUser();
            PKTQuiverHelper quiver = new PKTQuiverHelper(this);
            // init is called before inviteAdult, in that order, with the supervisor's id and a
            // null second argument.
            quiver.init(supervisor.userId(), null);
            quiver.inviteAdult(email, new Callback<Void>() {
                @Override
                public void success(Void result, Response response) {
                    // Counted only on success, before the activity finishes.
                    PKTAppSessionData.invitesMade++;
                    mProgress.dismiss();
                    // Set before finish so the opener receives RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(R.animator.stay, R.animator.slide_out);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Retrofit failures and setup exceptions share one handler, so both dismiss
                    // the dialog and keep the screen open.
                    inviteFailed(error.getMessage());
                }
            });
        } catch (Exception e) {
            inviteFailed(e.getMessage());
        }
    }

    /**
     * Keeps the typed email in place, so the user can retry by pressing the button again.
     */
    private void inviteFailed(String reason) {
        mProgress.dismiss();
        Toast.makeText(this, R.string.PKT_INVITE_ADULT_ERROR, Toast.LENGTH_LONG).show();
        Log.e(LOG_TAG, "Invite failed: " + reason);
    }

    @Override
    public String screenName() {
        return "Invite Adult";
    }
}
