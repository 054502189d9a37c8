/*
 * Gson maps a package's origin, "history", "pending" or "online", to these constants.
 */
package com.drabeza.chat.kamikaze.enums;

import com.google.gson.annotations.SerializedName;

public enum KamikazePackageSource {
    @SerializedName("history") HISTORY,
    @SerializedName("pending") PENDING,
    @SerializedName("online") ONLINE
}
