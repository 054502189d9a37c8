/*
 * Holds a button's colour strings and image reference, read from the "btn_colors" object nested in
 * the JSON passed in. The empty constructor lets code fill the fields through setters instead.
 */
package com.drabeza.playkids.account.data.model;

import org.json.JSONObject;

public class ButtonColor {
    private String defaultColor;
    private String selectedColor;
    private String disabledColor;
    private String textColor;
    private String image;

    public ButtonColor() {
    }

    public ButtonColor(JSONObject json) {
        // If "btn_colors" is missing or is not an object, optJSONObject returns null and all five
        // fields stay null. If it exists but a key is missing, optString stores an empty string,
        // so callers can see null or "" depending on the case.
        JSONObject analyzer = json.optJSONObject("btn_colors");
        if(analyzer != null) {
            defaultColor = analyzer.optString("default_color");
            selectedColor = analyzer.optString("selected_color");
            disabledColor = analyzer.optString("disabled_color");
            textColor = analyzer.optString("text_color");
            // Read from the "btn_img" key, the one value here not named as a colour.
            image = analyzer.optString("btn_img");
        }
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(String defaultColor) {
        this.defaultColor = defaultColor;
    }

    public String getDisabledColor() {
        return disabledColor;
    }

    public void setDisabledColor(String disabledColor) {
        this.disabledColor = disabledColor;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(String selectedColor) {
        this.selectedColor = selectedColor;
    }

}
