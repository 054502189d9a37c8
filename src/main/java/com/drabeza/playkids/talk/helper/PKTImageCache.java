/*
 * Keeps one eagerly built, process-wide store of avatar bitmaps keyed by user id, plus a single
 * slot for an avatar not yet tied to a user. The map has no size limit, so entries stay until they
 * are replaced or moved by updateUserId.
 */
package com.drabeza.playkids.talk.helper;

import android.graphics.Bitmap;

import java.util.HashMap;

public class PKTImageCache {
	
	private HashMap<String,Bitmap> mAvatarCache;
	private Bitmap mTempNoUserAvatar;
	
	private PKTImageCache(){
		mAvatarCache = new HashMap<String,Bitmap>();
	}
	
    private static final PKTImageCache holder = new PKTImageCache();

    public static PKTImageCache getInstance() {
        return holder;
    }
    
    /**
     * A repeated userId replaces the earlier bitmap, and a null bitmap is stored as is.
     */
    public void insertAvatarCache(String userId,Bitmap avatar){
    	mAvatarCache.put(userId, avatar);
    }
    
    /**
     * If oldUserId has no entry, newUserId maps to null. If the two ids are equal, the entry is
     * kept.
     */
    public void updateUserId(String oldUserId,String newUserId){
    	Bitmap bitmap = mAvatarCache.remove(oldUserId);
    	mAvatarCache.put(newUserId, bitmap);
    }
    
    public Bitmap getUserAvatar(String userId){
    	return mAvatarCache.get(userId);
    }
    
    public void holdTempBitmapWithNoUser(Bitmap tempBitmap){
    	// Only one such bitmap is held; a new call overwrites it until releaseTempNoUserAvatar
    	// clears it.
    	mTempNoUserAvatar = tempBitmap; 
    }
    
    public Bitmap getTempNoUserAvatar(){
    	return this.mTempNoUserAvatar;
    }
    
    public void releaseTempNoUserAvatar(){
    	if(mTempNoUserAvatar!=null){
    		mTempNoUserAvatar = null;
    	}
    }

}
