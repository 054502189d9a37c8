package com.drabeza.playkids.talk.utils;

import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.R;

/**
 * Where avatars and chat media are stored: the media file store that the chat library also uploads
 * to (potsdam_media_url) and the names of its two buckets. A file's address is root + bucket + "/" + name.
 */
public class PKTConstants {

    private static final String AVATAR_STORAGE_NAME = "pkt-avatars";
    private static final String MEDIA_STORAGE_NAME = "pkt-media";

    /**
     * The root address, ending in "/".
     */
    public static String getPKTAWSAddress() {
        String address = PKTApplication.getAppContext().getString(R.string.potsdam_media_url);
        return address.endsWith("/") ? address : address + "/";
    }

    public static String getPKTAWSAvatarStorageName() {
        return AVATAR_STORAGE_NAME;
    }

    public static String getPKTAWSMediaStorageName() {
        return MEDIA_STORAGE_NAME;
    }
}
