package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * List of conversation entries. items stays null until it is set or read from a Parcel.
 */
public class KamikazePayloadConversationItems extends KamikazePayloadBase {

    private List<KamikazePayloadConversation> items;

    public KamikazePayloadConversationItems() {
    }

    public KamikazePayloadConversationItems(Parcel in) {
        super(in);
        items = new ArrayList<KamikazePayloadConversation>();
        // Fills a fresh list in written order, loading elements with the conversation class
        // loader.
        in.readList(items, KamikazePayloadConversation.class.getClassLoader());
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null list is written as a marker and read back as an empty list.
        dest.writeList(items);
    }

    public List<KamikazePayloadConversation> getItems() {
        return items;
    }

    public void setItems(List<KamikazePayloadConversation> items) {
        this.items = items;
    }
}
