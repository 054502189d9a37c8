/*
 * Delivery receipt payload identified only by an id, which is the sole field parceled, compared,
 * hashed and shown by toString. Its Parcel constructor reads the id without calling the parent's
 * Parcel constructor, which reads the same bytes because the parent's part is empty.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;
import android.os.Parcelable;

public class KamikazePayloadDelivered extends KamikazePayloadBase implements Parcelable {


    public KamikazePayloadDelivered() {
    }

    /**
     * Protected, so outside its package only subclasses can create a receipt with an id in one
     * step; other callers use the empty constructor and setId.
     */
    protected KamikazePayloadDelivered(String id) {
        this.id = id;
    }

    public KamikazePayloadDelivered(Parcel in) {
        id = in.readString();
    }

    public static final Parcelable.Creator<KamikazePayloadDelivered> CREATOR = new Parcelable.Creator<KamikazePayloadDelivered>() {
        public KamikazePayloadDelivered createFromParcel(Parcel in) {
            return new KamikazePayloadDelivered(in);
        }

        public KamikazePayloadDelivered[] newArray(int size) {
            return new KamikazePayloadDelivered[size];
        }
    };


    private static final int layer = 0x1;

    /**
     * Static, so this hides rather than overrides the parent's getLayer; which one runs depends on
     * the class named in the call.
     */
    public static int getLayer() {
        return layer;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KamikazePayloadDelivered)) {
            return false;
        }

        KamikazePayloadDelivered that = (KamikazePayloadDelivered) o;

        // Two receipts are equal whenever their ids match. An unset id only matches another
        // unset id.
        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // For id m1 this returns KamikazePayloadDelivered{id='m1'}; a null id prints as id='null'.
        return "KamikazePayloadDelivered{" +
                "id='" + id + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

}
