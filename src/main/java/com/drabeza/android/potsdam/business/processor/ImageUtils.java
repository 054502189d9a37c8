/*
 * Static helpers that turn image data into PNG form. saveBitmap decodes raw bytes and writes them
 * as a PNG file at the given path, and createVideoThumbnail renders a micro thumbnail of a video
 * and returns it as PNG bytes. Neither method holds state.
 */
package com.drabeza.android.potsdam.business.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

	private static final String LOG_TAG = ImageUtils.class.getSimpleName();

	public static void saveBitmap(final String filePath, byte[] iconData) {

		File imageFile = new File(filePath);
		// An existing file is deleted first so the new image replaces it.
		if (imageFile.exists()) {
			imageFile.delete();
			imageFile = new File(filePath);
		}

		OutputStream fOut = null;
		try {
			Bitmap bmp = BitmapFactory.decodeByteArray(iconData, 0,
					iconData.length);

			fOut = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality value of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} catch (IOException ex) {
			Log.d(LOG_TAG, ex.getMessage());
		} finally {
			try {
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException ex1) {
				Log.d(LOG_TAG, ex1.getMessage());
			}
		}

	}

	public static byte[] createVideoThumbnail(final String videoPath) {
		ByteArrayOutputStream bitmapData = new ByteArrayOutputStream();
		ThumbnailUtils
				.createVideoThumbnail(videoPath,
						Thumbnails.MICRO_KIND)
				.compress(Bitmap.CompressFormat.PNG, 100, bitmapData);
		
		return bitmapData.toByteArray();
	}

}
