/*
 * Gson maps the action values "typing" and "cancel" to these constants.
 */
package com.drabeza.chat.kamikaze.enums;

import com.google.gson.annotations.SerializedName;

public enum KamikazeMessageAction {
    @SerializedName("typing") TYPING,
    @SerializedName("cancel") CANCEL
}
