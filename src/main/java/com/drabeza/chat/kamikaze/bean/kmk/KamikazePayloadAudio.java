/*
 * Audio payload that adds a URL to the message payload it extends and marks itself with the AUDIO
 * payload type. The URL is parceled after the parent's fields and takes part in equality and
 * hashing, so it must be set before either is used.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.drabeza.chat.kamikaze.enums.KamikazePayloadType;

public class KamikazePayloadAudio extends KamikazePayloadMessage {

    @SerializedName("url")
    private String mUrl;

    /**
     * Used for empty creation such as by Gson; the type is still fixed to AUDIO here.
     */
    public KamikazePayloadAudio() {
        setType(KamikazePayloadType.AUDIO);
    }

    public KamikazePayloadAudio(String to, String id, String url) {
        super(to, id);
        setType(KamikazePayloadType.AUDIO);
        mUrl = url;
    }

    /**
     * Reads the parent's fields first and then the URL, mirroring writeToParcel.
     */
    public KamikazePayloadAudio(Parcel in) {
        super(in);
        this.mUrl = in.readString();
    }

    public static final Creator<KamikazePayloadAudio> CREATOR = new Creator<KamikazePayloadAudio>() {
        @Override
        public KamikazePayloadAudio createFromParcel(Parcel source) {
            return new KamikazePayloadAudio(source);
        }

        @Override
        public KamikazePayloadAudio[] newArray(int size) {
            return new KamikazePayloadAudio[size];
        }
    };


    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test lets subclasses pass this check, and the parent's equals is
        // consulted before the URL is compared.
        if (!(o instanceof KamikazePayloadAudio)) return false;
        if (!super.equals(o)) return false;

        KamikazePayloadAudio that = (KamikazePayloadAudio) o;

        if (!mUrl.equals(that.mUrl)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mUrl.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUrl);
    }
}
