/*
 * Video payload whose two extra fields ride after the parent's fields in a Parcel. The Parcel
 * constructor reads thumbnail, then url, in the same order writeToParcel writes them, so any new
 * field must be added at the same position on both sides.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.drabeza.chat.kamikaze.enums.KamikazePayloadType;

/**
 * Video message payload: the uploaded file's URL and a base64 thumbnail; the type is VIDEO from
 * construction.
 */
public class KamikazePayloadVideo extends KamikazePayloadMessage {

    @SerializedName("thumbnail")
    private String mThumbnail;

    @SerializedName("url")
    private String mUrl;

    public KamikazePayloadVideo() {
        setType(KamikazePayloadType.VIDEO);
    }

    /**
     * Does not call setType: the VIDEO type, like the other parent fields, comes back from the
     * parcel through super(in).
     */
    public KamikazePayloadVideo(Parcel in) {
        super(in);
        mThumbnail = in.readString();
        mUrl = in.readString();
    }

    /**
     * Without its own CREATOR, unparcelling would build the parent class and drop thumbnail and
     * url.
     */
    public static final Creator<KamikazePayloadVideo> CREATOR = new Creator<KamikazePayloadVideo>() {
        @Override
        public KamikazePayloadVideo createFromParcel(Parcel source) {
            return new KamikazePayloadVideo(source);
        }

        @Override
        public KamikazePayloadVideo[] newArray(int size) {
            return new KamikazePayloadVideo[size];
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
