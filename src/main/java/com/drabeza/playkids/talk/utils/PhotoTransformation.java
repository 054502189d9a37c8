/*
 * Picasso transformation that scales a bitmap to the size given by
 * PKTLayoutUtils.getFitAspectRatio. It then center-crops the result to the target width for
 * wider-than-tall images, or to the target height otherwise.
 */
package com.drabeza.playkids.talk.utils;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.squareup.picasso.Transformation;

public class PhotoTransformation implements Transformation {

    private int mToWidth;
    private int mToHeight;

    public PhotoTransformation(int toWidth, int toHeight) {
        mToHeight = toHeight;
        mToWidth = toWidth;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {

        //Scale to the bounds of the size
        Point aspectRatio = PKTLayoutUtils.getFitAspectRatio(bitmap, mToWidth, mToHeight);
        // crop the scaled image around its center
        Bitmap sizedBitmap;
        // Example: scaled to 300x200 with a target of 200x200, the crop starts at x = (300 - 200)
        // / 2 = 50, keeping the middle 200 pixels of width and the full scaled height.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            sizedBitmap = Bitmap.createScaledBitmap(bitmap, aspectRatio.x,
                    aspectRatio.y, true);
            sizedBitmap = Bitmap.createBitmap(sizedBitmap,
                    (sizedBitmap.getWidth() - mToWidth) / 2, 0,
                    mToWidth, aspectRatio.y);
        } else {
            sizedBitmap = Bitmap.createScaledBitmap(bitmap, aspectRatio.x,
                    aspectRatio.y, true);
            sizedBitmap = Bitmap.createBitmap(sizedBitmap, 0,
                    (sizedBitmap.getHeight() - mToHeight) / 2,
                    aspectRatio.x, mToHeight);
        }

        return sizedBitmap;
    }

    @Override
    public String key() {
        return "";
    }

}
