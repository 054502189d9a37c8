package com.drabeza.chat.kamikaze.bean.kmk;

import com.google.gson.annotations.SerializedName;

/**
 * A user's presence: status (online or offline) and when it was last seen (ms).
 */
public class KamikazePayloadPresence extends KamikazePayloadBase {

    @SerializedName("status")
    private String status;

    @SerializedName("last_sync_timestamp")
    private long last_sync_timestamp;

    public String getStatus() {
        return status;
    }

    public long getLast_sync_timestamp() {
        return last_sync_timestamp;
    }
}
