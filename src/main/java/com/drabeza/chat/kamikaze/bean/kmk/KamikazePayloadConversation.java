/*
 * Payload describing one conversation: a user id, a conversation type and group details, mapped to
 * the user_id, conversation_type and group_info JSON keys. As a Parcelable it writes the user id,
 * the type's enum name and the group details in that order, and the Parcel constructor reads them
 * back in the same order after the empty parent part.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.drabeza.chat.kamikaze.enums.KamikazeConversationType;

public class KamikazePayloadConversation extends KamikazePayloadBase {
    @SerializedName("user_id")
    private String userId;

    @SerializedName("conversation_type")
    private KamikazeConversationType conversationType;

    @SerializedName("group_info")
    private KamikazePayloadGroupCreate kamikazePayloadGroupCreate;

    public KamikazePayloadConversation() {
    }

    public KamikazePayloadConversation(Parcel in) {
        super(in);
        userId = in.readString();
        // valueOf rebuilds the type from its stored name; an unknown name throws
        // IllegalArgumentException.
        conversationType = KamikazeConversationType.valueOf(in.readString());
        kamikazePayloadGroupCreate = in.readParcelable(KamikazePayloadGroupCreate.class.getClassLoader());
    }

    public static final Creator<KamikazePayloadConversation> CREATOR = new Creator<KamikazePayloadConversation>() {
        @Override
        public KamikazePayloadConversation createFromParcel(Parcel source) {
            return new KamikazePayloadConversation(source);
        }

        @Override
        public KamikazePayloadConversation[] newArray(int size) {
            return new KamikazePayloadConversation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(userId);
        // conversationType must be set before parceling, since name() is called on it.
        dest.writeString(conversationType.name());
        // A null group is written as a null marker and read back as null by readParcelable.
        dest.writeParcelable(kamikazePayloadGroupCreate, flags);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public KamikazeConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(KamikazeConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public KamikazePayloadGroupCreate getKamikazePayloadGroupCreate() {
        return kamikazePayloadGroupCreate;
    }

    public void setKamikazePayloadGroupCreate(KamikazePayloadGroupCreate kamikazePayloadGroupCreate) {
        this.kamikazePayloadGroupCreate = kamikazePayloadGroupCreate;
    }
}
