/*
 * Feeds the face-sticker GridView from a fixed, ordered list of drawable resource ids. The list is
 * static and filled once when the class loads, so every adapter instance shows the same stickers
 * in the same order. Each list index is both the grid position and the item id, and getItem
 * returns the resource id at that index. getView reuses row views through a tagged holder and has
 * Picasso load the drawable into that holder's ImageView.
 */
package com.drabeza.playkids.talk.activities.chat.photocomposer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;

import java.util.ArrayList;
import java.util.List;

public class FaceStickersAdapter extends BaseAdapter {

    private Context context;

    /**
     * Static and only filled by the initializer below, so its size and order stay fixed for the
     * life of the process. The index of an id here is the grid position the user taps.
     */
    private static final List<Integer> mStickersId = new ArrayList<>();

    static {
        // The order of these calls sets the on-screen order. Adding, removing or reordering
        // entries shifts the positions of every later sticker.
        mStickersId.add(R.drawable.face_sticker_easter_special_bunnyear01);
        mStickersId.add(R.drawable.face_sticker_easter_special_bunnyear02);
        mStickersId.add(R.drawable.face_sticker_easter_special_bunnynose);
        mStickersId.add(R.drawable.face_sticker_easter_special_eggs01);
        mStickersId.add(R.drawable.face_sticker_easter_special_eggs02);

        mStickersId.add(R.drawable.face_sticker_alien);
        mStickersId.add(R.drawable.face_sticker_bomb);
        mStickersId.add(R.drawable.face_sticker_boom);
        mStickersId.add(R.drawable.face_sticker_cake);
        mStickersId.add(R.drawable.face_sticker_capelo);
        mStickersId.add(R.drawable.face_sticker_cat);
        mStickersId.add(R.drawable.face_sticker_chicken);
        mStickersId.add(R.drawable.face_sticker_crown);
        mStickersId.add(R.drawable.face_sticker_duck);
        mStickersId.add(R.drawable.face_sticker_edcap);
        mStickersId.add(R.drawable.face_sticker_exclamative);
        mStickersId.add(R.drawable.face_sticker_eye);
        mStickersId.add(R.drawable.face_sticker_glass);
        mStickersId.add(R.drawable.face_sticker_hat);
        mStickersId.add(R.drawable.face_sticker_heart);
        mStickersId.add(R.drawable.face_sticker_icecream);
        mStickersId.add(R.drawable.face_sticker_interrogative);
        mStickersId.add(R.drawable.face_sticker_lamp);
        mStickersId.add(R.drawable.face_sticker_lollipop);
        mStickersId.add(R.drawable.face_sticker_loop);
        mStickersId.add(R.drawable.face_sticker_monster01);
        mStickersId.add(R.drawable.face_sticker_monster02);
        mStickersId.add(R.drawable.face_sticker_mouth);
        mStickersId.add(R.drawable.face_sticker_mustache);
        mStickersId.add(R.drawable.face_sticker_nose);
        mStickersId.add(R.drawable.face_sticker_octopus);
        mStickersId.add(R.drawable.face_sticker_orca);
        mStickersId.add(R.drawable.face_sticker_pignose);
        mStickersId.add(R.drawable.face_sticker_pinocchio);
        mStickersId.add(R.drawable.face_sticker_snorkel);
        mStickersId.add(R.drawable.face_sticker_spaceglass);
        mStickersId.add(R.drawable.face_sticker_spacehelmet01);
        mStickersId.add(R.drawable.face_sticker_spacehelmet02);
        mStickersId.add(R.drawable.face_sticker_star);
        mStickersId.add(R.drawable.face_sticker_strawhat);
        mStickersId.add(R.drawable.face_sticker_tie);
        mStickersId.add(R.drawable.face_sticker_tongue);
        mStickersId.add(R.drawable.face_sticker_zzz);

        //Christmas special
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_hat);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_star);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_sock);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_candy);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_gifts);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_cookie);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_tree);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_gorro);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_snowman);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_rena);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_cachecol);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_bells);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_beard);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_ball_01);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_ball_02);
        mStickersId.add(R.drawable.face_sticker_xmas_stamps_ball_03);

        // Chinese New Year special
        mStickersId.add(R.drawable.face_sticker_cny_special_eyebrow);
        mStickersId.add(R.drawable.face_sticker_cny_special_firecracker);
        mStickersId.add(R.drawable.face_sticker_cny_special_fireworks01);
        mStickersId.add(R.drawable.face_sticker_cny_special_fireworks02);
        mStickersId.add(R.drawable.face_sticker_cny_special_fireworks03);
        mStickersId.add(R.drawable.face_sticker_cny_special_lamp);
        mStickersId.add(R.drawable.face_sticker_cny_special_monkeyears);
        mStickersId.add(R.drawable.face_sticker_cny_special_monkeyhead);
        mStickersId.add(R.drawable.face_sticker_cny_special_monkeymouth);
        mStickersId.add(R.drawable.face_sticker_cny_special_mustache);
        mStickersId.add(R.drawable.face_sticker_cny_special_orange01);
        mStickersId.add(R.drawable.face_sticker_cny_special_orange02);
        mStickersId.add(R.drawable.face_sticker_cny_special_orange03);
        mStickersId.add(R.drawable.face_sticker_cny_special_redenvelope);
        mStickersId.add(R.drawable.face_sticker_cny_special_tiara);

    }

    public FaceStickersAdapter(Context context) {
        this.context = context;
    }

    /**
     * The initializer adds 74 ids (5 + 38 + 16 + 15), so valid positions run from 0 to 73.
     */
    public int getCount() {
        return mStickersId.size();
    }

    /**
     * Returns a boxed Integer resource id. A position outside 0 to 73 makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return mStickersId.get(position);
    }

    /**
     * The position doubles as the id because the list never changes while the adapter is in use.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FaceStickersAdapter.UsersViewHolder usersViewHolder;

        // A new row is inflated only when the GridView has no view to recycle. Its holder is
        // stored in the view tag so that later reuse skips the findViewById lookup.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.face_sticker_item, parent, false);

            usersViewHolder = createUsersViewHolder(convertView);

            convertView.setTag(usersViewHolder);

        }
        else {
            // A recycled view always carries the holder set above, because this adapter is the
            // only one that inflates face_sticker_item rows for this grid.
            usersViewHolder = (UsersViewHolder) convertView.getTag();

        }

        // Unboxes the resource id for this position. For example, position 5 gives
        // face_sticker_alien, the first entry after the five Easter stickers.
        int stickerId =  (int) getItem(position);

        // Loads the drawable resource through Picasso, scaled with fit and centerCrop to fill the
        // ImageView's measured bounds. Targeting the recycled ImageView means Picasso replaces any
        // earlier load still pending for that view.
        PKTPicassoHelper
                .getDefaultPicasso(context)
                .load(stickerId)
                .fit()
                .centerCrop()
                .into(usersViewHolder.stickerImageView);

        return convertView;
    }


    /**
     * Holds the looked-up ImageView so that each recycled row keeps its reference through the view
     * tag.
     */
    private static class UsersViewHolder {

        public ImageView stickerImageView;
    }


    /**
     * Looks up the sticker ImageView once per inflated row. The result is cached in the tag by
     * getView.
     */
    private UsersViewHolder createUsersViewHolder (View convertView) {

        UsersViewHolder usersViewHolder = new UsersViewHolder();
        usersViewHolder.stickerImageView = (ImageView) convertView.findViewById(R.id.face_sticker_item_image);

        return usersViewHolder;
    }



}
