/*
 * Drives a connection-status banner that slides down below the chat toolbar. setStatus is the
 * single entry point. It updates the text, icon and spinner only when the status actually changes.
 * It shows the bar for connecting or disconnected, and hides it for connected. The two flags
 * coordinate the animations: mIsShowing records whether the bar is down, and mIsStillAnimating
 * blocks non-connected updates until the current slide ends. The object starts as connected and
 * hidden.
 */
package com.drabeza.playkids.talk.activities.common;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;

/**
 * A connection status bar shown below the chat toolbar.
 *
 */
public class PKTChatToolbarNotification {
    public enum CONNECTION_STATUS {
        STATUS_DISCONNECTED,
        STATUS_CONNECTING,
        STATUS_CONNECTED
    }

    private View mNotificationBar;
    private TextView mMessage;
    private ImageView mIcon;
    private ProgressBar mProgress;
    private Activity mActivity;
    private final View mToolbar;

    /**
     * Starts as STATUS_CONNECTED, so the first connected update neither changes the text nor
     * animates.
     */
    private CONNECTION_STATUS mCurrentStatus;
    private boolean mIsShowing;
    private boolean mIsStillAnimating;
    private boolean mHasMonitoringBar;

    /**
     * Creates the notification bar object
     *
     * @param toolbarView The toolbar below which the bar is shown
     */
    public PKTChatToolbarNotification(Activity parentActivity, View toolbarView, boolean hasMonitoringBar) {
        mToolbar = toolbarView;
        mActivity = parentActivity;
        mNotificationBar = parentActivity.findViewById(R.id.pkt_notification_bar);
        mIcon = (ImageView) mNotificationBar.findViewById(R.id.pkt_notification_icon);
        mProgress = (ProgressBar) mNotificationBar.findViewById(R.id.pkt_notification_progress);
        mMessage = (TextView) mNotificationBar.findViewById(R.id.pkt_notification_message);
        mIsShowing = false;
        mIsStillAnimating = false;
        mHasMonitoringBar = hasMonitoringBar;
        mCurrentStatus = CONNECTION_STATUS.STATUS_CONNECTED;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Set the show and hide transition of the notification bar based on
     * connection status changes.
     *
     * @param newStatus The different status (disconnected, connecting or connected) of the
     *                  notification bar that must be animated
     */
    public synchronized void setStatus(CONNECTION_STATUS newStatus) {
        // Prevent the banner from receiving a new connection status while it's still
        // being animated
        if (mIsStillAnimating && newStatus != CONNECTION_STATUS.STATUS_CONNECTED) {
            return;
        }

        switch (newStatus) {
            case STATUS_CONNECTED:
                if (mCurrentStatus != CONNECTION_STATUS.STATUS_CONNECTED) {
                    mMessage.setText(R.string.PKT_BANNER_CONNECTION_CONNECTED);
                    mIcon.setVisibility(View.GONE);
                    mProgress.setVisibility(View.GONE);
                    mCurrentStatus = CONNECTION_STATUS.STATUS_CONNECTED;
                }
                if (mIsShowing) {
                    mIsShowing = false;
                    hideNotificationBar();
                }
                break;
            case STATUS_CONNECTING:
                if (mCurrentStatus != CONNECTION_STATUS.STATUS_CONNECTING) {
                    mMessage.setText(R.string.PKT_BANNER_CONNECTION_CONNECTING);
                    mIcon.setVisibility(View.GONE);
                    mProgress.setVisibility(View.VISIBLE);
                    mCurrentStatus = CONNECTION_STATUS.STATUS_CONNECTING;
                }
                // Going from disconnected to connecting while the bar is already down swaps only
                // the text and spinner, with no new slide.
                if (!mIsShowing) {
                    mIsShowing = true;
                    showNotificationBar();
                }
                break;
            case STATUS_DISCONNECTED:
                if (mCurrentStatus != CONNECTION_STATUS.STATUS_DISCONNECTED) {
                    mMessage.setText(R.string.PKT_BANNER_CONNECTION_NO_INTERNET);
                    mIcon.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                    mCurrentStatus = CONNECTION_STATUS.STATUS_DISCONNECTED;
                }
                if (!mIsShowing) {
                    mIsShowing = true;
                    showNotificationBar();
                }
                break;
        }
    }

    private void showNotificationBar() {
        mIsStillAnimating = true;

        // The target is the toolbar's bottom edge plus its Y offset, plus the monitor tab height
        // when present. For example, a toolbar with bottom 168 and Y 0 and a 96 px tab gives 264.
        float yDestination = 0;
        if (mHasMonitoringBar) {
            float toolbarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.monitor_tab_layout_height);
            yDestination += toolbarHeight;
        }
        yDestination += mToolbar.getBottom() + mToolbar.getY();

        // A zero target means the toolbar has no size or offset yet. The bar is then left in place
        // and only the animating flag is cleared, so later updates are not blocked.
        if (yDestination != 0) {
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, yDestination);
            anim.setInterpolator(new BounceInterpolator());
            anim.setDuration(1000);
            anim.setFillEnabled(true);
            final float finalYDestination = yDestination;
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The translate animation only moves the drawing. Setting topMargin to the
                    // target makes the layout position match once the bounce finishes.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mNotificationBar.getLayoutParams();
                    layoutParams.topMargin = (int) finalYDestination;
                    mNotificationBar.setLayoutParams(layoutParams);
                    mIsStillAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mNotificationBar.startAnimation(anim);
        } else {
            mIsStillAnimating = false;
        }
    }

    private void hideNotificationBar() {
        mIsStillAnimating = true;

        // Slides back by the toolbar offset, plus the tab height when present.
        float slideDistance = mToolbar.getBottom() + mToolbar.getY();
        // Computes the same distance as showNotificationBar so the bar returns exactly to where it
        // started.
        if (mHasMonitoringBar) {
            slideDistance += mActivity.getResources().getDimensionPixelSize(R.dimen.monitor_tab_layout_height);
        }
        final float yDestination = -1 * slideDistance;
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, yDestination);
        // Waits 1.5 s before the 0.5 s slide, so the connected message stays readable briefly.
        anim.setStartOffset(1500);
        anim.setDuration(500);
        anim.setFillEnabled(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Update all visual elements to reflect the new state
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mNotificationBar.getLayoutParams();
                // Applies the negative distance to the current top. If the bar's top is 264 after
                // being shown, the new margin is 264 − 264 = 0.
                layoutParams.topMargin = (int) (mNotificationBar.getTop() + yDestination);
                mNotificationBar.setLayoutParams(layoutParams);
                mIsStillAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mNotificationBar.startAnimation(anim);
    }
}
