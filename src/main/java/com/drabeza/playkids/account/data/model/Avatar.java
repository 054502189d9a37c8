package com.drabeza.playkids.account.data.model;

import android.graphics.Color;

/**
 * An avatar a child can pick: the name of its drawable and its background colour.
 */
public class Avatar {

    private final String name;
    private final String hexColor;

    public Avatar(String name, String hexColor) {
        this.name = name;
        this.hexColor = hexColor;
    }

    public String getName() {
        return name;
    }

    public int getBackgroundColor() {
        return Color.parseColor(hexColor);
    }
}
