/*
 * Presence message carrying a user's status and a last-seen timestamp. Both fields have Gson
 * names, so a JSON payload with last_seen_timestamp and status maps onto them.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.google.gson.annotations.SerializedName;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;
import com.drabeza.android.potsdam.enums.PotsdamStatus;

import java.util.Date;

public class PotsdamMessagePresence extends PotsdamMessage {

    /**
     * Read and written through getLastSyncTimestamp and setLastSyncTimestamp; the JSON key, not
     * the accessor name, decides its serialized form.
     */
    @SerializedName("last_seen_timestamp")
    private long mLastSeenTimestamp;

    @SerializedName("status")
    private PotsdamStatus mStatus;

    public PotsdamMessagePresence() {
        setType(PotsdamMessageType.PRESENCE);
    }

    /**
     * The date goes to the parent, while the timestamp is kept as a separate long; nothing here
     * derives one from the other.
     */
    public PotsdamMessagePresence(String from, String to, Date date, long timestamp, PotsdamStatus status) {
        super(from, to, date, PotsdamMessageType.PRESENCE);

        mLastSeenTimestamp = timestamp;
        mStatus = status;
    }

    public long getLastSyncTimestamp() {
        return mLastSeenTimestamp;
    }

    public void setLastSyncTimestamp(long timestamp) {
        mLastSeenTimestamp = timestamp;
    }

    public PotsdamStatus getStatus() {
        return mStatus;
    }

    public void setStatus(PotsdamStatus status) {
        mStatus = status;
    }
}
