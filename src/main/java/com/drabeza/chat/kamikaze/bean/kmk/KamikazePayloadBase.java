/*
 * Root payload type with no fields of its own. Its Parcelable form is empty, so subclasses that
 * call super read and write nothing extra before their own fields.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;
import android.os.Parcelable;

public class KamikazePayloadBase implements Parcelable {

    public KamikazePayloadBase() {
    }

    public KamikazePayloadBase(Parcel in) {
    }

    /**
     * getLayer returns this constant; KamikazePayloadDelivered declares its own copy with the same
     * value.
     */
    private static final int layer = 0x1;

    public static int getLayer() {
        return layer;
    }

    public static final Creator<KamikazePayloadBase> CREATOR = new Parcelable.Creator<KamikazePayloadBase>() {
        public KamikazePayloadBase createFromParcel(Parcel in) {
            return new KamikazePayloadBase(in);
        }

        public KamikazePayloadBase[] newArray(int size) {
            return new KamikazePayloadBase[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
