package com.drabeza.playkids.account.data.model;

import android.text.TextUtils;
import android.util.Log;

import com.drabeza.playkids.account.util.AppUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds button text per language and the button's colours, read from one JSONObject object.
 */
public class Button {
    private Map<String, String> text;
    private ButtonColor color;

    public Button(JSONObject json) {

        JSONObject analyzer = json.optJSONObject("text");

        // If "text" is absent, or AppUtil.toMap throws JSONException, text stays null and getText returns
        // null. Construction still succeeds.
        if(analyzer != null) {
            try {
                text = AppUtil.toMap(analyzer);
            } catch (JSONException e) {
                Log.e(Button.class.getSimpleName(), e.getMessage() != null ? e.getMessage() : "JSONObject exception");
            }
        }

        // Colours are read whether or not text parsing failed.
        color = new ButtonColor(json);
    }

    public String getText(String language) {
        String cardText = null;
        if (text != null) {
            cardText = text.get(language);
        }
        // Falls back to "EN" when this language's entry is missing or empty. For example,
        // {"EN":"Play","PT":""} gives "Play" for "PT" and for "ES". Returns null if text is null
        // or neither entry exists.
        return TextUtils.isEmpty(cardText) && text != null ? text.get("EN") : cardText;

    }

    public Map<String, String> getText() {
        return text;
    }

    public void setText(Map<String, String> text) {
        this.text = text;
    }

    public ButtonColor getColor() {
        return color;
    }

    public void setColor(ButtonColor color) {
        this.color = color;
    }
}
