/*
 * Payload holding conversation type strings and a from_target string under those JSON keys. Its
 * parcel form holds only the type array: writeToParcel writes it alone and the Parcel constructor
 * reads it back with createStringArray, so fromTarget is null after a round trip.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class KamikazePayloadGetConversations extends KamikazePayloadBase {
    @SerializedName("conversation_types")
    private String[] conversationTypes;

    @SerializedName("from_target")
    private String fromTarget;

    public KamikazePayloadGetConversations() {
    }

    public KamikazePayloadGetConversations(Parcel in) {
        super(in);
        conversationTypes = in.createStringArray();
    }

    public static final Creator<KamikazePayloadGetConversations> CREATOR = new Creator<KamikazePayloadGetConversations>() {
        @Override
        public KamikazePayloadGetConversations createFromParcel(Parcel source) {
            return new KamikazePayloadGetConversations(source);
        }

        @Override
        public KamikazePayloadGetConversations[] newArray(int size) {
            return new KamikazePayloadGetConversations[size];
        }
    };

    /**
     * The parent's writeToParcel is not called, which leaves the layout unchanged because the
     * parent writes nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(conversationTypes);
    }

    public String[] conversationTypes() {
        return conversationTypes;
    }

    public void setConversationTypes(String[] conversationTypes) {
        this.conversationTypes = conversationTypes;
    }

    public String fromTarget() {
        return fromTarget;
    }

    public void setFromTarget(String fromTarget) {
        this.fromTarget = fromTarget;
    }
}
