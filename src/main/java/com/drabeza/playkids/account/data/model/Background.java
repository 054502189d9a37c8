package com.drabeza.playkids.account.data.model;

import org.json.JSONObject;

/**
 * Names of the drawables shown behind a screen, one per orientation. A null object, as for a
 * theme without "bg", leaves both null.
 */
public class Background {

    private String portrait;
    private String landscape;

    public Background(JSONObject obj) {
        if (obj != null) {
            portrait = obj.optString("portrait");
            landscape = obj.optString("landscape");
        }
    }

    public String getPortrait() {
        return portrait;
    }

    public String getLandscape() {
        return landscape;
    }
}
