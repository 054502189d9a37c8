/*
 * Built from the theme's legal JSON object. The two URLs are read directly with optString, while
 * each text block is turned into a language-keyed map by AppUtil.toMap. The getters then pick a
 * language, falling back to EN.
 */
package com.drabeza.playkids.account.data.model;

import android.text.TextUtils;
import android.util.Log;

import com.drabeza.playkids.account.util.AppUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The theme's privacy policy and terms of use: texts per language, and where to read them in full.
 */
public class Legal {

    private Map<String, String> privacyPolicy;
    private Map<String, String> terms;
    private String privacyPolicyUrl;
    private String termsUrl;

    public Legal(JSONObject obj) {
        // optString yields an empty string, not null, when the key is missing.
        privacyPolicyUrl = obj.optString("privacy_policy_url");
        termsUrl = obj.optString("terms_url");
        try {
            // A missing key leaves that map null. If a key holds something other than an object,
            // getJSONObject throws and the catch only logs, so that map and any map after it stay
            // null.
            privacyPolicy = obj.has("privacy_policy") ? AppUtil.toMap(obj.getJSONObject("privacy_policy")) : null;
            terms = obj.has("terms") ? AppUtil.toMap(obj.getJSONObject("terms")) : null;
        } catch (JSONException exception) {
            Log.e(Legal.class.getSimpleName(), exception.getMessage() != null ? exception.getMessage() : "JSONObject exception");
        }
    }

    /**
     * Same "EN" fallback as Button.getText.
     */
    public String getPrivacyPolicy(String language) {
        return getText(privacyPolicy, language);
    }

    public String getTerms(String language) {
        return getText(terms, language);
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    private static String getText(Map<String, String> texts, String language) {
        String text = texts != null ? texts.get(language) : null;
        // Example: texts {EN: "Terms", PT: ""} with PT gives "Terms", as does an unknown language.
        // If EN is also missing the result is null, and with a null map it is always null.
        return TextUtils.isEmpty(text) && texts != null ? texts.get("EN") : text;
    }
}
