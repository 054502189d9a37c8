/*
 * Gates both touch handling and touch interception on one flag, so with paging off the pager
 * neither swipes nor takes touches from its children.
 */
package com.drabeza.playkids.talk.activities.loginorsignup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The welcome pager; swiping can be turned off while the intro plays.
 */
public class PKTLoginOrSignupViewPager extends ViewPager {

    /**
     * Starts true, so the pager acts as a normal ViewPager until setPagingEnabled(false).
     */
    private boolean pagingEnabled = true;

    public PKTLoginOrSignupViewPager(Context context) {
        super(context);
    }

    public PKTLoginOrSignupViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits: while disabled, the parent handler is never called and the event is
        // reported unhandled.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
