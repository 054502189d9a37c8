/*
 * Supplies the rows of a user picker list: each row shows a user's nickname, an avatar loaded
 * through PKTPicassoHelper's Picasso instance, and a status icon. One position is highlighted. It
 * starts at the logged user's index and is changed by setPositionSelected, which redraws the list.
 * getView reuses recycled rows through a view holder kept in the row's tag, and for a non-null
 * user it sets color, typeface and icon in both branches so a reused row never keeps another row's
 * look.
 */
package com.drabeza.playkids.talk.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.helper.picasso.PKTCropCircleTransformation;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import java.util.List;

public class DialogUsersListAdapter extends BaseAdapter {

    private final Context mContext;

    private final List<PKTUser> mUserList;

    private final PKTUser mLoggedUser;

    /**
     * -1 matches no position, so no row is highlighted while it holds this value.
     */
    private int mSeletedPosition = -1;

    public DialogUsersListAdapter(Context context, List<PKTUser> users, PKTUser user) {
        mContext = context;
        mUserList = users;
        mLoggedUser = user;

        // indexOf relies on PKTUser equality; if the logged user is absent it returns -1 and
        // nothing starts highlighted. A null users list throws here.
        mSeletedPosition = mUserList.indexOf(mLoggedUser);
    }

    @Override
    public int getCount() {
        return mUserList.size();
    }

    @Override
    public PKTUser getItem(int position) {
        return mUserList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, not the user, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PKTUser user = getItem(position);

        UsersViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are inflated only when there is none to recycle; the holder is stored as the tag so
        // later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_select_user_list_item, parent, false);

            holder = createUsersViewHolder(convertView);

            convertView.setTag(holder);
        }
        else {
            holder = (UsersViewHolder) convertView.getTag();
        }

        if (user != null) {
            holder.nameTextView.setText(user.getNickname());

            getUserCachedImage(user, holder.avatarImageView);

            // Highlighted row: azure bold name with a check icon. Other rows: black normal name,
            // plus a lock icon for non-child users.
            if (position == mSeletedPosition) {
                holder.nameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.pkt_azure));
                holder.nameTextView.setTypeface(null, Typeface.BOLD);
                holder.iconImageView.setImageResource(R.drawable.ic_profile_check);
            }
            else {
                holder.nameTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
                holder.nameTextView.setTypeface(null, Typeface.NORMAL);
                if (!user.isChild()) {
                    holder.iconImageView.setImageResource(R.drawable.ic_profile_lock);
                }
                else {
                    // A transparent image clears any icon left on a recycled row.
                    holder.iconImageView.setImageResource(android.R.color.transparent);
                }
            }
        }

        return convertView;
    }

    /**
     * Registers the user's crypto key against the avatar URL with PKTPicassoHelper before starting
     * the load, then fits the image and crops it to a circle, with a cropped placeholder shown
     * meanwhile.
     */
    private void getUserCachedImage(PKTUser user,  ImageView appearingImage) {
        if (user != null && !TextUtils.isEmpty(user.getRemoteAvatarImageURL())) {
            String cryptoKey = user.getCryptoKey();
            PKTPicassoHelper.addCryptoKey(user.getRemoteAvatarImageURL(), cryptoKey);

            PKTPicassoHelper.getPicassoAvatar(mContext).load(user.getRemoteAvatarImageURL())
                    .placeholder(PKTLayoutUtils.getCroppedAvatarPlaceholder(mContext))
                    .fit()
                    .transform(new PKTCropCircleTransformation())
                    .into(appearingImage);
        }
        else {
            // Loading a null path makes Picasso show the placeholder, and into() cancels any
            // pending request on this view, so a recycled row does not later receive the previous
            // user's avatar.
            PKTPicassoHelper.getPicassoAvatar(mContext).load((String) null)
                    .placeholder(PKTLayoutUtils.getCroppedAvatarPlaceholder(mContext))
                    .into(appearingImage);
        }
    }

    /**
     * The position is not range-checked; any value outside the list simply leaves no row
     * highlighted.
     */
    public void setPositionSelected(int position) {
        mSeletedPosition = position;
        notifyDataSetChanged();
    }


    // ViewHolder creation

    private UsersViewHolder createUsersViewHolder(View convertView) {
        UsersViewHolder holder = new UsersViewHolder();
        holder.avatarImageView = (ImageView) convertView.findViewById(R.id.pkt_dialog_user_avatar);
        holder.nameTextView = (TextView) convertView.findViewById(R.id.pkt_dialog_user_name);
        holder.iconImageView = (ImageView) convertView.findViewById(R.id.pkt_dialog_user_icon);
        return holder;
    }


    // ViewHolder

    private static class UsersViewHolder {
        public ImageView avatarImageView;
        public TextView nameTextView;
        public ImageView iconImageView;
    }
}
