/*
 * Backs the account settings list: position 0 and position 2 are headers, position 1 is the parent
 * row, and positions 3 onward are children at index position − 3. The constructor copies the
 * current user and each child into PKTUserUpload entries. In edit mode, per-holder listeners write
 * text, checkbox and avatar edits into those entries, and their index is retargeted on every bind.
 * The activity queries getParentUpload, getSubordinatesToUpload and getUsersToDelete for pending
 * work, then calls the upload or delete methods to copy results back and refresh. The edit-mode
 * flag is static, so every instance shares it.
 */
package com.drabeza.playkids.talk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.activities.settings.PKTSettingsAccountActivity;
import com.drabeza.playkids.talk.helper.picasso.PKTCropCircleTransformation;
import com.drabeza.playkids.talk.manager.PKTChatManager;
import com.drabeza.playkids.talk.model.PKTUser;
import com.drabeza.playkids.talk.model.PKTUserUpload;
import com.drabeza.playkids.talk.utils.PKTSettingsAccountUtils;
import com.drabeza.playkids.talk.utils.PKTSettingsAccountUtils.AccountContentEViewHolder;
import com.drabeza.playkids.talk.utils.PKTSettingsAccountUtils.AccountContentViewHolder;
import com.drabeza.playkids.talk.utils.PKTSettingsAccountUtils.AccountHeaderViewHolder;
import com.drabeza.playkids.talk.utils.PKTSettingsAccountUtils.AccountViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The Context passed in must be a PKTSettingsAccountActivity, because the click listeners and the
 * delete methods cast mContext to that class.
 */
public class SettingsAccountAdapter extends RecyclerView.Adapter<AccountViewHolder> {

    /***
     * Log tag.
     */
    private static final String LOG_TAG = SettingsAccountAdapter.class.getSimpleName();

    /***
     * Variable that indicate if is parent view.
     */
    public static final int mParentNicknameIndex = -1;

    /**
     * Variable that indicate if is parent name view.
     */
    public static final int mParentNameIndex = -2;

    /**
     * The current user on manager.
     */
    private PKTUser mCurrentUser = PKTChatManager.getInstance().getCurrentUser();

    /**
     * The current children.
     */
    private List<PKTUser> mCurrentChildrenUser;

    /**
     * Parent for upload.
     */
    public PKTUserUpload mParentUpload;

    /**
     * Children´s list for upload.
     */
    public ArrayList<PKTUserUpload> mChildrenListUpload;

    /**
     * Context.
     */
    public Context mContext;

    /**
     * Deleted children after edition time.
     */
    public ArrayList<PKTUserUpload> mDeletedChildren;

    /***
     * It's edit mode.
     */
    private static boolean mEditMode;

    /**
     * Inside this constructor the parameter mCurrentUser is the children list and hides the field
     * of the same name. The list reference is stored as mCurrentChildrenUser, so later removals
     * from it also change the caller's list.
     */
    public SettingsAccountAdapter(Context context, List<PKTUser> mCurrentUser, boolean editMode) {
        mCurrentChildrenUser = mCurrentUser;

        // The parent entry is tagged -1, the same value as mParentNicknameIndex.
        mParentUpload = createUploadUser(PKTChatManager.getInstance().getCurrentUser(), -1);

        mChildrenListUpload = new ArrayList<>();
        // Children are tagged with their list index, 0 to size − 1, in the order given.
        for (int i = 0; i < mCurrentUser.size(); i++) {
            mChildrenListUpload.add(i, createUploadUser(mCurrentUser.get(i), i));
        }

        mContext = context;
        // Writing the static flag here switches the mode for every adapter instance, not only this
        // one.
        mEditMode = editMode;
    }

    /**
     * Builds a detached editable copy of a user, with the delete mark starting false. Name and
     * email are filled only for a parent, so child entries never get them set here.
     */
    private PKTUserUpload createUploadUser(PKTUser user, int index) {
        PKTUserUpload userUpload;
        userUpload = new PKTUserUpload();
        userUpload.setUserId(user.id());
        userUpload.setTag(index);
        userUpload.setNickname(user.getNickname());
        userUpload.setIsParent(user.isParent());
        userUpload.setDeleteUser(false);
        userUpload.setLocalAvatarUrl((user.getLocalAvatarImageURL() != null) ? user.getLocalAvatarImageURL() : null);
        userUpload.setRemoteAvatarUrl((user.getRemoteAvatarImageURL() != null) ? user.getRemoteAvatarImageURL() : null);

        if (user.isParent()) {
            userUpload.setName((user.getUserSettings().getUser_name() != null) ? user.getUserSettings().getUser_name() : null);
            userUpload.setEmail((user.getEmail() != null) ? user.getEmail() : null);
        }
        return userUpload;
    }

    /**
     * The tag is the current list size, so with two children the new entry gets tag 2 and appears
     * at row 5. This method does not notify the adapter.
     */
    public void addNewUploadUser(PKTUser user) {
        PKTUserUpload userUpload = createUploadUser(user, mChildrenListUpload.size());
        mChildrenListUpload.add(userUpload);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        AccountViewHolder accountViewHolder = null;

        // Header rows get no listeners. Content rows get the edit layout or the read-only layout
        // depending on the static mode flag.
        if (viewType == VIEW_TYPE.HEADER.ordinal()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_settings_account_header, parent, false);
            accountViewHolder = PKTSettingsAccountUtils.createHeaderViewHolder(view);
        } else {
            if (mEditMode) {

                if (viewType == VIEW_TYPE.CONTENT_EDIT.ordinal()) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_settings_account_edit, parent, false);
                    // Each edit holder gets its own watcher and listener instances once, when it
                    // is created. Holders are recycled, so onBindViewHolder must call updateIndex
                    // on them before any edit can be routed to the right entry.
                    accountViewHolder = PKTSettingsAccountUtils.createContentEViewHolder(view);
                    ((AccountContentEViewHolder) accountViewHolder).mNameListener = new STextWatcher();
                    ((AccountContentEViewHolder) accountViewHolder).mName.addTextChangedListener(((AccountContentEViewHolder) accountViewHolder).mNameListener);


                    ((AccountContentEViewHolder) accountViewHolder).mNicknameListener = new STextWatcher();
                    ((AccountContentEViewHolder) accountViewHolder).mNickName.addTextChangedListener(((AccountContentEViewHolder) accountViewHolder).mNicknameListener);

                    ((AccountContentEViewHolder) accountViewHolder).mCheckboxListener = new SAccountsCheckboxListener();
                    ((AccountContentEViewHolder) accountViewHolder).mCheckbox.setOnClickListener(((AccountContentEViewHolder) accountViewHolder).mCheckboxListener);

                    ((AccountContentEViewHolder) accountViewHolder).mAvatarListener = new SAccountsChangeAvatarListener();
                    ((AccountContentEViewHolder) accountViewHolder).mChangeButton.setOnClickListener(((AccountContentEViewHolder) accountViewHolder).mAvatarListener);
                }
            } else {
                if (viewType == VIEW_TYPE.CONTENT.ordinal()) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_settings_account, parent, false);
                    accountViewHolder = PKTSettingsAccountUtils.createContentViewHolder(view);
                }
            }
        }

        return accountViewHolder;
    }


    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {

        // Row layout is fixed: 0 and 2 are headers, 1 is the parent, and row n ≥ 3 is child n − 3.
        // For example, row 4 is child index 1.
        if (position == 0) {
            // Header
            AccountHeaderViewHolder headerViewHolder = (AccountHeaderViewHolder) holder;
            PKTSettingsAccountUtils.setHeaderAlignment(headerViewHolder, (int) mContext.getResources().getDimension(R.dimen.settingsAccountTextHeaderE_paddingTop_parent), (int) mContext.getResources().getDimension(R.dimen.settingsAccountTextHeaderE_paddingBottom_parent), mContext.getString(R.string.PKT_SETTING_ACCOUNT_MAIN_ACCOUNT));
        } else {
            if (position == 2) {
                // Header
                AccountHeaderViewHolder headerViewHolder = (AccountHeaderViewHolder) holder;
                PKTSettingsAccountUtils.setHeaderAlignment(headerViewHolder, (int) mContext.getResources().getDimension(R.dimen.settingsAccountTextHeaderE_paddingTop_child), (int) mContext.getResources().getDimension(R.dimen.settingsAccountTextHeaderE_paddingBottom_child), mContext.getString(R.string.PKT_SETTING_ACCOUNT_YOUR_CHILDREN));
            } else {

                if (mEditMode) {
                    // Content
                    AccountContentEViewHolder contentViewHolder = (AccountContentEViewHolder) holder;
                    // Child rows in edit mode restore the delete mark from the upload entry, so a
                    // recycled checkbox does not keep another row's state.
                    if (position != 1) {
                        // First row not need this
                        contentViewHolder.mCheckbox.setChecked(mChildrenListUpload.get(position - 3).isDeleteUser());
                        // The row's avatar ImageView is stored on the entry so that
                        // responseForAvatarBitmap can later draw a picked bitmap without
                        // rebinding.
                        mChildrenListUpload.get(position - 3).setImageHolder(holder.mListItemAvatar);
                        // The matching PKTUser is found by id rather than by index, because
                        // updateDeleteChildrenModelLocally shrinks only the upload list and the
                        // two lists can then differ in order and length.
                        for (int i = 0; i < mCurrentChildrenUser.size(); i++) {
                            if (mCurrentChildrenUser.get(i).id().equals(mChildrenListUpload.get(position - 3).getUserId())) {
                                PKTSettingsAccountUtils.setAvatar(mContext, holder, mCurrentChildrenUser.get(i),mChildrenListUpload.get(position - 3));
                                break;
                            }
                        }

                        ((STextWatcher) contentViewHolder.mNameListener).updateIndex(position - 3);
                        ((SAccountsCheckboxListener) contentViewHolder.mCheckboxListener).updateIndex(position - 3);
                        ((SAccountsChangeAvatarListener) contentViewHolder.mAvatarListener).updateIndex(position - 3);
                        // Only the name watcher, checkbox and avatar listeners are retargeted to
                        // the child index here. The nickname watcher keeps whatever index it held
                        // from its previous bind.
                        PKTSettingsAccountUtils.setChildAlignment(contentViewHolder, position - 3, mContext,mChildrenListUpload.get(position - 3));
                    } else {
                        // ParentView
                        mParentUpload.setImageHolder(holder.mListItemAvatar);
                        // The parent row routes name edits to -2 (mParentNameIndex) and nickname,
                        // checkbox and avatar actions to -1 (mParentNicknameIndex).
                        PKTSettingsAccountUtils.setAvatar(mContext, holder, mCurrentUser,mParentUpload);
                        contentViewHolder.mCheckbox.setChecked(mParentUpload.isDeleteUser());
                        ((STextWatcher) contentViewHolder.mNameListener).updateIndex(mParentNameIndex);
                        ((STextWatcher) contentViewHolder.mNicknameListener).updateIndex(mParentNicknameIndex);
                        ((SAccountsCheckboxListener) contentViewHolder.mCheckboxListener).updateIndex(mParentNicknameIndex);
                        ((SAccountsChangeAvatarListener) contentViewHolder.mAvatarListener).updateIndex(mParentNicknameIndex);
                        PKTSettingsAccountUtils.setParentAlignment(contentViewHolder, mContext, mParentUpload);
                    }

                    // Extra bottom padding is added only when this is the final row. For example,
                    // with two children that is row 4.
                    if (position == (getItemCount() - 1)) {
                        // Last row need this
                        contentViewHolder.mContainer.setPadding(0, 0, 0, (int) mContext.getResources().getDimension(R.dimen.settingsAccountLastRow_paddingBottom));
                    }
                } else {
                    // Read-only rows bind the same avatar lookup and alignment, with no listeners
                    // or delete marks.
                    AccountContentViewHolder contentViewHolder = (AccountContentViewHolder) holder;
                    if (position != 1) {
                        for (int i = 0; i < mCurrentChildrenUser.size(); i++) {
                            if (mCurrentChildrenUser.get(i).id().equals(mChildrenListUpload.get(position - 3).getUserId())) {
                                PKTSettingsAccountUtils.setAvatar(mContext, holder, mCurrentChildrenUser.get(i),mChildrenListUpload.get(position - 3));
                                break;
                            }
                        }
                        PKTSettingsAccountUtils.setChildAlignment(contentViewHolder, mChildrenListUpload.get(position - 3), mContext);
                    } else {
                        PKTSettingsAccountUtils.setParentAlignment(contentViewHolder, mParentUpload, mContext);
                        PKTSettingsAccountUtils.setAvatar(mContext, holder, mCurrentUser,mParentUpload);
                    }
                }
            }
        }
    }

    /**
     * With two children, for example, the list has 2 + 3 = 5 rows.
     */
    @Override
    public int getItemCount() {

        // Two headers and the parent row, followed by the children rows.
        return mChildrenListUpload.size() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The types are the enum ordinals: HEADER is 0, CONTENT is 1 and CONTENT_EDIT is 2. Every
        // non-header row takes its type from the current mode.
        if (position == 0 || position == 2) {
            return VIEW_TYPE.HEADER.ordinal();
        }

        return mEditMode ? VIEW_TYPE.CONTENT_EDIT.ordinal() : VIEW_TYPE.CONTENT.ordinal();
    }

    /**
     * Returns true as soon as any child entry is marked for deletion. The parent's mark is not
     * checked here.
     */
    public boolean checkDeleteChildren(){
        boolean result = false;
        for (int i = 0; i < mChildrenListUpload.size(); i++) {
            if (mChildrenListUpload.get(i).isDeleteUser()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /***
     * Change avatar in the list item.
     * @param avatar
     * @param index user index in list.
     */
    public void responseForAvatarBitmap(Bitmap avatar,int index) {

        // Index -1 targets the parent entry. A mutable copy of the bitmap is kept for upload, and
        // a circle-cropped version is shown in the image holder saved during binding, so the row
        // must have been bound at least once.
        if (index == mParentNicknameIndex) {
            mParentUpload.setBitmap(avatar.copy(avatar.getConfig(),true));
            PKTCropCircleTransformation transformer = new PKTCropCircleTransformation();
            mParentUpload.getImageHolder().setImageBitmap(transformer.transform(avatar));
        } else {
            // A child index that is no longer in the upload list is ignored, and no avatar is
            // stored for it.
            try {
                mChildrenListUpload.get(index).setBitmap(avatar.copy(avatar.getConfig(),true));
                PKTCropCircleTransformation transformer = new PKTCropCircleTransformation();
                mChildrenListUpload.get(index).getImageHolder().setImageBitmap(transformer.transform(avatar));
            }
            catch (IndexOutOfBoundsException e){
                //
            }
        }
    }

    /**
     * Only afterTextChanged does anything. It routes the full text to the parent name when mIndex
     * is -2, to the parent nickname when it is -1, and otherwise to the nickname of child mIndex.
     */
    public class STextWatcher implements TextWatcher {

        private int mIndex;

        public STextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mIndex == mParentNameIndex) {
                mParentUpload.setName(s.toString());
            } else {
                if(mIndex == mParentNicknameIndex){
                    mParentUpload.setNickname(s.toString());
                }
                else {
                    mChildrenListUpload.get(mIndex).setNickname(s.toString());
                }
            }
        }

        public void updateIndex(int index) {
            mIndex = index;
        }
    }

    /**
     * Saves the checkbox state as the delete mark for the parent (index -1) or a child. It then
     * shows the activity's delete item if any mark is set and hides it if none is.
     */
    public class SAccountsCheckboxListener implements View.OnClickListener {
        int mIndex;

        public void updateIndex(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View v) {
            // The state is read after the click has toggled it, so this is the new value.
            boolean value = ((CheckBox)v).isChecked();
            if(mIndex == mParentNicknameIndex) {
                mParentUpload.setDeleteUser(value);
            }
            else {
                mChildrenListUpload.get(mIndex).setDeleteUser(value);
            }
            if(mParentUpload.isDeleteUser() || checkDeleteChildren()){
                ((PKTSettingsAccountActivity)mContext).showDeleteItem();
            }
            else{
                ((PKTSettingsAccountActivity)mContext).hideDeleteItem();
            }

        }
    }


    /**
     * Passes the row's index, -1 for the parent, to the activity. It is the same index scheme that
     * responseForAvatarBitmap accepts.
     */
    public class SAccountsChangeAvatarListener implements View.OnClickListener {
        int mIndex;

        public void updateIndex(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View v) {
            ((PKTSettingsAccountActivity)mContext).requestForAvatarBitmap(mIndex);
        }
    }

    /**
     * Only the ordinals are used, as RecyclerView view type ints.
     */
    private enum VIEW_TYPE {
        HEADER, CONTENT, CONTENT_EDIT
    }

    /**
     * Returns the parent entry if a new bitmap was picked, the trimmed nickname changed, or the
     * trimmed name changed; otherwise it returns null. For example, "Ana " against "Ana" counts as
     * unchanged.
     */
    public PKTUserUpload getParentUpload(){
        if(mParentUpload.getBitmap() != null ||
                mParentUpload.getNickname().trim().equals(mCurrentUser.getNickname().trim()) == false ||
                sameTrimmed(mParentUpload.getName(), mCurrentUser.getUserSettings().getUser_name()) == false) {
            return mParentUpload;
        }
        return null;
    }

    /**
     * A null value is treated as an empty string, so null and "  " compare equal.
     */
    private static boolean sameTrimmed(String a, String b) {
        return (a == null ? "" : a).trim().equals((b == null ? "" : b).trim());
    }

    /**
     * Linear search by id. It returns null for entries with no stored child, such as those added
     * through addNewUploadUser.
     */
    private PKTUser findCurrentChild(PKTUserUpload upload) {
        for (PKTUser child : mCurrentChildrenUser) {
            if (child.id().equals(upload.getUserId())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Pairs upload entries with current children by user id. Returns null, not an empty list,
     * when nothing changed.
     */
    public ArrayList<PKTUserUpload> getSubordinatesToUpload(){
        // Stays null until the first changed entry is found, so callers get null rather than an
        // empty list when nothing changed.
        ArrayList<PKTUserUpload> subordinates = null;
        for(int i =0; i <mChildrenListUpload.size();i++){
            PKTUser current = findCurrentChild(mChildrenListUpload.get(i));
            // An entry is included if it has a new bitmap, if it has no matching stored child (a
            // newly added child), or if its trimmed nickname differs.
            if(mChildrenListUpload.get(i).getBitmap() != null || current == null ||
                    mChildrenListUpload.get(i).getNickname().trim().equals(current.getNickname().trim()) == false) {
                if(subordinates == null) {
                    subordinates = new ArrayList<>();
                }
                subordinates.add(mChildrenListUpload.get(i));
            }
        }
        return subordinates;
    }

    /**
     * Collects the parent first if it is marked, then the marked children in list order. It
     * returns null when nothing is marked.
     */
    public ArrayList<PKTUserUpload> getUsersToDelete(){
        ArrayList<PKTUserUpload> delete = null;
        if(mParentUpload.isDeleteUser()){
            delete = new ArrayList<>();
            delete.add(mParentUpload);
        }
        for(int i =0; i <mChildrenListUpload.size();i++){
            if(mChildrenListUpload.get(i).isDeleteUser()) {
                if(delete == null) {
                    delete = new ArrayList<>();
                }
                delete.add(mChildrenListUpload.get(i));
            }
        }
        return delete;
    }

    /**
     * Applies the edited parent data to the current user in the chat manager.
     */
    public void uploadParentModel() {
        mCurrentUser.setNickname(mParentUpload.getNickname());
        mCurrentUser.getUserSettings().setUser_name(mParentUpload.getName());
        mCurrentUser.setRemoteAvatarImageURL(mParentUpload.getRemoteAvatarUrl());
        mCurrentUser.setLocalAvatarImageURL(mParentUpload.getLocalAvatarUrl());

        PKTChatManager.getInstance().setCurrentUser(mCurrentUser);

        notifyDataSetChanged();
    }

    /**
     * Copies values by user id, pairing entries as getSubordinatesToUpload does.
     */
    public void uploadChildrenModel() {
        // Entries with no matching stored child are skipped, so only existing children receive the
        // nickname and avatar URLs.
        for (int i = 0; i < mChildrenListUpload.size();i++) {
            PKTUser current = findCurrentChild(mChildrenListUpload.get(i));
            if (current == null) {
                continue;
            }
            current.setNickname(mChildrenListUpload.get(i).getNickname());
            current.setRemoteAvatarImageURL(mChildrenListUpload.get(i).getRemoteAvatarUrl());
            current.setLocalAvatarImageURL(mChildrenListUpload.get(i).getLocalAvatarUrl());
        }

        notifyDataSetChanged();
    }

    /**
     * For each id, removes the first matching entry from the upload list and from the stored
     * children. Ids that are not found are ignored. Because the children list is the constructor's
     * list, the caller's list shrinks as well.
     */
    public void uploadDeleteChildrenModel(List<String> uids){
        for(int i =0; i < uids.size();i++){
            for(int j =0; j < mChildrenListUpload.size();j++){
                if(mChildrenListUpload.get(j).getUserId().equals(uids.get(i))){
                    mChildrenListUpload.remove(mChildrenListUpload.get(j));
                    break;
                }
            }
            for(int j =0; j < mCurrentChildrenUser.size();j++){
                if(mCurrentChildrenUser.get(j).id().equals(uids.get(i))){
                    mCurrentChildrenUser.remove(mCurrentChildrenUser.get(j));
                    break;
                }
            }
        }
        ((PKTSettingsAccountActivity)mContext).hideDeleteItem();
        notifyDataSetChanged();
    }

    /**
     * Removes matching entries from the upload list only. The stored children keep those users,
     * which is why lookups elsewhere match by id.
     */
    public void updateDeleteChildrenModelLocally(List<String> uids){
        for(int i =0; i < uids.size();i++){
            for(int j =0; j < mChildrenListUpload.size();j++){
                if(mChildrenListUpload.get(j).getUserId().equals(uids.get(i))){
                    mChildrenListUpload.remove(mChildrenListUpload.get(j));
                    break;
                }
            }
        }
        ((PKTSettingsAccountActivity)mContext).hideDeleteItem();
        notifyDataSetChanged();
    }

    /**
     * Rebinding all rows makes getItemViewType return the type for the new mode, so content rows
     * are inflated again with the matching layout.
     */
    public void changeMode(boolean mode){
        mEditMode = mode;
        notifyDataSetChanged();
    }

}
