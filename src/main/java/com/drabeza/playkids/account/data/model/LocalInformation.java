/*
 * Stores an authentication token and a numeric date, read from and written back to a JSON object
 * under the keys "authentication_token" and "date".
 */
package com.drabeza.playkids.account.data.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalInformation {
    public static String USER_INFORMATION_PREFERENCE = "USER_INFORMATION_PREFERENCE";
    public static String USER_INFORMATION = "USER_INFORMATION";

    private String authToken;
    private long date;

    public LocalInformation() {
    }

    /**
     * Throws JSONException when the text is not a JSON object. A missing date reads as 0 and a
     * missing token as an empty string.
     */
    public LocalInformation(String object) throws JSONException {
        JSONObject jsonObject = new JSONObject(object);
        authToken = jsonObject.optString("authentication_token");
        date = jsonObject.optLong("date");
    }

    public LocalInformation(JSONObject jsonObject) {
        authToken = jsonObject.optString("authentication_token");
        date = jsonObject.optLong("date");
    }

    public JSONObject parseToJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null or empty token is written as "", so a null value saved and read back through the
        // constructors comes back as an empty string rather than null.
        jsonObject.put("authentication_token", TextUtils.isEmpty(authToken) ? "" : authToken);
        jsonObject.put("date", date);
        return jsonObject;
    }

    /**
     * @return the date
     */
    public long getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(long date) {
        this.date = date;
    }

    /**
     * @return the authToken
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * @param authToken the authToken to set
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
