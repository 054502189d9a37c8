package com.drabeza.playkids.talk.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drabeza.playkids.talk.R;

import java.util.ArrayList;

/**
 * {@link BaseAdapter} implementation to show the sticker images in an {@link android.widget.AbsListView}
 */

public class StickerListAdapter extends BaseAdapter {

    /**
     * Context.
     */
    private Context context;

    /**
     * List of drawable id that can be loaded in the view.
     */
    private ArrayList<Integer> mStickersId;

    /**
     * List of thumb drawable id that can be loaded in the view.
     */
    private ArrayList<Integer> mThumbStickersId;

    /**
     * Constructs a new {@code StickerListAdapter}.
     *
     * @param context       - Context.
     * @param stickersId    - List of drawable id that can be loaded in the view.
     * @param thumbsId      - List of thumb drawable id that can be loaded in the view.
     */
    public StickerListAdapter (final Context context, final ArrayList<Integer> stickersId, final ArrayList<Integer> thumbsId) {
        this.context = context;
        this.mStickersId = stickersId;
        this.mThumbStickersId = thumbsId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount () {
        // The count comes from the full sticker list, so the thumbnail list needs at least as many
        // entries.
        return mStickersId.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem (int position) {
        // Items are not exposed here. The drawable id comes from test instead.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId (int position) {
        return 0;
    }

    /***
     * Gets the drawable id of a sticker.
     * @param position
     * @return the sticker drawable id at the position.
     */
    public Integer test (int position) {
        // Returns the full sticker id, not the thumbnail shown by getView.
        return mStickersId.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView (int position, View imageView, ViewGroup parent) {
        // New views are created only when none is recycled. Recycled views only get a new image.
        if (imageView == null) {
            imageView = new ImageView(context);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);

            ((ImageView) imageView).setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((ImageView)imageView).setAdjustViewBounds(true);
            // Fixed sizes from dimension resources replace the MATCH_PARENT values passed above.
            params.width = (int) context.getResources().getDimension(R.dimen.sticker_minWidth);
            params.height = (int) context.getResources().getDimension(R.dimen.sticker_minHeight);
        }

        ((ImageView) imageView).setImageResource(mThumbStickersId.get(position));

        return imageView;
    }
}
