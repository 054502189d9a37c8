/*
 * Crops a centered square from the source bitmap, whose side is the shorter edge divided by 1.2,
 * and paints it as an anti-aliased circle into a new ARGB_8888 bitmap, then recycles the source.
 */
package com.drabeza.playkids.talk.helper.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class PKTCropCircleTransformation implements Transformation {
	
	@Override
	public Bitmap transform(Bitmap source) {
		// Example: a 600x400 source gives size 333.33, left 133.33 and top 33.33, so the 333x333
		// result shows the middle of the image, trimmed on every side.
		final float size = Math.min(source.getWidth(), source.getHeight()) / 1.2f;
		final float left = (source.getWidth() - size) / 2f;
		final float top = (source.getHeight() - size) / 2f;

		Bitmap result = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint();
		BitmapShader shader =
				new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		if (left != 0 || top != 0) {

			Matrix matrix = new Matrix();
			// Shifting the shader moves the centered square of the source to the result's origin.
			matrix.setTranslate(-left, -top);
			shader.setLocalMatrix(matrix);
		}
		paint.setShader(shader);
		paint.setAntiAlias(true);

		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);

		// The source is recycled here, so callers must not use it afterwards.
		source.recycle();

		return result;
	}

	@Override
	public String key() {
		return "CropCircleTransformation()";
	}
}
