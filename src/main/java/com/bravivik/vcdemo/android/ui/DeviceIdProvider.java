package com.bravivik.vcdemo.android.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives this install's device id: a random UUID made on first use and kept in the app's
 * preferences, so it stays the same across sessions.
 */
public class DeviceIdProvider {
    private final SharedPreferences preferences;

    public DeviceIdProvider(Context context) {
        preferences = context.getSharedPreferences("vericam_device", Context.MODE_PRIVATE);
    }

    public UUID getDeviceId() {
        String id = preferences.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", id).apply();
        }
        return UUID.fromString(id);
    }
}
