// Stand-in for RecyclerViewPager (com.lsjwzh:recyclerviewpager, not served by Maven Central): a
// RecyclerView that snaps to one page at a time and tells its listeners when the page changes.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> listeners = new ArrayList<>();
    private int currentPosition = 0;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    /**
     * The attributes reach only RecyclerView: this stub reads none of the library's own rvp_ pager
     * attributes, such as rvp_flingFactor, and PagerSnapHelper does its snapping instead.
     */
    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        listeners.add(listener);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        View page = getLayoutManager() != null ? snapHelper.findSnapView(getLayoutManager()) : null;
        if (state == SCROLL_STATE_IDLE && page != null && getChildAdapterPosition(page) != currentPosition) {
            int oldPosition = currentPosition;
            currentPosition = getChildAdapterPosition(page);
            for (OnPageChangedListener listener : listeners) {
                listener.OnPageChanged(oldPosition, currentPosition);
            }
        }
    }
}
