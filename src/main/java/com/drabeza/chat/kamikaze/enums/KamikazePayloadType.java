/*
 * Kinds of payload content, each bound to a lowercase wire name. EnumParserAdapter and the message
 * dispatch depend on every constant name being its upper-cased wire name.
 */
package com.drabeza.chat.kamikaze.enums;

import com.google.gson.annotations.SerializedName;

public enum KamikazePayloadType {
    @SerializedName("delivered") DELIVERED,
    @SerializedName("audio") AUDIO,
    @SerializedName("image") IMAGE,
    @SerializedName("video") VIDEO,
    @SerializedName("text") TEXT,
    @SerializedName("user_settings") USER_SETTINGS,
    @SerializedName("conversations") CONVERSATIONS,
    @SerializedName("user") USER,
    @SerializedName("group") GROUP
}
