package com.drabeza.playkids.talk.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

/**
 * Short sound effects (message sent and received, sticker sounds) from raw resources.
 */
public class PKTSoundUtils {

    /**
     * Plays the raw resource once and releases its player when it ends. A sound that cannot be
     * played is only logged.
     */
    public static void playSound(Context context, int rawResId) {
        try {
            MediaPlayer player = MediaPlayer.create(context, rawResId);
            if (player == null) {
                Log.w("PKTSoundUtils", "Could not play sound " + rawResId);
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            Log.w("PKTSoundUtils", "Could not play sound " + rawResId, e);
        }
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk");
    }
}
