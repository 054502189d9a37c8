/*
 * A fragment holding an avatar image and a notification badge image, and exposing setters for
 * both. The fields are assigned in onCreateView, so every setter needs the view to be created
 * first. setAvatarImageFromCache loads a user's remote avatar through the helper's Picasso
 * instance, showing a placeholder drawable while it loads. A null user, or one without a URL, gets
 * only the placeholder.
 */
package com.drabeza.playkids.talk.activities.common;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.model.PKTUser;

public class PKTAvatarPlaceholderFragment extends Fragment {

    private ImageView mAvatarImage;
    private ImageView mNotificationImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pkt_avatar_placeholder, container, false);
        mAvatarImage = (ImageView) view.findViewById(R.id.pkt_avatar_placeholder_image);
        mNotificationImage = (ImageView) view.findViewById(R.id.pkt_avatar_placeholder_notification_image);

        return view;
    }

    public void setAvatarImage(int resourceId) {
        mAvatarImage.setImageResource(resourceId);
    }

    public void setAvatarImage(Bitmap avatarImage) {
        mAvatarImage.setImageBitmap(avatarImage);
    }

    public void setAvatarImageFromCache(PKTUser user) {

        // A null user or an empty URL falls through to the placeholder-only branch.
        if(user != null && !TextUtils.isEmpty(user.getRemoteAvatarImageURL())) {
            // The key is registered for the URL, using the user's id, before the load is queued,
            // so it is in place when the helper's Picasso instance handles this URL.
            PKTPicassoHelper.addCryptoKey(user.getRemoteAvatarImageURL(), user.id());
            Drawable placeholder = ContextCompat.getDrawable(getContext(), R.drawable.home_contacts_avatar_placeholder);
            PKTPicassoHelper.getPicassoAvatar(getContext()).load(user.getRemoteAvatarImageURL()).placeholder(placeholder).into(mAvatarImage);
        } else {
            PKTPicassoHelper.getPicassoAvatar(getContext()).load(R.drawable.home_contacts_avatar_placeholder).into(mAvatarImage);
        }
    }

    public Bitmap getBitmapFromAvatar() {
        // Works only while the image holds a BitmapDrawable. Another drawable type throws
        // ClassCastException, and having no drawable throws NullPointerException.
        return ((BitmapDrawable)mAvatarImage.getDrawable()).getBitmap();
    }

    public void setNotificationImage(int resourceId) {
        mNotificationImage.setImageResource(resourceId);
    }

}
