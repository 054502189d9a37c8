/*
 * Holds a user's settings as strings, and the constructor gives each one a default, so reads
 * return non-null values until a setter stores null.
 */
package com.drabeza.playkids.talk.model;

public class PKTUserSettings {


    String user_name;
    String audio_composer_type;
    String add_children_flow_executed;

    /**
     * An empty user_name makes PKTUser.nameForUser fall back to the nickname; the other two
     * defaults are "0" and "false".
     */
    public PKTUserSettings() {
        user_name = "";
        audio_composer_type = String.valueOf(0);
        add_children_flow_executed = String.valueOf(false);
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String isAdd_children_flow_executed() {
        return add_children_flow_executed;
    }

    public void setAdd_children_flow_executed(String add_children_flow_executed) {
        this.add_children_flow_executed = add_children_flow_executed;
    }

    public String getAudio_composer_type() {
        return audio_composer_type;
    }

    public void setAudio_composer_type(String audio_composer_type) {
        this.audio_composer_type = audio_composer_type;
    }
}
