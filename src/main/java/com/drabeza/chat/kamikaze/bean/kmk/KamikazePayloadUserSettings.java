package com.drabeza.chat.kamikaze.bean.kmk;

import com.google.gson.annotations.SerializedName;

/**
 * The user's settings kept by the server: the ids of the conversations it muted.
 */
public class KamikazePayloadUserSettings extends KamikazePayloadBase {

    @SerializedName("muted_conversations")
    private String[] mutedConversations;

    public String[] getMutedConversations() {
        return mutedConversations;
    }
}
