/*
 * Keeps the current family in one eagerly created, process-wide instance: a parent user and a
 * mutable list of children. Index accessors catch out-of-range indexes, logging and then doing
 * nothing or returning null. clearData blanks the parent's fields before dropping it, so any other
 * holder of that same PKTUser sees an empty email, nickname and id.
 */
package com.drabeza.playkids.talk.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PKTFamilyDataHolder {
    private static final PKTFamilyDataHolder holder = new PKTFamilyDataHolder();
    
    private PKTUser mParent;
    private List<PKTUser> mChildrenList;
    
    private PKTFamilyDataHolder(){
        mChildrenList = new ArrayList<PKTUser>();
    }
    
    public static PKTFamilyDataHolder getInstance(){
        return holder;
    }

    public PKTUser getParent() {
        return mParent;
    }

    public void setParent(PKTUser mParent) {
        this.mParent = mParent;
    }

    /**
     * Returns the live list, so changes made by the caller affect the holder directly.
     */
    public List<PKTUser> getChildrenList() {
        return mChildrenList;
    }

    /**
     * Replacing the list with null makes addChild, the index accessors and clearData throw
     * NullPointerException.
     */
    public void setChildrenList(List<PKTUser> mChildrenList) {
        this.mChildrenList = mChildrenList;
    }
    
    public void addChild(PKTUser user){
        mChildrenList.add(user);
    }
    
    public void deleteChildByIndex(int index){
        try{
            mChildrenList.remove(index);
        }catch(IndexOutOfBoundsException e){
            Log.e(getClass().getSimpleName(), "Could not remove child.");
        }
    }
    
    public PKTUser getChildByIndex(int index){
        try{
            return mChildrenList.get(index);
        }catch(IndexOutOfBoundsException e){
            Log.e(getClass().getSimpleName(), "Could not remove child.");
            return null;
        }
    }
    
    /**
     * Requires a parent to be set; with a null parent the children are cleared first and then a
     * NullPointerException is thrown.
     */
    public void clearData(){
        mChildrenList.clear();
        mParent.setEmail("");
        mParent.setLocalAvatarImageURL(null);
        mParent.setRemoteAvatarImageURL(null);
        mParent.setNickname("");
        mParent.setId("");
        
        mParent = null;
    }
    
}
