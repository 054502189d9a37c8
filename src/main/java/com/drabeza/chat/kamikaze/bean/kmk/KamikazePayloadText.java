/*
 * Text payload whose text is the last value in its parcel, after all of KamikazePayloadMessage's
 * fields, on both the write and the read side.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.drabeza.chat.kamikaze.enums.KamikazePayloadType;

/**
 * Text message payload; the type is TEXT from construction.
 */
public class KamikazePayloadText extends KamikazePayloadMessage {

    @SerializedName("text")
    private String mText;

    public KamikazePayloadText() {
        setType(KamikazePayloadType.TEXT);
    }

    /**
     * The TEXT type is not set here; it is read back from the parcel by super(in) along with id,
     * to and conversation type.
     */
    public KamikazePayloadText(Parcel in) {
        super(in);
        mText = in.readString();
    }

    /**
     * Lets Android rebuild this subclass rather than the parent, so the text is kept when
     * unparcelling.
     */
    public static final Creator<KamikazePayloadText> CREATOR = new Creator<KamikazePayloadText>() {
        @Override
        public KamikazePayloadText createFromParcel(Parcel source) {
            return new KamikazePayloadText(source);
        }

        @Override
        public KamikazePayloadText[] newArray(int size) {
            return new KamikazePayloadText[size];
        }
    };

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mText);
    }
}
