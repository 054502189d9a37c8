/*
 * Gson maps the wire values "chat" and "group" to these conversation kinds.
 */
package com.drabeza.chat.kamikaze.enums;

import com.google.gson.annotations.SerializedName;

public enum KamikazeConversationType {
    @SerializedName("chat") CHAT,
    @SerializedName("group") GROUP
}
