/*
 * Payload wrapping a list of conversation payloads, which Gson maps under the items key by field
 * name. The list crosses a Parcel through writeList, and each element is written with its class
 * name and read back with that class's loader.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class KamikazePayloadConversationItems extends KamikazePayloadBase {

    private List<KamikazePayloadConversation> items;

    public KamikazePayloadConversationItems() {
    }

    public KamikazePayloadConversationItems(Parcel in) {
        super(in);
        // readList appends into this new list; a list written as null carries a negative count and
        // comes back empty, not null.
        items = new ArrayList<KamikazePayloadConversation>();
        in.readList(items, KamikazePayloadConversation.class.getClassLoader());
    }

    public static final Creator<KamikazePayloadConversationItems> CREATOR = new Creator<KamikazePayloadConversationItems>() {
        @Override
        public KamikazePayloadConversationItems createFromParcel(Parcel source) {
            return new KamikazePayloadConversationItems(source);
        }

        @Override
        public KamikazePayloadConversationItems[] newArray(int size) {
            return new KamikazePayloadConversationItems[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(items);
    }

    public List<KamikazePayloadConversation> getItems() {
        return items;
    }

    public void setItems(List<KamikazePayloadConversation> items) {
        this.items = items;
    }
}
