/*
 * Chat user record that moves between three forms. It is read from a database row by the cursor
 * constructor, and written as ContentValues by toContentValues under the same column names. It
 * also maps to Gson JSON, using serialized names on some fields. Identity rests on the id alone:
 * equals compares ids and hashCode hashes the id. So two users with the same id count as one in
 * sets and maps, whatever their other fields hold.
 */
package com.drabeza.android.potsdam.bean.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class PotsdamUser implements PotsdamEntityDatabase {

    /**
     * Stored by ordinal, so reordering or inserting constants changes which type an existing row
     * maps to; CONTACT is 0, SELF 1 and FOREIGN 2.
     */
    public enum UserType {
        CONTACT,
        SELF,
        FOREIGN;
    }

    /**
     * Defaults to CONTACT for users made with the empty constructor.
     */
    private UserType mType = UserType.CONTACT;

    @SerializedName("user_id")
    private String mId;

    @SerializedName("name")
    private String mFirstName;

    /**
     * Has no SerializedName, so Gson uses the field name itself as the JSON key, as it also does
     * for gender, last seen and type.
     */
    private String mLastName;

    private int mGender;

    @SerializedName("picture")
    private String mPhotoURL;

    private long mLastSeen;

    @SerializedName("phone")
    private String mPhone;

    public PotsdamUser() {
    }

    public PotsdamUser(Cursor cursor) {
        mId = cursor.getString(cursor.getColumnIndex("_id"));
        mFirstName = cursor.getString(cursor.getColumnIndex("first_name"));
        mLastName = cursor.getString(cursor.getColumnIndex("last_name"));
        mGender = cursor.getInt(cursor.getColumnIndex("gender"));
        mPhotoURL = cursor.getString(cursor.getColumnIndex("photo_url"));
        mLastSeen = cursor.getLong(cursor.getColumnIndex("last_seen"));
        // Turns the stored ordinal back into an enum. A stored 1, for example, yields SELF, and a
        // value outside 0 to 2 throws an index exception.
        mType = UserType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
        mPhone = cursor.getString(cursor.getColumnIndex("phone"));
    }

    @Override
    public String id() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String firstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String lastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public int gender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public String photoURL() {
        return mPhotoURL;
    }

    public void setPhotoURL(String photoURL) {
        mPhotoURL = photoURL;
    }

    public long lastSeen() {
        return mLastSeen;
    }

    public void setLastSeen(long lastSeen) {
        mLastSeen = lastSeen;
    }

    public UserType type() {
        return mType;
    }

    public void setType(UserType type) {
        mType = type;
    }

    public String phone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("_id", mId);
        values.put("first_name", mFirstName);
        values.put("last_name", mLastName);
        values.put("gender", mGender);
        values.put("photo_url", mPhotoURL);
        values.put("last_seen", mLastSeen);
        // Saved as its ordinal, which the cursor constructor maps back through UserType.values().
        values.put("type", mType.ordinal());
        values.put("phone", mPhone);

        return values;
    }

    @Override
    public boolean equals(Object user) {
        if (!(user instanceof PotsdamUser)) {
            return false;
        }
        PotsdamUser potsdamUser = (PotsdamUser) user;
        // Compares ids only, which matches hashCode, since that also depends on the id alone.
        return potsdamUser.id().equals(id());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, so users without an id can still be placed in hash-based
        // collections.
        return mId == null ? 0 : mId.hashCode();
    }
}
