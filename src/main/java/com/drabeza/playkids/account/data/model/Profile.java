/*
 * A child profile holding a uuid, gender, nickname, birth date, avatar name and a list of selected
 * Preference objects. It is read from a JSON string, written back either as JSON or as a plain
 * string map, and renders its avatar as a circular drawable. Equality and hashing use the raw
 * uuid, so it must be set before a profile goes into a set or is compared.
 */
package com.drabeza.playkids.account.data.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;

import com.drabeza.playkids.account.util.AppUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Serializable {

    private String uuid;
    private String gender;
    private String nickname;
    private String birthDate;
    private String avatarPath;
    private List<Preference> preferenceList = new ArrayList<>();

    public Profile() {

    }

    /**
     * Only the five scalar fields are parsed, and missing keys become empty strings. The
     * preference list stays empty, so it has to be filled through setPreferenceList or by adding
     * to getPreferenceList.
     */
    public Profile(String object) throws JSONException {
        JSONObject jsonObject = new JSONObject(object);
        gender = jsonObject.optString("gender");
        avatarPath = jsonObject.optString("avatar_path");
        nickname = jsonObject.optString("nickname");
        birthDate = jsonObject.optString("birth_date");
        uuid = jsonObject.optString("uuid");


    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * A resource id of zero or less gives null. Otherwise the bitmap is decoded and wrapped in an
     * anti-aliased circular drawable.
     */
    public Drawable getAvatar(Context context) {
        int idAvatar = AppUtil.getAvatarResourceId(avatarPath, context);
        RoundedBitmapDrawable dr = null;
        if (idAvatar > 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), idAvatar);
            dr = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            dr.setCircular(true);
            dr.setAntiAlias(true);
        }

        return dr;
    }

    public JSONObject parseToJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Null or empty gender and avatar are written as "". Nickname and birth date go in as they
        // are, so a null one drops that key from the object.
        jsonObject.put("gender", TextUtils.isEmpty(gender) ? "" : gender);
        jsonObject.put("avatar_path", TextUtils.isEmpty(avatarPath) ? "" : avatarPath);
        jsonObject.put("nickname", nickname);
        jsonObject.put("birth_date", birthDate);
        // The uuid is upper-cased here, unlike in parseToMap and getUuid, and must not be null.
        jsonObject.put("uuid", uuid.toUpperCase());
        return jsonObject;
    }

    public Map<String, String> parseToMap() {
        Map<String, String> map = new HashMap<>();
        map.put("gender", gender);
        map.put("avatar_path", avatarPath);
        map.put("nickname", nickname);
        map.put("birth_date", birthDate);
        map.put("uuid", uuid);

        return map;
    }

    /**
     * @return the avatarPath
     */
    public String getAvatarPath() {
        return avatarPath;
    }

    /**
     * @param avatarPath the avatarPath to set
     */
    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    /**
     * @return the birthDate
     */
    public String getBirthDate() {
        return birthDate;
    }

    /**
     * @param birthDate the birthDate to set
     */
    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * @return the gender
     */
    public String getGender() {
        return gender;
    }

    /**
     * @param gender the gender to set
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @return the nickName
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * @param nickName the nickName to set
     */
    public void setNickname(String nickName) {
        this.nickname = nickName;
    }

    /**
     * @return UUID
     */
    public String getUUID() {
        // Returns the upper-cased form, while getUuid returns the stored value and equals compares
        // the stored value. So "ab" and "AB" give equal getUUID results but unequal profiles.
        return uuid.toUpperCase();
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Copies only avatar, birth date, nickname and gender. The copy has a null uuid and an empty
     * preference list, so set a uuid before comparing or hashing it.
     */
    public Profile createCopy() {
        Profile profile = new Profile();

        profile.avatarPath = this.avatarPath;
        profile.birthDate = this.birthDate;
        profile.nickname = this.nickname;
        profile.gender = this.gender;

        return profile;
    }

    /**
     * @return the preferenceList
     */
    public List<Preference> getPreferenceList() {
        return preferenceList;
    }

    /**
     * @param preferenceList the preferenceList to set
     */
    public void setPreferenceList(List<Preference> preferenceList) {
        this.preferenceList = preferenceList;
    }

    /**
     * Builds a JSON object text from the preference ids in list order. For example, ids "a" and
     * "b" give {"favorites":["a","b"]}, and an empty list gives {"favorites":[]}.
     */
    public String getPreferenceIdListAsString() {
        List<String> ids = new ArrayList<>(preferenceList.size());
        for (int index = 0; index < preferenceList.size(); index++) {
            ids.add(preferenceList.get(index).getId());
        }

        return "{\"favorites\":" + new JSONArray(ids).toString() + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Profile profile = (Profile) o;

        return uuid.equals(profile.uuid);

    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
