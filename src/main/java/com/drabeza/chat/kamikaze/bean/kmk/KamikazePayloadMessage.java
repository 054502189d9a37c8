/*
 * Base chat-message payload that Gson maps by the annotated names and Android parcels.
 * writeToParcel writes id, to, the type's name and the conversation type, and the Parcel
 * constructor reads them back in that order. Subclasses call super on both sides and then append
 * their own fields. equals and hashCode use only id and type, so recipient, conversation type and
 * content never affect equality.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.drabeza.chat.kamikaze.enums.KamikazePayloadType;

/**
 * Payload of a chat message: its id, kind (message_type) and conversation type. Subclasses add the
 * content and parcel it after these fields.
 */
public class KamikazePayloadMessage extends KamikazePayloadBase {

    @SerializedName("id")
    private String mId;

    @SerializedName("to")
    private String mTo;

    @SerializedName("message_type")
    private KamikazePayloadType mType;

    @SerializedName("conversation_type")
    private String mConversationType;

    public KamikazePayloadMessage() {
    }

    /**
     * The type stays null here until setType is called; only the subclasses' no-arg constructors
     * set it.
     */
    public KamikazePayloadMessage(String to, String id) {
        mTo = to;
        mId = id;
    }

    public KamikazePayloadMessage(Parcel in) {
        super(in);
        mId = in.readString();
        mTo = in.readString();
        // The type is sent as its name, or as a null string when unset, so a null type survives
        // the round trip.
        String type = in.readString();
        // valueOf throws IllegalArgumentException if the parcelled name is not a constant of
        // KamikazePayloadType.
        mType = type != null ? KamikazePayloadType.valueOf(type) : null;
        mConversationType = in.readString();
    }

    public static final Creator<KamikazePayloadMessage> CREATOR = new Creator<KamikazePayloadMessage>() {
        @Override
        public KamikazePayloadMessage createFromParcel(Parcel source) {
            return new KamikazePayloadMessage(source);
        }

        @Override
        public KamikazePayloadMessage[] newArray(int size) {
            return new KamikazePayloadMessage[size];
        }
    };

    public KamikazePayloadType getType() {
        return mType;
    }

    public void setType(KamikazePayloadType type) {
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getConversationType() {
        return mConversationType;
    }

    public void setConversationType(String conversationType) {
        mConversationType = conversationType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KamikazePayloadMessage)) return false;
        KamikazePayloadMessage that = (KamikazePayloadMessage) o;
        // Example: two payloads with id "m1" and type TEXT are equal even if their recipients
        // differ. A null id matches only another null id.
        return (mId != null ? mId.equals(that.mId) : that.mId == null) && mType == that.mType;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, with null counting as 0, so equal
        // payloads hash alike.
        return 31 * (mId != null ? mId.hashCode() : 0) + (mType != null ? mType.hashCode() : 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeString(mTo);
        // The name, not the ordinal, so the constructor can map it back with valueOf.
        dest.writeString(mType != null ? mType.name() : null);
        dest.writeString(mConversationType);
    }
}
