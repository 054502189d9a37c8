/*
 * Shows selectable Preference items, each with an icon, a localized name and a check mark that
 * reflects the item's selected flag. Binding copies the model's selected flag onto the frame and
 * the check mark. A tap animates the check in or out, flips the flag on the Preference object
 * itself and then notifies the listener, so the caller's list holds the current selection. The two
 * animations are loaded when holders are created and are shared by all rows.
 */
package com.drabeza.playkids.account.presentation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.playkids.account.R;
import com.drabeza.playkids.account.data.model.Preference;
import com.drabeza.playkids.account.presentation.custom.SquareImageView;
import com.drabeza.playkids.account.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PreferenceAdapter extends RecyclerView.Adapter<PreferenceAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Preference preference);
    }

    private OnItemClickListener mOnItemClickListener;
    /**
     * Scale animations for the check mark. They are reloaded in each onCreateViewHolder call, so
     * every row plays the instance loaded most recently.
     */
    private Animation mScaleIn;
    private Animation mScaleOut;
    private List<Preference> mPreferenceList = new ArrayList<>();

    public PreferenceAdapter(List<Preference> preferenceList) {
        this.mPreferenceList = preferenceList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.preference_info, viewGroup, false);

        mScaleIn = AnimationUtils.loadAnimation(viewGroup.getContext(), R.anim.check_scale_in);
        mScaleOut = AnimationUtils.loadAnimation(viewGroup.getContext(), R.anim.scale_out);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {

        final Preference preference = mPreferenceList.get(i);
        if (preference != null) {
            int resouceId = AppUtil.getAvatarResourceId(preference.getIcon(), viewHolder.imageViewPreference.getContext());
            if (resouceId > 0) {
                viewHolder.imageViewPreference.setImageResource(resouceId);
            } else {
                viewHolder.imageViewPreference.setImageResource(R.drawable.icon_avatar_place_holder);
            }

            // Each branch sets both the frame's selected state and the check visibility, so a
            // recycled holder never keeps the look of its previous item.
            if (preference.isSelected()) {
                viewHolder.frameLayoutPreference.setSelected(true);
                viewHolder.imageViewCheck.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the check's space in the layout, so the row
                // does not shift when it is toggled.
                viewHolder.imageViewCheck.setVisibility(View.INVISIBLE);
                viewHolder.frameLayoutPreference.setSelected(false);
            }

            viewHolder.frameLayoutPreference.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is updated from the old flag, and the flag is flipped only
                    // afterwards. For example, an unselected item plays the scale-in and becomes
                    // selected, and the listener then sees isSelected() return true.
                    if (!preference.isSelected()) {
                        // Clearing first stops a check animation still running from an earlier tap
                        // before the next one starts.
                        viewHolder.imageViewCheck.clearAnimation();
                        viewHolder.imageViewCheck.startAnimation(mScaleIn);
                        viewHolder.imageViewCheck.setVisibility(View.VISIBLE);
                        viewHolder.frameLayoutPreference.setSelected(true);
                    } else {
                        viewHolder.imageViewCheck.clearAnimation();
                        viewHolder.imageViewCheck.startAnimation(mScaleOut);
                        viewHolder.imageViewCheck.setVisibility(View.INVISIBLE);
                        viewHolder.frameLayoutPreference.setSelected(false);
                    }
                    preference.setSelected(!preference.isSelected());
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(preference);
                    }
                }
            });


            // The name is fetched by the default locale's language code, such as "en" or "pt".
            viewHolder.textViewPreferenceName.setText(preference.getText(Locale.getDefault().getLanguage()));
        }
    }

    @Override
    public int getItemCount() {
        return mPreferenceList.size();
    }

    public void updateAdapter(List<Preference> preferenceList) {
        this.mPreferenceList = preferenceList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SquareImageView imageViewPreference;
        public FrameLayout frameLayoutPreference;
        public ImageView imageViewCheck;
        public TextView textViewPreferenceName;

        public ViewHolder(View view) {
            super(view);
            imageViewPreference = view.findViewById(R.id.imageView_preference_icon);
            frameLayoutPreference = view.findViewById(R.id.framelayout_preference_item);
            imageViewCheck = view.findViewById(R.id.imageView_preference_icon_check);
            textViewPreferenceName = view.findViewById(R.id.textView_preference_name);
        }

    }


}
