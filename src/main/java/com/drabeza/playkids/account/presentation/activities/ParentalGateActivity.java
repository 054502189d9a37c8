/*
 * onCreate draws a question and logs the open event. The confirm button checks the typed answer,
 * and the back key logs a dismiss and reports a cancel. mAnswer holds the expected product and is
 * replaced with each new question, so only the answer to the question on screen passes. notifyHost
 * forwards OK or cancel, with the ParentalGate request code, to the callback manager held by
 * ParentalGateManager, and only when the flow extra is account_sdk_flow.
 */
package com.drabeza.playkids.account.presentation.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.anylitics.AnalyticsManager;
import com.drabeza.playkids.account.business.manager.CallbackManager;
import com.drabeza.playkids.account.business.manager.CallbackManagerImpl;
import com.drabeza.playkids.account.business.manager.ParentalGateManager;
import com.drabeza.playkids.account.data.model.AnalyticsEvents;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Adult check: a multiplication of two numbers from 3 to 9 that a young child cannot answer. A
 * wrong answer is counted and replaced by a new question; the right one ends the gate with
 * RESULT_OK. Started by the SDK (ACCOUNT_SDK_FLOW), the result also goes to the callback that the
 * host registered with ParentalGateManager.
 */
public class ParentalGateActivity extends BaseActivity {

    public static String FLOW_EXTRA = "flow_extra";
    public static String ACCOUNT_SDK_FLOW = "account_sdk_flow";

    /**
     * One generator for the activity's lifetime. The question is not saved across recreation;
     * onCreate simply draws a fresh one.
     */
    private final Random mRandom = new Random();
    private TextView mTextViewQuestion;
    private EditText mEditTextAnswer;
    private int mAnswer;
    /**
     * Wrong answers so far, sent with the dismiss and success events.
     */
    private int mErrorCount = 0;
    private String mFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_parental_gate);
        mFlow = getIntent().getStringExtra(FLOW_EXTRA);
        mTextViewQuestion = (TextView) findViewById(R.id.textView_parental_gate_question);
        mEditTextAnswer = (EditText) findViewById(R.id.editText_parental_gate_answer);
        Button buttonConfirm = (Button) findViewById(R.id.button_parental_gate_confirm);
        configBaseViews(true);
        configNormalButtonDrawable(buttonConfirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAnswer();
            }
        });
        askNewQuestion();
        logEvent(AnalyticsEvents.ParentalGateOpen.NAME, false);
    }

    @Override
    public void onBackPressed() {
        logEvent(AnalyticsEvents.ParentalGateDismiss.NAME, true);
        // Reported before super ends the screen. setResult is not called on this path, so the
        // activity's result stays the Android default, RESULT_CANCELED.
        notifyHost(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void askNewQuestion() {
        // nextInt(7) gives 0 to 6, so each factor is 3 to 9 and the answer 9 to 81. Example: 4 and
        // 7 expect 28.
        int first = 3 + mRandom.nextInt(7);
        int second = 3 + mRandom.nextInt(7);
        mAnswer = first * second;
        mTextViewQuestion.setText(getString(R.string.ACCOUNT_PARENTAL_GATE_QUESTION, first, second));
        // Cleared so that the text typed for the old question is not read as the answer to the new
        // one.
        mEditTextAnswer.setText("");
    }

    private void checkAnswer() {
        // Compared as text after trimming: " 28 " passes, while "028" or "28.0" fail. An empty
        // field never matches.
        if (String.valueOf(mAnswer).equals(mEditTextAnswer.getText().toString().trim())) {
            logEvent(AnalyticsEvents.ParentalGateSuccess.NAME, true);
            // Set before finish so that the starting activity receives RESULT_OK; the host
            // callback is told separately by notifyHost.
            setResult(RESULT_OK);
            notifyHost(RESULT_OK);
            finish();
        } else {
            mErrorCount++;
            askNewQuestion();
            // Set after the field is cleared, so the error appears on the empty field; a keystroke
            // that changes the text resets it.
            mEditTextAnswer.setError(getString(R.string.ACCOUNT_PARENTAL_GATE_WRONG));
        }
    }

    private void notifyHost(int resultCode) {
        CallbackManager callbackManager = ParentalGateManager.getInstance().getCallbackManager();
        // Both conditions are needed. Other flows, or a missing manager, get only the activity
        // result.
        if (ACCOUNT_SDK_FLOW.equals(mFlow) && callbackManager != null) {
            // No data intent is sent; the result code alone tells OK from cancel.
            callbackManager.onActivityResult(CallbackManagerImpl.RequestCodeOffset.ParentalGate.toRequestCode(), resultCode, null);
        }
    }

    private void logEvent(String eventName, boolean withErrorCount) {
        Map<String, String> attributes = new HashMap<>();
        // All three gate events use ParentalGateSuccess keys and values.
        attributes.put(AnalyticsEvents.ParentalGateSuccess.Attribute.DEVICE_ORIENTATION, isLandscape() ?
                AnalyticsEvents.ParentalGateSuccess.Value.LANDSCAPE : AnalyticsEvents.ParentalGateSuccess.Value.PORTRAIT);
        attributes.put(AnalyticsEvents.ParentalGateSuccess.Attribute.DEVICE_TYPE, isTablet() ?
                AnalyticsEvents.ParentalGateSuccess.Value.TABLET : AnalyticsEvents.ParentalGateSuccess.Value.SMARTPHONE);
        if (withErrorCount) {
            // Open passes false, so its event has no error key.
            attributes.put(AnalyticsEvents.ParentalGateSuccess.Attribute.ERROR, String.valueOf(mErrorCount));
        }
        AnalyticsManager.getInstance().logEvent(eventName, attributes);
    }
}
