/*
 * Image payload whose two extra fields ride after the parent's fields in a Parcel. The Parcel
 * constructor reads thumbnail, then url, in the same order writeToParcel writes them, so any new
 * field must be added at the same position on both sides.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.drabeza.chat.kamikaze.enums.KamikazePayloadType;

/**
 * Image message payload: the uploaded file's URL and a base64 thumbnail; the type is IMAGE from
 * construction.
 */
public class KamikazePayloadImage extends KamikazePayloadMessage {

    @SerializedName("thumbnail")
    private String mThumbnail;

    @SerializedName("url")
    private String mUrl;

    public KamikazePayloadImage() {
        setType(KamikazePayloadType.IMAGE);
    }

    /**
     * Does not call setType: the IMAGE type, like the other parent fields, comes back from the
     * parcel through super(in).
     */
    public KamikazePayloadImage(Parcel in) {
        super(in);
        mThumbnail = in.readString();
        mUrl = in.readString();
    }

    /**
     * Without its own CREATOR, unparcelling would build the parent class and drop thumbnail and
     * url.
     */
    public static final Creator<KamikazePayloadImage> CREATOR = new Creator<KamikazePayloadImage>() {
        @Override
        public KamikazePayloadImage createFromParcel(Parcel source) {
            return new KamikazePayloadImage(source);
        }

        @Override
        public KamikazePayloadImage[] newArray(int size) {
            return new KamikazePayloadImage[size];
        }
    };

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent first, which matches the super(in) call that starts the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(mThumbnail);
        dest.writeString(mUrl);
    }
}
