/*
 * Adds spacing around RecyclerView children: a view tagged "section_tag" gets only a top gap of
 * the section offset, and every other view gets the item offset on its left, top and right with no
 * bottom gap.
 */
package com.drabeza.playkids.talk.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration{

    private int mSectionOffset;
    private int mItemOffset;

    public GridSpacingItemDecoration(int itemOffset, int sectionOffset) {
        mItemOffset = itemOffset;
        mSectionOffset = sectionOffset;
    }

    /**
     * Turns the two dimension resource ids into pixel sizes.
     */
    public GridSpacingItemDecoration(Context context, int itemDimenRes, int sectionDimenRes) {
        this(context.getResources().getDimensionPixelSize(itemDimenRes), context.getResources().getDimensionPixelSize(sectionDimenRes));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        Object tag = view.getTag();

        // Calling equals on the literal sends a view with a null tag to the item branch.
        if ("section_tag".equals(tag)) {
            outRect.set(0,mSectionOffset,0,0);
        } else {
            outRect.set(mItemOffset, mItemOffset, mItemOffset, 0);
        }
    }
}
