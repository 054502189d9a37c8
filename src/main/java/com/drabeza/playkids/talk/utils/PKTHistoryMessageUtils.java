package com.drabeza.playkids.talk.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.adapters.MessageListAdapter;

/**
 * Factory of the row at the top of a chat that loads older messages when tapped.
 */
public class PKTHistoryMessageUtils {

    public static MessageListAdapter.ViewHistoryHolder createViewHistoryHolder(View view, Activity activity) {
        MessageListAdapter.ViewHistoryHolder holder = new MessageListAdapter.ViewHistoryHolder(view);
        holder.mHistoryImageView = (ImageView) view.findViewById(R.id.history_image);
        return holder;
    }
}
