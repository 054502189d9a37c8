package com.drabeza.playkids.talk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.helper.picasso.PKTCropCircleTransformation;
import com.drabeza.playkids.talk.helper.picasso.PKTPicassoHelper;
import com.drabeza.playkids.talk.model.PKTUser;

/**
 * The app's fonts, text sizes, toolbar look and the sizing rules its photos and camera previews
 * share.
 */
public class PKTLayoutUtils {

    public enum NavigationButtons {
        None,
        Close,
        ArrowBack
    }

    public static Typeface chatFont;
    public static Typeface titleFont;
    public static Typeface editTextFont;

    /**
     * Sets the three fonts: system sans-serif, bold for titles and light for typing.
     */
    public static void loadResources(Context context) {
        chatFont = Typeface.create("sans-serif", Typeface.NORMAL);
        titleFont = Typeface.create("sans-serif", Typeface.BOLD);
        editTextFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static Typeface getTitleFont() {
        if (titleFont == null) {
            loadResources(null);
        }
        return titleFont;
    }

    /** In dp. */
    public static float getContactListNameFontSize(Context context) {
        return 16;
    }

    /** In dp. */
    public static float getUnreadCountFontSize(Context context) {
        return 12;
    }

    /** In sp. */
    public static float getEditTextFontSize(Context context) {
        return 24;
    }

    /**
     * The avatar placeholder cut to a circle, as avatars are shown.
     */
    public static Drawable getCroppedAvatarPlaceholder(Context context) {
        Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.home_contacts_avatar_placeholder);
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), placeholder);
        drawable.setCircular(true);
        return drawable;
    }

    /**
     * The size of the bitmap scaled, keeping its proportions, so that it just covers width x
     * height; e.g. 400x200 to cover 100x100 gives 200x100.
     */
    public static Point getFitAspectRatio(Bitmap bitmap, int width, int height) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return new Point(Math.max(width, Math.round(bitmap.getWidth() * scale)), Math.max(height, Math.round(bitmap.getHeight() * scale)));
    }

    /**
     * Loads a user's avatar, decrypted with the family's key, into a circle.
     */
    public static void getUserCachedImage(Context context, PKTUser user, ImageView target) {
        PKTPicassoHelper.addCryptoKey(user.getRemoteAvatarImageURL(), user.getCryptoKey());
        PKTPicassoHelper.getPicassoAvatar(context)
                .load(user.getRemoteAvatarImageURL())
                .placeholder(getCroppedAvatarPlaceholder(context))
                .fit()
                .transform(new PKTCropCircleTransformation())
                .into(target);
    }

    /**
     * The scale at which a camera preview of previewWidth x previewHeight, turned to portrait,
     * covers the screen; e.g. 1280x720 on a 1080x1920 screen gives 1.5.
     */
    public static float getBestScale(int previewWidth, int previewHeight, int screenHeight, int screenWidth) {
        return Math.max((float) screenWidth / previewHeight, (float) screenHeight / previewWidth);
    }

    public static void setActionBarTitleFont(Context context, Typeface typeface, Toolbar toolbar) {
        TextView title = titleView(toolbar);
        if (title != null) {
            title.setTypeface(typeface);
        }
    }

    /** size in sp */
    public static void setActionBarTitleFont(Context context, Typeface typeface, Toolbar toolbar, int size) {
        TextView title = titleView(toolbar);
        if (title != null) {
            title.setTypeface(typeface);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    public static void setActionBarNavigation(ActionBar actionBar, NavigationButtons navigationButton) {
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(navigationButton != NavigationButtons.None);
        if (navigationButton == NavigationButtons.Close) {
            actionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
        } else if (navigationButton == NavigationButtons.ArrowBack) {
            actionBar.setHomeAsUpIndicator(null);
        }
    }

    /**
     * The toolbar's title view, made now if the toolbar has no title yet; the title set later
     * keeps its font.
     */
    private static TextView titleView(Toolbar toolbar) {
        if (toolbar.getTitle() == null || toolbar.getTitle().length() == 0) {
            toolbar.setTitle(" ");
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && toolbar.getTitle().equals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        return null;
    }
}
