/*
 * A RecyclerView that hands each laid-out child and its index to a listener, and ignores touches
 * until a delay scaled by the child count has passed. The delay is started on the last child of
 * each layout pass in which a listener is set. Once it fires, touches reach the list normally from
 * then on.
 */
package com.drabeza.playkids.account.presentation.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AnimatedRecyclerView extends RecyclerView {

    public interface OnViewAnimationListener {
        void onViewAnimation(View view, int index);
    }

    private OnViewAnimationListener mOnViewAnimationListener;
    /**
     * Stays false until the delayed task in onLayout sets it, and is never set back to false.
     */
    private boolean mScrollable = false;

    public AnimatedRecyclerView(Context context) {
        this(context, null);
    }

    public AnimatedRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setOnViewAnimationListener(OnViewAnimationListener onViewAnimationListener) {
        mOnViewAnimationListener = onViewAnimationListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // While not scrollable, the event is reported as handled without being passed on, so the
        // list and its children ignore every touch.
        return !mScrollable || super.dispatchTouchEvent(e);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mOnViewAnimationListener != null) {
            for (int i = 0; i < getChildCount(); i++) {
                mOnViewAnimationListener.onViewAnimation(this.getChildAt(i), i);

                // With five children the last index is 4, so touches start working about 400 ms
                // after layout. Every layout pass with a listener posts another such task.
                if (i == getChildCount() - 1) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollable = true;
                        }
                    }, i * 100);
                }
            }
        }
    }


}
