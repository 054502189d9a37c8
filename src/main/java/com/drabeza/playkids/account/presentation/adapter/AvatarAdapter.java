/*
 * Shows a list of Avatar items as images. Each avatar's drawable is looked up by its name through
 * AppUtil, with a placeholder when no resource is found. A tap on an image goes to the listener
 * set with setOnItemClickListener, and updateAdapter swaps the whole list and redraws.
 */
package com.drabeza.playkids.account.presentation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.data.model.Avatar;
import com.drabeza.playkids.account.presentation.custom.SquareImageView;
import com.drabeza.playkids.account.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Avatar avatar);
    }

    /**
     * Receives the tapped avatar. It is read inside the click handler, so it must be set before
     * the user taps an item.
     */
    private OnItemClickListener mOnItemClickListener;
    /**
     * The constructor and updateAdapter replace this reference rather than copy the list, so
     * changes the caller makes to that list show up on the next bind.
     */
    private List<Avatar> mAvatarList = new ArrayList<>();

    public AvatarAdapter(List<Avatar> avatarList) {
        this.mAvatarList = avatarList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.avatar_info, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        final Avatar avatar = mAvatarList.get(i);
        if (avatar != null) {
            // A resource id of 0 or less means no drawable matched the name, which selects the
            // placeholder below.
            int resouceId = AppUtil.getAvatarResourceId(avatar.getName(), viewHolder.imageViewAvatar.getContext());
            if (resouceId > 0) {
                viewHolder.imageViewAvatar.setImageResource(resouceId);
            } else {
                viewHolder.imageViewAvatar.setImageResource(R.drawable.icon_avatar_place_holder);
            }

            // A new listener is set at every bind, so a recycled holder reports the avatar now
            // bound to it and not the one it showed before.
            viewHolder.imageViewAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(avatar);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mAvatarList.size();
    }

    public void updateAdapter(List<Avatar> list) {
        this.mAvatarList = list;
        // Redraws every row, since the adapter is not told which items differ.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SquareImageView imageViewAvatar;

        public ViewHolder(View view) {
            super(view);
            imageViewAvatar = view.findViewById(R.id.imageView_avatar);
        }

    }


}
