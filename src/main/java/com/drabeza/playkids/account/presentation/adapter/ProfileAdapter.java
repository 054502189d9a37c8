/*
 * Lists child profiles as rows with a nickname, an age line, an avatar and a separator. The age
 * comes from AppUtil.getRelativeYears on the birth date and picks a singular or plural string. The
 * avatar comes from the profile itself, with a placeholder fallback. A row tap hands the profile
 * and its avatar view to the listener, and updateAdapter replaces the list and redraws all rows.
 */
package com.drabeza.playkids.account.presentation.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.data.model.Profile;
import com.drabeza.playkids.account.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> {

    public interface OnProfileClickListener {
        void onProfileClick(Profile profile,View imageViewSharedElement);
    }

    private List<Profile> mProfileList = new ArrayList<>();
    private OnProfileClickListener mOnProfileClickListener;

    public ProfileAdapter(List<Profile> profileList) {
        this.mProfileList = profileList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.profile_info, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {

        final Profile profile = mProfileList.get(i);

        if (profile != null) {

            Context context = viewHolder.linearLayoutProfileInfo.getContext();

            // Whole years since the birth date. A value of 0 or less hides the age line entirely.
            int relativeYears = AppUtil.getRelativeYears(profile.getBirthDate());

            viewHolder.textViewNickName.setText(profile.getNickname());

            if (relativeYears > 0) {

                viewHolder.textViewAge.setVisibility(View.VISIBLE);

                String text;

                // A count of 1 uses the singular string and any larger count the plural one; for
                // example, 4 fills the plural text with 4.
                if (relativeYears == 1) {
                    text = context.getResources().getString(R.string.CHILDPROFILE_AGE_ONEYEAR, relativeYears);
                } else {
                    text = context.getResources().getString(R.string.CHILDPROFILE_AGE_NYEARS, relativeYears);
                }

                viewHolder.textViewAge.setText(text);

            } else {
                // GONE removes the age line's space, so the row closes up when there is no age.
                viewHolder.textViewAge.setVisibility(View.GONE);
            }

            Drawable drawable = profile.getAvatar(viewHolder.imageViewAvatar.getContext());
            if (drawable != null) {
                viewHolder.imageViewAvatar.setImageDrawable(drawable);
            } else {
                viewHolder.imageViewAvatar.setImageResource(R.drawable.icon_avatar_place_holder);
            }

            // The row listener is attached only if one was set before this row was bound. A
            // listener set later reaches rows only when they are bound again, for example through
            // updateAdapter.
            if (mOnProfileClickListener != null) {
                viewHolder.linearLayoutProfileInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The avatar view is passed along with the profile, so the receiver can
                        // use it together with the chosen profile.
                        mOnProfileClickListener.onProfileClick(profile, viewHolder.imageViewAvatar);
                    }
                });
            }

            // Hides the separator below the last row. The position comes from indexOf, which
            // matches by equals; in a list of three profiles, only the one found at index 2 loses
            // its separator.
            if (mProfileList.indexOf(profile) == getItemCount() - 1) {
                viewHolder.viewSeparator.setVisibility(View.GONE);
            } else {
                viewHolder.viewSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mProfileList.size();
    }

    public void updateAdapter(List<Profile> list) {
        this.mProfileList = list;
        notifyDataSetChanged();
    }

    public void setOnProfileClickListener(OnProfileClickListener onProfileClickListener) {
        this.mOnProfileClickListener = onProfileClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout linearLayoutProfileInfo;
        public TextView textViewNickName;
        public TextView textViewAge;
        public ImageView imageViewAvatar;
        public View viewSeparator;

        public ViewHolder(View view) {
            super(view);
            linearLayoutProfileInfo = view.findViewById(R.id.linearLayout_profile_info);
            textViewNickName = view.findViewById(R.id.textView_nickname);
            textViewAge = view.findViewById(R.id.textView_age);
            imageViewAvatar = view.findViewById(R.id.imageView_avatar);
            viewSeparator = view.findViewById(R.id.view_separator);
        }

    }


}
