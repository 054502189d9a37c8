/*
 * Configures list-row views for text chat messages. The factory binds a
 * MessageListAdapter.ViewTextHolder to the views of an inflated row and gives both message texts
 * the chat font. setTextAlignment later shows the row as a right-hand or left-hand bubble and
 * fills in the text. The factory must run first, because setTextAlignment reads the holder fields
 * it assigns.
 */
package com.drabeza.playkids.talk.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.adapters.MessageListAdapter;

public class PKTTextMessageUtils {

    /**
     * Each branch sets all five views, so a holder last used for the other side is fully switched
     * over. Right-side messages hide the avatar frame and left-side ones show it. Only the visible
     * TextView gets the new text.
     */
    public static void setTextAlignment(MessageListAdapter.ViewTextHolder viewHolder, boolean isRight, String text) {
        if (isRight) {
            viewHolder.mTxtMessage.setVisibility(View.GONE);
            viewHolder.mContentWithBG.setVisibility(View.GONE);
            viewHolder.mTxtMessageRight.setVisibility(View.VISIBLE);
            viewHolder.mContentWithBGRight.setVisibility(View.VISIBLE);
            viewHolder.mAvatarFrame.setVisibility(View.GONE);

            //Setup the ViewHolders messages
            viewHolder.mTxtMessageRight.setText(text);
        } else {
            viewHolder.mTxtMessage.setVisibility(View.VISIBLE);
            viewHolder.mContentWithBG.setVisibility(View.VISIBLE);
            viewHolder.mTxtMessageRight.setVisibility(View.GONE);
            viewHolder.mContentWithBGRight.setVisibility(View.GONE);
            viewHolder.mAvatarFrame.setVisibility(View.VISIBLE);

            //Setup the ViewHolders messages
            viewHolder.mTxtMessage.setText(text);
        }
    }

    /****
     * FACTORY METHODS
     */
    public static MessageListAdapter.ViewTextHolder createViewTextHolder(View convertView, Activity act) {
        // create the view holder and look up its views in the given layout.
        MessageListAdapter.ViewTextHolder holder = new MessageListAdapter.ViewTextHolder(convertView);
        holder.mTxtMessage = (TextView) convertView.findViewById(R.id.txtMessage);

        holder.mContent = (RelativeLayout) convertView.findViewById(R.id.contentText);
        holder.mContentWithBG = (RelativeLayout) convertView.findViewById(R.id.contentWithBG);

        holder.mAvatarFrame = (RelativeLayout) convertView.findViewById(R.id.avatar_frame);
        holder.mAvatarImage = (ImageView) convertView.findViewById(R.id.avatar_image);
        holder.mAvatarBorder = (ImageView) convertView.findViewById(R.id.avatar_border);

        // Both message TextViews get the same font, so left and right bubbles render alike.
        holder.mTxtMessage.setTypeface(PKTLayoutUtils.chatFont);

        holder.mContentWithBGRight = (RelativeLayout) convertView.findViewById(R.id.contentWithBGRight);
        holder.mTxtMessageRight = (TextView) convertView.findViewById(R.id.txtMessageRight);
        holder.mTxtMessageRight.setTypeface(PKTLayoutUtils.chatFont);

        return holder;
    }
}
