/*
 * Lists the package types the protocol uses. Gson binds each one to its lowercase wire name, and a
 * membership check looks values up by constant name.
 */
package com.drabeza.chat.kamikaze.enums;

import com.google.gson.annotations.SerializedName;

public enum KamikazePackageType {
    @SerializedName("message") MESSAGE,
    @SerializedName("delivered") DELIVERED,
    @SerializedName("group") GROUP,
    @SerializedName("create_group") GROUP_CREATE,
    @SerializedName("modify_group") GROU_MODIFY,
    @SerializedName("leave_group") LEAVE_GROUP,
    @SerializedName("user_settings") USER_SETTINGS,
    @SerializedName("message_action") MESSAGE_ACTION,
    @SerializedName("get_conversations") GET_CONVERSATIONS,
    @SerializedName("mute_conversation") MUTE_CONVERSATION,
    @SerializedName("unmute_conversation") UNMUTE_CONVERSATION,
    @SerializedName("conversations") CONVERSATIONS,
    @SerializedName("welcome") WELCOME,
    @SerializedName("presence") PRESENCE,
    @SerializedName("get_presence") GET_PRESENCE,
    @SerializedName("get_history") GET_HISTORY,
    @SerializedName("get_pending") GET_PENDING;

    /**
     * Matches against the Java constant name, not the wire name, and is case-sensitive:
     * "GROUP_CREATE" returns true, while "create_group" and null return false.
     */
    public static boolean contains(String type) {
        boolean contains = false;

        for (KamikazePackageType t : KamikazePackageType.values()) {
            if (t.name().equals(type)) {
                contains = true;
                break;
            }
        }

        return contains;
    }
}
