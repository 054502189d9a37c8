/*
 * Message of type WELCOME that holds a last-sync timestamp as a long, alongside the parent's date.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

public class PotsdamMessageWelcome extends PotsdamMessage {

    private long lastSyncTimestamp;

    public PotsdamMessageWelcome() {
        setType(PotsdamMessageType.WELCOME);
    }

    /**
     * The timestamp is stored as given, with no unit or range checked.
     */
    public PotsdamMessageWelcome(String from, String to, Date date, long lastSyncTimestamp) {
        super(from, to, date, PotsdamMessageType.WELCOME);

        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(long timestamp) {
        this.lastSyncTimestamp = timestamp;
    }
}
