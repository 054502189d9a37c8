/*
 * Builds one card from a JSON object. The id and background strings are copied directly, and the
 * title and sub_title objects are converted by AppUtil.toMap into maps keyed by language. The
 * getTitle and getSubtitle overloads that take a language look up that key and fall back to the
 * "EN" entry when the lookup returns null or an empty string.
 */
package com.drabeza.playkids.account.data.model;

import android.text.TextUtils;
import android.util.Log;

import com.drabeza.playkids.account.util.AppUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One card's id, background, and per-language title and subtitle, read from a JSONObject object.
 */
public class Card {

    private String id;
    private String backgroundImage;
    private String backgroundColor;
    private Map<String, String> title;
    private Map<String, String> subtitle;

    /**
     * Private, so code outside this class can build a Card only from a JSONObject.
     */
    @SuppressWarnings("unused")
    private Card() {

    }

    public Card(JSONObject json) {
        // optString gives an empty string for a missing key, so these three fields are not null
        // after this constructor.
        id = json.optString("id");
        backgroundImage = json.optString("bg_img");
        backgroundColor = json.optString("bg_color");
        // A missing title, or a JSONException from toMap, leaves title null; the error is only
        // logged and construction continues with the subtitle.
        JSONObject analyzer = json.optJSONObject("title");
        if (analyzer != null) {
            try {
                title = AppUtil.toMap(analyzer);
            } catch (JSONException e) {
                Log.e(Card.class.getSimpleName(), e.getMessage() != null ? e.getMessage() : "JSONObject exception");
            }
        }

        // Reuses the same local for the "sub_title" key, whose spelling differs from the field and
        // getter names.
        analyzer = json.optJSONObject("sub_title");
        if (analyzer != null) {
            try {
                subtitle = AppUtil.toMap(analyzer);
            } catch (JSONException e) {
                Log.e(Card.class.getSimpleName(), e.getMessage() != null ? e.getMessage() : "JSONObject exception");
            }
        }
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Example: with subtitle {EN: "Hi", PT: ""}, a request for PT finds an empty string and
     * returns "Hi", and a request for an absent language returns "Hi" too. If subtitle is null, or
     * EN is also missing, the result is null.
     */
    public String getSubtitle(String language) {
        String cardText = null;
        if (subtitle != null) {
            cardText = subtitle.get(language);
        }
        return TextUtils.isEmpty(cardText) && subtitle != null ? subtitle.get("EN") : cardText;

    }

    public Map<String, String> getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(Map<String, String> subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Applies the same EN fallback as getSubtitle, here to the title map.
     */
    public String getTitle(String language) {
        String cardText = null;
        if (title != null) {
            cardText = title.get(language);
        }
        return TextUtils.isEmpty(cardText) && title != null ? title.get("EN") : cardText;
    }

    public Map<String, String> getTitle() {
        return title;
    }

    public void setTitle(Map<String, String> title) {
        this.title = title;
    }

}
