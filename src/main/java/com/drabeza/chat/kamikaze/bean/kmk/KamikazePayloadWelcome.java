package com.drabeza.chat.kamikaze.bean.kmk;

import com.google.gson.annotations.SerializedName;

/**
 * Greeting of the server with the time (ms) of the client's last sync.
 */
public class KamikazePayloadWelcome extends KamikazePayloadBase {

    @SerializedName("last_sync_timestamp")
    private long last_sync_timestamp;

    public long getLast_sync_timestamp() {
        return last_sync_timestamp;
    }
}
