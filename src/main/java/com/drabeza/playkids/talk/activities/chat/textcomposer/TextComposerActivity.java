/*
 * Lets the user type a chat message in an all-caps field and hands it back to the caller as the
 * activity result. A text watcher enables the send button only while the trimmed text is
 * non-empty, and animates the button in or out only when that state flips. Sending logs the
 * length, emoji count and open duration, bumps the session text counter, and returns the raw text
 * under "edittextvalue". On every resume the keyboard is shown after the system's long animation
 * time. The home button hides the keyboard and finishes after that same delay. The chat-running
 * flag is set in onResume and cleared in onPause.
 */
package com.drabeza.playkids.talk.activities.chat.textcomposer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.chat.ChatWindowActivity;
import com.drabeza.playkids.talk.activities.common.PKTBaseActivity;
import com.drabeza.playkids.talk.activities.contactlist.PKTContactListActivity;
import com.drabeza.playkids.talk.analytics.PKTAnalyticsManager;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TextComposerActivity extends PKTBaseActivity {
    private EditText mEditText;
    private ImageButton mBtnSend;
    private Date openDate;

    /**
     * Reads both mEditText and mBtnSend. It is attached in onCreate before mBtnSend is looked up,
     * so it relies on no text change firing until onCreate has assigned the button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Animation animation = null;
            int animationType = View.INVISIBLE;

            // Comparing the old and new enabled state makes the animation play only on a
            // transition. Going from "" to "A" enables the button and expands it in. Typing more
            // letters changes nothing. Deleting back to " " trims to empty, so the button is
            // disabled and shrinks out.
            boolean wasSendBtnEnabled = mBtnSend.isEnabled();
            mBtnSend.setEnabled(!mEditText.getText().toString().trim().isEmpty());

            if (!wasSendBtnEnabled && mBtnSend.isEnabled()) {
                animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.expand_in);
                animationType = View.VISIBLE;
            } else if (wasSendBtnEnabled && !mBtnSend.isEnabled()) {
                animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.shrink_out);
                animationType = View.INVISIBLE;
            }

            // If neither branch matched, the state did not change, so visibility is left alone.
            if (animation != null) {
                mBtnSend.startAnimation(animation);
                mBtnSend.setVisibility(animationType);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.text_composer);
        openDate = new Date();

        configureToolbar(
                "",
                PKTLayoutUtils.NavigationButtons.Close,
                R.id.text_composer_header,
                R.id.text_composer_elevationSub
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(getBaseContext(), R.color.razzmatazz));
        }

        mEditText = (EditText) findViewById(R.id.edit_message_composer);
        mEditText.setTypeface(PKTLayoutUtils.editTextFont);
        mEditText.setTextSize(PKTLayoutUtils.getEditTextFontSize(getApplicationContext()));
        // AllCaps upper-cases letters as they are entered, so the returned message is in upper
        // case.
        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        mEditText.addTextChangedListener(textWatcher);

        mBtnSend = (ImageButton) findViewById(R.id.textComposerSendBtn);
        // Starting disabled and invisible makes the first non-blank input a disabled-to-enabled
        // transition, so the watcher plays expand_in and shows the button.
        mBtnSend.setEnabled(false);
        mBtnSend.setVisibility(View.INVISIBLE);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long openDurationInSeconds = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - openDate.getTime());

                // Set result (chat text message) and finish this Activity
                String message = ((EditText) findViewById(R.id.edit_message_composer)).getText().toString();
                // The intent is used only as result data through setResult. The ChatWindowActivity
                // component is not started from here.
                Intent intent = new Intent(v.getContext(), ChatWindowActivity.class);
                intent.putExtra("edittextvalue", message);

                // message.length() counts UTF-16 units, so an emoji outside the basic plane adds 2
                // to the logged length.
                int numberOfEmojis = PKTAnalyticsManager.countEmojis(message);
                PKTAnalyticsManager.getInstance().logTextMessageSentWithLength(message.length(), numberOfEmojis, openDurationInSeconds);
                PKTAppSessionData.textMessagesSent++;

                setResult(RESULT_OK, intent);
                finish();

                // Called after finish so the exit uses the stay/slide-out pair instead of the
                // default transition.
                overridePendingTransition(R.animator.stay, R.animator.slide_out);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden first. finish and the slide-out then run after
                // config_longAnimTime milliseconds on a Handler bound to the main thread's looper.
                hideSoftKeyboard();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.animator.stay, R.animator.slide_out);
                    }
                }, getResources().getInteger(android.R.integer.config_longAnimTime));

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, and the following call swaps in the
        // slide-out exit transition.
        super.onBackPressed();

        overridePendingTransition(R.animator.stay, R.animator.slide_out);
    }


    @Override
    public String screenName() {
        return "Composer | Text";
    }

    @Override
    protected void onResume() {
        super.onResume();

        PKTContactListActivity.setIsChatRunning(true);
        // Runs on every resume, not only after onCreate, so returning to this screen raises the
        // keyboard again.
        showSoftKeyboard();
    }

    @Override
    protected void onPause() {
        super.onPause();

        PKTContactListActivity.setIsChatRunning(false);
    }

    private void showSoftKeyboard() {
        Handler handler = new Handler();
        // Delayed by config_longAnimTime, then focus is requested before showSoftInput, because
        // the input method attaches to the focused view. SHOW_IMPLICIT marks the request as not
        // user-initiated.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEditText.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, getResources().getInteger(android.R.integer.config_longAnimTime));
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not explicitly opened by the user.
        // Clearing focus afterwards leaves no field holding input focus.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        mEditText.clearFocus();
    }
}
