/*
 * A full-screen loading dialog with a title, a description, a progress bar, a status image and an
 * Ok button. showInitialState fills the texts and shows the dialog with the spinner. Either
 * final-state method then switches to a check image after half a second. One closes the dialog
 * after a further delay and calls back; the other reveals the Ok button, which closes the dialog
 * and finishes the owning activity. The timers run on Handlers created on the calling thread, so
 * these methods need a thread with a Looper.
 */
package com.drabeza.playkids.account.presentation.custom;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.business.callback.ResultCallback;

public class LoadingDialog extends BaseDialog {

    /**
     * Pause in milliseconds before either final state replaces the loading view.
     */
    private static final long TIME_UNTIL_CHANGE_STATE = 500;

    private ImageView mImageViewLoading;
    private TextView mTextViewTitle;
    private TextView mTextViewDescription;
    private ProgressBar mProgressBar;
    private Button mButtonOk;

    /**
     * Kept as an Activity so the Ok button can finish it and dismissWithDelay can check whether it
     * is already finishing.
     */
    private Activity mContext;

    public LoadingDialog(Activity context, int theme) {
        super(context, theme);
        mContext = (Activity) context;
        configDialog();
    }

    private void configDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.loading_dialog);
        // The back key can close the dialog, but a tap outside cannot.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        findViews();
        configViews();
        configListeners();
    }


    private void findViews() {
        mTextViewTitle = findViewById(R.id.textView_title_account_kit);
        mTextViewDescription = findViewById(R.id.textView_description_account_kit);
        mProgressBar = findViewById(R.id.progressBar_account_kit);
        mButtonOk = findViewById(R.id.button_ok_account_kit);
        mImageViewLoading = findViewById(R.id.imageView_loading_account_kit);
    }

    private void configViews() {
        // Tints the indeterminate spinner green; SRC_IN keeps the drawable's shape and replaces
        // only its color.
        mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(),R.color.green), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    private void configListeners() {
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Resets the spinner and image each time the dialog appears, so a dialog reused
                // after a final state starts again in the loading look.
                mProgressBar.setVisibility(View.VISIBLE);
                mImageViewLoading.setImageResource(R.drawable.loading_shape);
            }
        });
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mContext.finish();
            }
        });
    }

    private void setTitle(String title) {
        mTextViewTitle.setText(title);
    }

    private void setDescription(String description) {
        mTextViewDescription.setText(description);
    }

    /**
     * With a delay of 1000, the check and message appear about 500 ms after the call. The
     * description is hidden at that point. resultCallback.onSuccess then runs with null, followed
     * by dismiss, about 1500 ms after the call.
     */
    public void showFinalStateWithDelay(final String message, final long delay, final ResultCallback<Void, Void> resultCallback) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mTextViewTitle.setText(message);
                mProgressBar.setVisibility(View.INVISIBLE);
                mTextViewDescription.setVisibility(View.INVISIBLE);
                mImageViewLoading.setImageResource(R.drawable.loading_shape_check);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs before dismiss, so the dialog is still showing while
                        // it executes.
                        resultCallback.onSuccess(null);
                        LoadingDialog.this.dismiss();
                    }
                }, delay);
            }
        }, TIME_UNTIL_CHANGE_STATE);
    }

    /**
     * Unlike showFinalStateWithDelay, this leaves the dialog open until the user taps the Ok
     * button. The description stays visible and shows the given message.
     */
    public void showFinalStateWithButton(final String title, final String message) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mButtonOk.setVisibility(View.VISIBLE);
                mTextViewDescription.setText(message);
                mTextViewTitle.setText(title);
                mProgressBar.setVisibility(View.INVISIBLE);
                mImageViewLoading.setImageResource(R.drawable.loading_shape_check);
            }
        }, TIME_UNTIL_CHANGE_STATE);
    }


    public void showInitialState(String title, String description) {
        setTitle(title);
        setDescription(description);
        mProgressBar.setVisibility(View.VISIBLE);
        mImageViewLoading.setImageResource(R.drawable.loading_shape);
        show();
    }

    /**
     * Waits 500 ms, then dismisses only if the activity is not already finishing.
     */
    public void dismissWithDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mContext.isFinishing()) {
                    LoadingDialog.this.dismiss();
                }
            }
        }, 500);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismiss();
    }

}
