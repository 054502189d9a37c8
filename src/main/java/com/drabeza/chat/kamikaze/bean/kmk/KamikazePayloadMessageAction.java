/*
 * Typing-state payload that Gson maps to "action" and "conversation_type", and it has no Parcel
 * support, unlike the message payloads. The conversation type can only be given at construction
 * and has no setter, while the action is set afterwards. The no-arg constructor leaves both fields
 * null.
 */
package com.drabeza.chat.kamikaze.bean.kmk;

import com.google.gson.annotations.SerializedName;
import com.drabeza.chat.kamikaze.enums.KamikazeMessageAction;

/**
 * What a user is doing in a conversation (typing, or cancelling that).
 */
public class KamikazePayloadMessageAction extends KamikazePayloadBase {

    @SerializedName("action")
    private KamikazeMessageAction action;

    @SerializedName("conversation_type")
    private String conversationType;

    public KamikazePayloadMessageAction() {
    }

    public KamikazePayloadMessageAction(String conversationType) {
        this.conversationType = conversationType;
    }

    public KamikazeMessageAction getAction() {
        return action;
    }

    public void setAction(KamikazeMessageAction action) {
        this.action = action;
    }

    public String getConversationType() {
        return conversationType;
    }
}
