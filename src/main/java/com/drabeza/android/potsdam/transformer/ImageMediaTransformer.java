package com.drabeza.android.potsdam.transformer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Turns a picture file into the JPEG bytes that are uploaded (at most 1280 pixels a side) and into
 * the small thumbnail that travels inside the message (at most 96 pixels a side).
 */
public class ImageMediaTransformer {

    private static final int MAX_SIDE = 1280;
    private static final int THUMB_SIDE = 96;
    private static final int QUALITY = 80;

    public byte[] transform(String path) {
        return compress(decode(path, MAX_SIDE));
    }

    public byte[] processThumb(String path) {
        return compress(decode(path, THUMB_SIDE));
    }

    private Bitmap decode(String path, int maxSide) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    private byte[] compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        return out.toByteArray();
    }
}
