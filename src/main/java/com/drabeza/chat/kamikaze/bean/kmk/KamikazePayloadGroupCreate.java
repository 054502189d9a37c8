/*
 * Represents a group-create payload that travels as JSON through Gson and as a Parcel between
 * Android components. The Parcel constructor and writeToParcel must handle the parent's fields
 * first and then these six in the same order, and CREATOR uses that constructor to rebuild
 * instances.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

/**
 * A group's data: sent by its creator (subject, owners, participants, image) and sent back by the
 * server with the group id and creation time (ms).
 */
public class KamikazePayloadGroupCreate extends KamikazePayloadBase {

    /**
     * Has no setter, so it is set only from the server's JSON or from a Parcel.
     */
    @SerializedName("group_id")
    private String groupId;

    /**
     * A primitive, so it reads 0 when the JSON has no created_at.
     */
    @SerializedName("created_at")
    private long createdAt;

    @SerializedName("subject")
    private String subject;

    @SerializedName("owners")
    private String[] owners;

    @SerializedName("participants")
    private String[] participants;

    @SerializedName("image_url")
    private String image_url;

    /**
     * Used for outgoing payloads, whose creator fills the fields through setters, and by Gson when
     * it builds an instance.
     */
    public KamikazePayloadGroupCreate() {
    }

    public KamikazePayloadGroupCreate(Parcel in) {
        // The parent reads its fields first, matching writeToParcel, which calls super first.
        // Reading in any other order would shift every later value.
        super(in);
        groupId = in.readString();
        createdAt = in.readLong();
        subject = in.readString();
        // createStringArray pairs with writeStringArray and gives back null where a null array was
        // written.
        owners = in.createStringArray();
        participants = in.createStringArray();
        image_url = in.readString();
    }

    /**
     * Android rebuilds Parcelable objects through this field; newArray only sizes the array.
     */
    public static final Creator<KamikazePayloadGroupCreate> CREATOR = new Creator<KamikazePayloadGroupCreate>() {
        @Override
        public KamikazePayloadGroupCreate createFromParcel(Parcel source) {
            return new KamikazePayloadGroupCreate(source);
        }

        @Override
        public KamikazePayloadGroupCreate[] newArray(int size) {
            return new KamikazePayloadGroupCreate[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(groupId);
        dest.writeLong(createdAt);
        dest.writeString(subject);
        dest.writeStringArray(owners);
        dest.writeStringArray(participants);
        dest.writeString(image_url);
    }

    public String getGroupId() {
        return groupId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String[] getOwners() {
        return owners;
    }

    public void setOwners(String[] owners) {
        this.owners = owners;
    }

    public String[] getParticipants() {
        return participants;
    }

    public void setParticipants(String[] participants) {
        this.participants = participants;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
