/*
 * Creates and binds row holders for an account settings list. Three holder kinds extend one base
 * that carries the avatar: a header, a read-only account row and an editable row. The create
 * methods find views by id, and each setChildAlignment/setParentAlignment pair reconfigures one
 * holder kind for a child or a parent account, each resetting the visibility and spacing the other
 * changes, so a recycled holder can switch. setAvatar fills the shared avatar from the upload's
 * bitmap when it has one, else from its remote URL.
 */
package com.drabeza.playkids.talk.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.adapters.SettingsAccountAdapter;
import com.drabeza.playkids.talk.helper.picasso.PKTCropCircleTransformation;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.model.PKTUserUpload;

public class PKTSettingsAccountUtils {

    /**
     * Common base so setAvatar accepts any row; createHeaderViewHolder never sets mListItemAvatar,
     * so setAvatar needs a content or editable holder.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {

        public ImageView mListItemAvatar;

        public AccountViewHolder(View v) {
            super(v);
        }
    }

    public static class AccountHeaderViewHolder extends AccountViewHolder {

        public RelativeLayout mContainer;
        public TextView mTextHeader;

        public AccountHeaderViewHolder(View v) {
            super(v);
        }
    }

    public static class AccountContentViewHolder extends AccountViewHolder {

        public TextView mNickName;
        public TextView mEmail;
        public RelativeLayout mContent;

        public AccountContentViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Editable row holder; the same instance is reconfigured by the editable setChildAlignment and
     * setParentAlignment overloads.
     */
    public static class AccountContentEViewHolder extends AccountViewHolder {

        public RelativeLayout mContainer;
        public Button mChangeButton;
        public EditText mNickName;
        public View mSeparator;
        public EditText mName;
        public View mSeparator2;
        public CheckBox mCheckbox;
        /**
         * Container padding as laid out at creation, kept so setParentAlignment can restore it
         * after the child overload has replaced it.
         */
        public int mContainerPaddingLeft;
        public int mContainerPaddingTop;
        public int mContainerPaddingRight;
        public int mContainerPaddingBottom;
        /**
         * Per-row listener slots kept on the holder; nothing in this class sets or reads them.
         */
        public SettingsAccountAdapter.SAccountsChangeAvatarListener mAvatarListener;
        public SettingsAccountAdapter.STextWatcher mNameListener;
        public SettingsAccountAdapter.STextWatcher mNicknameListener;
        public SettingsAccountAdapter.SAccountsCheckboxListener mCheckboxListener;

        public AccountContentEViewHolder(View v) {
            super(v);
        }
    }

    public static void setHeaderAlignment(AccountHeaderViewHolder holder, int topPadding, int bottomPadding, String title) {

        // Horizontal padding is forced to 0; only the top and bottom come from the caller.
        holder.mContainer.setPadding(0, topPadding, 0, bottomPadding);
        holder.mTextHeader.setText(title);
    }

    /**
     * Read-only child row: the email is hidden and the nickname moved to the child top margin;
     * setParentAlignment reverses both, so the order of binds on a recycled holder does not
     * matter.
     */
    public static void setChildAlignment(AccountContentViewHolder holder, PKTUserUpload userUpload, Context context) {

        holder.mEmail.setVisibility(View.GONE);

        // The params object is edited and then set back, which triggers a relayout with the new
        // margin; the dimension is truncated to int.
        RelativeLayout.LayoutParams paramsNickname = (RelativeLayout.LayoutParams) holder.mNickName.getLayoutParams();
        paramsNickname.topMargin = (int) context.getResources().getDimension(R.dimen.settingsAccountChildNickname_marginTop);
        holder.mNickName.setLayoutParams(paramsNickname);
        holder.mNickName.setText(userUpload.getNickname());
    }

    public static void setParentAlignment(AccountContentViewHolder holder, PKTUserUpload userUpload, Context context) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.mNickName.getLayoutParams();
        params.topMargin = (int) context.getResources().getDimension(R.dimen.settingsAccountParentNickname_marginTop);
        holder.mNickName.setLayoutParams(params);
        holder.mNickName.setText(userUpload.getNickname());

        holder.mEmail.setText(userUpload.getEmail());
        holder.mEmail.setVisibility(View.VISIBLE);
    }

    /**
     * Editable child row: one text field holds the nickname, the second field and separator are
     * hidden and the checkbox is shown; tag is stored on the change button as an Integer so its
     * click can identify the row, while the parent overload stores 0.
     */
    public static void setChildAlignment(AccountContentEViewHolder holder, int tag, Context context, PKTUserUpload userUpload) {

        DisplayMetrics metrics = new DisplayMetrics();
        // context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity)context;
        WindowManager wm = activity.getWindowManager();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Width is changed in place on the existing params rather than through setLayoutParams, so
        // requestLayout is what applies it at the next layout pass; e.g. a 1080 px display with a
        // 24 px margin gives 1080 - 48 = 1032 px.
        holder.mName.requestLayout();
        holder.mName.getLayoutParams().width = metrics.widthPixels - ((int)context.getResources().getDimension(R.dimen.settingsAccountEName_marginLeft) * 2);
        holder.mName.setText(userUpload.getNickname());

        holder.mSeparator.requestLayout();
        holder.mSeparator.getLayoutParams().width = metrics.widthPixels - ((int)context.getResources().getDimension(R.dimen.settingsAccountESeparator1_marginLeft) * 2);

        // Top, left and right padding become 0 and the bottom takes the
        // settingsAccountEContainer_paddingTop dimension; the saved padding fields undo this for
        // parents.
        holder.mContainer.setPadding(0,0,0, (int)context.getResources().getDimension(R.dimen.settingsAccountEContainer_paddingTop));

        holder.mSeparator2.setVisibility(View.GONE);
        holder.mNickName.setVisibility(View.GONE);
        holder.mChangeButton.setTag(Integer.valueOf(tag));
        holder.mCheckbox.setVisibility(View.VISIBLE);
    }

    public static void setParentAlignment(AccountContentEViewHolder holder, Context context, PKTUserUpload userUpload) {

        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (Activity)context;
        WindowManager wm = activity.getWindowManager();
        wm.getDefaultDisplay().getMetrics(metrics);

        holder.mCheckbox.setVisibility(View.GONE);
        // Restores the padding captured in createContentEViewHolder, undoing the child overload's
        // padding.
        holder.mContainer.setPadding(holder.mContainerPaddingLeft, holder.mContainerPaddingTop, holder.mContainerPaddingRight, holder.mContainerPaddingBottom);
        holder.mName.requestLayout();
        holder.mName.getLayoutParams().width = metrics.widthPixels - ((int)context.getResources().getDimension(R.dimen.settingsAccountEName_marginLeft) * 2);
        // Parents show the name in mName and the nickname in mNickName, while children show only
        // the nickname, in mName.
        holder.mName.setText(userUpload.getName());

        holder.mNickName.setVisibility(View.VISIBLE);
        holder.mNickName.requestLayout();
        holder.mNickName.getLayoutParams().width = metrics.widthPixels - ((int)context.getResources().getDimension(R.dimen.settingsAccountENickname_marginLeft) * 2);
        holder.mNickName.setText(userUpload.getNickname());

        holder.mSeparator.requestLayout();
        holder.mSeparator.getLayoutParams().width = metrics.widthPixels - ((int)context.getResources().getDimension(R.dimen.settingsAccountESeparator1_marginLeft) * 2);

        holder.mSeparator2.setVisibility(View.VISIBLE);
        holder.mSeparator2.requestLayout();
        holder.mSeparator2.getLayoutParams().width = metrics.widthPixels - ((int)context.getResources().getDimension(R.dimen.settingsAccountESeparator2_marginLeft) * 2);
        holder.mChangeButton.setTag(Integer.valueOf(0));
    }

    public static void setAvatar(Context context, AccountViewHolder holder, PKTUser user, PKTUserUpload userUpload) {

        // A local bitmap on the upload wins over the remote URL; with none, the upload's remote
        // URL is written into user before the cached lookup.
        if (userUpload.getBitmap() != null) {

            PKTCropCircleTransformation transform = new PKTCropCircleTransformation();
            // The transformation gets a mutable copy, so whatever it does to its input leaves
            // userUpload's bitmap unchanged for later binds.
            holder.mListItemAvatar.setImageBitmap(transform.transform(userUpload.getBitmap().copy(userUpload.getBitmap().getConfig(), true)));
        }
        else {

            user.setRemoteAvatarImageURL(userUpload.getRemoteAvatarUrl());
            PKTLayoutUtils.getUserCachedImage(context, user, holder.mListItemAvatar);
        }
    }

    public static AccountHeaderViewHolder createHeaderViewHolder(View view) {

        AccountHeaderViewHolder holder = new AccountHeaderViewHolder(view);

        holder.mContainer = (RelativeLayout)view.findViewById(R.id.settingsAccountHeaderContainer);
        holder.mTextHeader = (TextView) view.findViewById(R.id.settingsAccountTextHeader);

        return holder;
    }

    public static AccountContentViewHolder createContentViewHolder(View view) {

        AccountContentViewHolder holder = new AccountContentViewHolder(view);

        holder.mListItemAvatar = (ImageView) view.findViewById(R.id.settingsAccountAvatar);
        holder.mNickName = (TextView)view.findViewById(R.id.settingsAccountNickname);
        holder.mEmail = (TextView)view.findViewById(R.id.settingsAccountEmail);
        holder.mContent = (RelativeLayout)view.findViewById(R.id.settingsAccountParentContainer);

        return holder;
    }

    public static AccountContentEViewHolder createContentEViewHolder(View view) {

        AccountContentEViewHolder holder = new AccountContentEViewHolder(view);

        holder.mListItemAvatar = (ImageView) view.findViewById(R.id.settingsAccountEAvatar);
        holder.mContainer = (RelativeLayout)view.findViewById(R.id.settingsAccountEContainer);
        // Padding is read here, before any alignment call changes it, so the saved values are the
        // layout's own.
        holder.mContainerPaddingLeft = holder.mContainer.getPaddingLeft();
        holder.mContainerPaddingTop = holder.mContainer.getPaddingTop();
        holder.mContainerPaddingRight = holder.mContainer.getPaddingRight();
        holder.mContainerPaddingBottom = holder.mContainer.getPaddingBottom();
        holder.mChangeButton = (Button)view.findViewById(R.id.settingsAccountEButton);
        holder.mNickName = (EditText)view.findViewById(R.id.settingsAccountENickname);
        holder.mSeparator = view.findViewById(R.id.settingsAccountESeparator1);
        holder.mName = (EditText)view.findViewById(R.id.settingsAccountEName);
        holder.mSeparator2 = view.findViewById(R.id.settingsAccountESeparator2);
        holder.mCheckbox = (CheckBox)view.findViewById(R.id.settingsAccountCheckbox);

        return holder;
    }
}
