/*
 * Chat package that adds a timestamp, sender, payload and extras text to the recipient and type
 * held by KamikazePackage. It crosses process boundaries as a Parcelable, with the parent's fields
 * first and then its own in a fixed order, and toString renders it as pretty-printed JSON.
 * Equality and hash cover the parent fields, timestamp, sender and payload, but not extras.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.drabeza.chat.kamikaze.enums.KamikazePackageType;

public class KamikazeMessagePackage extends KamikazePackage {


    @SerializedName("timestamp")
    private Long mTimestamp;
    @SerializedName("from")
    private String mFrom;
    @SerializedName("payload")
    private KamikazePayloadBase mPayload;

    @SerializedName("extras")
    private String mExtras;

    /**
     * Empty constructor for Gson and other reflective creation; every field starts null.
     */
    public KamikazeMessagePackage() {

    }

    public KamikazeMessagePackage(Long timestamp, String from, String to, KamikazePayloadBase payload, KamikazePackageType type) {
        super(to, type);
        this.mTimestamp = timestamp;
        this.mFrom = from;
        this.mPayload = payload;
    }

    /**
     * Reads in exactly the order writeToParcel writes (parent fields, timestamp, sender, payload,
     * extras); changing one side without the other misaligns every later field.
     */
    public KamikazeMessagePackage(Parcel in) {
        super(in);
        this.mTimestamp = in.readLong();
        this.mFrom = in.readString();
        this.mPayload = in.readParcelable(KamikazePayloadMessage.class.getClassLoader());
        this.mExtras = in.readString();
    }

    public static final Creator<KamikazeMessagePackage> CREATOR = new Creator<KamikazeMessagePackage>() {
        @Override
        public KamikazeMessagePackage createFromParcel(Parcel source) {
            return new KamikazeMessagePackage(source);
        }

        @Override
        public KamikazeMessagePackage[] newArray(int size) {
            return new KamikazeMessagePackage[size];
        }
    };

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    public KamikazePayloadBase getPayload() {
        return mPayload;
    }

    public void setPayload(KamikazePayloadBase payload) {
        this.mPayload = payload;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getExtras() {
        return mExtras;
    }

    public void setExtras(String extras) {
        this.mExtras = extras;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        KamikazeMessagePackage that = (KamikazeMessagePackage) o;

        if (mFrom != null ? !mFrom.equals(that.mFrom) : that.mFrom != null) return false;
        if (mPayload != null ? !mPayload.equals(that.mPayload) : that.mPayload != null)
            return false;
        // The timestamp is compared without a null check, so both packages need one set, as
        // hashCode also does.
        if (!mTimestamp.equals(that.mTimestamp)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mTimestamp.hashCode();
        result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
        result = 31 * result + (mPayload != null ? mPayload.hashCode() : 0);
        return result;
    }

    /**
     * Builds a new pretty-printing Gson on each call and serializes the whole object, parent
     * fields and payload included.
     */
    @Override
    public String toString() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeLong unboxes the timestamp, so it must be non-null before parceling.
        dest.writeLong(mTimestamp);
        dest.writeString(mFrom);
        // writeParcelable records the payload's class name before its fields, which lets the
        // reader rebuild the subclass; a null payload is written as null.
        dest.writeParcelable(mPayload, flags);
        dest.writeString(mExtras);
    }
}
