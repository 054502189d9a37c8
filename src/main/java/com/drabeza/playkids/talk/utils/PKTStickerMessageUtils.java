/*
 * Binds sticker chat messages into list rows. createViewStickerHolder finds the row's views;
 * setStickerAlignment sets the sticker image, anchors the content to the right or left edge with a
 * margin and one of two sizes, shows or hides the avatar, and installs a tap listener that plays
 * the sticker's sound when one is given. The constants describe sticker resource names: a prefix,
 * a pattern of that prefix followed by digits, and a suffix.
 */
package com.drabeza.playkids.talk.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.adapters.MessageListAdapter;

public class PKTStickerMessageUtils {

    /**
     * Sticker names are this prefix followed by digits, as the regex below requires; e.g.
     * "stickers_12" matches.
     */
    public static final String Android_Sticker_Prefix = "stickers_";
    public static final String Android_Sticker_Regex = Android_Sticker_Prefix + "[0-9]+";
    public static final String Android_Sticker_Thumb_Sufix = "_thumb";

    ///////////////////////
    // PUBLIC FUNCTIONS ///
    ///////////////////////

    public static void setStickerAlignment(MessageListAdapter.ViewStickerHolder viewHolder, boolean condition, final Activity context, int resID, final int soundResID, boolean isSpecialSize, boolean showHand) {

        viewHolder.mStickerImageView.setImageResource(resID);
        // condition true anchors the sticker to the right and makes the avatar INVISIBLE, which
        // still reserves its space, unlike GONE; false anchors it left and shows the avatar.
        if(condition) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.mContent.getLayoutParams();

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // addRule with 0 removes the opposite-side rule that a recycled row may still carry,
            // so only one edge alignment is active.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.rightMargin = (int)context.getResources().getDimension(R.dimen.contentSticker_rightMargin);

            // Special stickers use the _special width and height dimensions; every size is
            // truncated to int.
            if (isSpecialSize) {

                params.width = (int) context.getResources().getDimension(R.dimen.stickerImage_layoutWidth_special);
                params.height = (int) context.getResources().getDimension(R.dimen.stickerImage_layoutHeight_special);
            }
            else {

                params.width = (int)context.getResources().getDimension(R.dimen.stickerImage_layoutWidth);
                params.height = (int)context.getResources().getDimension(R.dimen.stickerImage_layoutHeight);
            }

            viewHolder.mContent.setLayoutParams(params);

            // hide avatar
            viewHolder.mAvatarFrame.setVisibility(View.INVISIBLE);

        } else {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.mContent.getLayoutParams();

            params.leftMargin = (int)context.getResources().getDimension(R.dimen.contentSticker_leftMargin);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            if (isSpecialSize) {

                params.width = (int) context.getResources().getDimension(R.dimen.stickerImage_layoutWidth_special);
                params.height = (int) context.getResources().getDimension(R.dimen.stickerImage_layoutHeight_special);
            }
            else {

                params.width = (int)context.getResources().getDimension(R.dimen.stickerImage_layoutWidth);
                params.height = (int)context.getResources().getDimension(R.dimen.stickerImage_layoutHeight);
            }

            viewHolder.mContent.setLayoutParams(params);
            viewHolder.mAvatarFrame.setVisibility(View.VISIBLE);
        }

        // Set on every bind, replacing the previous listener, so a recycled row plays the current
        // sticker's sound.
        setOnStickerClick(context, viewHolder.mStickerImageView, soundResID);
    }

    /**
     * Only finds views; alignment, size and the tap listener are all set later in
     * setStickerAlignment.
     */
    public static MessageListAdapter.ViewStickerHolder createViewStickerHolder(View view, Activity context) {
        MessageListAdapter.ViewStickerHolder holder = new MessageListAdapter.ViewStickerHolder(view);

        holder.mContent = (RelativeLayout) view.findViewById(R.id.contentSticker);
        holder.mAvatarFrame = (RelativeLayout) view.findViewById(R.id.avatar_frame);
        holder.mAvatarImage = (ImageView) view.findViewById(R.id.avatar_image);
        holder.mAvatarBorder = (ImageView) view.findViewById(R.id.avatar_border);
        holder.mStickerImageView = (ImageView) view.findViewById(R.id.stickerImage);

        return holder;
    }

    ////////////////////////
    // PRIVATE FUNCTIONS //
    ////////////////////////

    private static void setOnStickerClick(final Activity context, final ImageView stickerImageView, final int soundResID) {

        stickerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 0 is never a valid resource id, so it stands for a sticker without sound, and
                // the tap then does nothing.
                if (soundResID != 0) {

                    PKTSoundUtils.playSound(context, soundResID);
                }
            }
        });
    }
}
