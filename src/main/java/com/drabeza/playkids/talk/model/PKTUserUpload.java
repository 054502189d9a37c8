/*
 * Plain mutable holder with no logic, gathering one user's identity, avatar locations, parent and
 * delete flags, and the image data and view used while that user is being uploaded. Fields start
 * as null, false or 0 until their setters run, and nothing checks that any field was set. Unlike
 * PKTUser, the parent role here is a stored flag set by the caller, not derived from a parent
 * link.
 */
package com.drabeza.playkids.talk.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class PKTUserUpload {

    private String mUserId;
    private String mName; //It can be null

    private String mLocalAvatarUrl;
    private String mRemoteAvatarUrl;
    /**
     * Set by the caller through setIsParent; no parent reference is kept here.
     */
    private boolean mIsParent;
    private boolean mDeleteUser;
    /**
     * An int chosen by the caller and stored with the upload, for example to tell several pending
     * uploads apart.
     */
    private int mTag;
    private String mNickname;
    private String mEmail;
    /**
     * Keeps a reference to the bitmap given, not a copy.
     */
    private Bitmap mBitmap;
    /**
     * Holds a reference to an Android view, so the object should not be kept beyond that view's
     * lifetime.
     */
    private ImageView mImageHolder;

    public PKTUserUpload() {
    }

    public void setDeleteUser(boolean deleteUser) {
        mDeleteUser = deleteUser;
    }

    public void setImageHolder(ImageView imageHolder) {
        mImageHolder = imageHolder;
    }

    public boolean isDeleteUser() {
        return mDeleteUser;
    }

    public ImageView getImageHolder() {
        return mImageHolder;
    }

    public void setTag(int tag) {
        mTag = tag;
    }

    public int getTag() {
        return mTag;
    }

    public boolean isParent() {
        return mIsParent;
    }

    public void setIsParent(boolean isParent) {
        mIsParent = isParent;
    }

    public void setLocalAvatarUrl(String localAvatarUrl) {
        mLocalAvatarUrl = localAvatarUrl;
    }

    public void setRemoteAvatarUrl(String remoteAvatarUrl) {
        mRemoteAvatarUrl = remoteAvatarUrl;
    }

    public String getLocalAvatarUrl() {
        return mLocalAvatarUrl;
    }

    public String getRemoteAvatarUrl() {
        return mRemoteAvatarUrl;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getEmail() {
        return mEmail;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setUserId(String id) {
        mUserId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

}
