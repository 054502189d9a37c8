package com.drabeza.playkids.account.data.model;

/**
 * The application whose entry of the account context holds the children's favorite preferences.
 */
public enum PreferenceApplicationID {
    PLAYKIDS_TALK("playkids.talk");

    private final String value;

    PreferenceApplicationID(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
