package com.drabeza.playkids.talk.activities.inviteadults;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.drabeza.android.potsdam.bean.User;
import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.common.PKTBaseEditTextCtrlActivity;
import com.drabeza.playkids.talk.helper.PKTQuiverHelper;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.utils.PKTInputValidation;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Invites the other parent by email into the family (Quiver invite). It ends with RESULT_OK once
 * the invite is registered.
 */
public class PKTInviteAdultsActivity extends PKTBaseEditTextCtrlActivity {

    private EditText mEmailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkt_invite_adults);
        configureToolbar(getString(R.string.title_activity_pkt_invite_adults), PKTLayoutUtils.NavigationButtons.ArrowBack,
                R.id.pkt_invite_adults_header, R.id.pkt_invite_adults_elevation_header);
        mEmailText = (EditText) findViewById(R.id.pkt_invite_adults_email);
        setupUI(findViewById(R.id.pkt_invite_adults_root));
    }

    public void inviteBtnClicked(View view) {
        String email = mEmailText.getText().toString().trim();
        String error = PKTInputValidation.isEmailValidMessage(this, email);
        if (error != null) {
            mEmailText.setError(error);
            return;
        }
        try {
            User supervisor = PKTChatManager.getInstance().getSupervisorLoggedUser();
            PKTQuiverHelper quiver = new PKTQuiverHelper(this);
            quiver.init(supervisor.userId(), null);
            quiver.inviteAdult(email, new Callback<Void>() {
                @Override
                public void success(Void result, Response response) {
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    Toast.makeText(PKTInviteAdultsActivity.this, R.string.PKT_INVITE_ADULT_ERROR, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, R.string.PKT_INVITE_ADULT_ERROR, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String screenName() {
        return "Invite Adult";
    }
}
