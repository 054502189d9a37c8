/*
 * Builds a system UI visibility mask from the level and flags given at construction. hide applies
 * it to the activity's decor view at once, and delayHide does the same later on the main looper.
 */
package com.drabeza.playkids.account.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Hides the system bars of an activity for its immersive mode.
 */
public class SystemUiHelper {

    /**
     * Levels below 3 only hide the status bar and lay the content out full screen; 3 and above
     * also hide the navigation bar.
     */
    public static final int LEVEL_IMMERSIVE = 3;
    public static final int FLAG_IMMERSIVE_STICKY = 2;

    private final Activity mActivity;
    private final int mLevel;
    private final int mFlags;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SystemUiHelper(Activity activity, int level, int flags) {
        mActivity = activity;
        mLevel = level;
        mFlags = flags;
    }

    public void hide() {
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (mLevel >= LEVEL_IMMERSIVE) {
            // A flags value with bit 2 set picks sticky immersive, where bars swiped in hide again
            // by themselves; without that bit, plain immersive is used.
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | ((mFlags & FLAG_IMMERSIVE_STICKY) != 0 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        mActivity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public void delayHide(long delayMillis) {
        // Posted to the main looper, so this may be called from any thread. Each call queues its
        // own run, and none is ever cancelled.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, delayMillis);
    }
}
