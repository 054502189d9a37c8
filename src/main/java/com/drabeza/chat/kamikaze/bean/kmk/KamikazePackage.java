/*
 * Base chat package carrying a recipient and a package type, parceled as the recipient string
 * followed by the type's enum name. KamikazeMessagePackage calls the Parcel constructor and
 * writeToParcel first and appends its own fields after them.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import android.os.Parcel;
import android.os.Parcelable;

import com.drabeza.chat.kamikaze.enums.KamikazePackageType;

public class KamikazePackage implements Parcelable {

    private String to;
    private KamikazePackageType type;

    public KamikazePackage() {

    }

    public KamikazePackage(Parcel in) {
        to = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a KamikazePackageType
        // constant, and NullPointerException if the string read is null.
        type = KamikazePackageType.valueOf(in.readString());
    }

    public KamikazePackage(String to, KamikazePackageType type) {
        this.to = to;
        this.type = type;
    }

    public static final Creator<KamikazePackage> CREATOR = new Creator<KamikazePackage>() {
        @Override
        public KamikazePackage createFromParcel(Parcel source) {
            return new KamikazePackage(source);
        }

        @Override
        public KamikazePackage[] newArray(int size) {
            return new KamikazePackage[size];
        }
    };

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public KamikazePackageType getType() {
        return type;
    }

    public void setType(KamikazePackageType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KamikazePackage)) return false;

        KamikazePackage that = (KamikazePackage) o;

        // equals needs a non-null recipient, and hashCode needs both recipient and type set.
        if (!to.equals(that.to)) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = to.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(to);
        // Requires a type to be set; the name rather than the ordinal is stored, so reordering the
        // enum constants does not change what is read back.
        dest.writeString(type.name());
    }
}
