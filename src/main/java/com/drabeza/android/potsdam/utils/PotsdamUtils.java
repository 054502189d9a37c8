package com.drabeza.android.potsdam.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

public class PotsdamUtils {

    /**
     * The device's Android id, sent at registration so the server can tell installs apart.
     */
    public static String getHardwareId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Folder for recorded audio on external storage, created when missing.
     */
    public static String getDefaultDirLocation() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Potsdam");
        dir.mkdirs();
        return dir.getPath();
    }
}
