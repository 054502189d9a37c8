/*
 * Shrinks, recompresses, decodes, rotates and blurs bitmaps through static methods that share no
 * state. The avatar and thumbnail helpers pass fixed size and JPEG-quality presets into
 * compressImage. The decode methods use BitmapFactory sampling to avoid loading full-size pixels.
 */
package com.drabeza.playkids.talk.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import com.drabeza.playkids.talk.utils.PhotoTransformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class PKTImageCompressorHelper {
	
	private static final int mAvatarWidth = 640;
	private static final int mAvatarHeight = 640;
	private static final int mAvatarQuality = 80;
	private static final int mThumbnailWidth = 200;
	private static final int mThumbnailHeight = 200;
	private static final int mThumbnailQuality = 20;

	/**
	 * With crop set, the target keeps the source aspect ratio inside the width-by-height box: a
	 * 400x300 source in a 200x200 box gives 200 by ceil(0.75*200)=150. Without crop, width and
	 * height go to PhotoTransformation unchanged.
	 */
	private static Bitmap compressImage(Bitmap sourceBitmap,int width, int height, int quality, boolean crop){
		int calculatedWidth = width;
		int calculatedHeight = height;
		if(crop){
			if(sourceBitmap.getWidth()>sourceBitmap.getHeight()){
				calculatedHeight = (int) Math.ceil(((float)sourceBitmap.getHeight()/(float)(sourceBitmap.getWidth()))*calculatedWidth);
			}else{
				calculatedWidth = (int) Math.ceil(((float)sourceBitmap.getWidth()/(float)sourceBitmap.getHeight())*calculatedHeight);
			}
		}
        Bitmap bitmapResized = new PhotoTransformation(calculatedWidth,calculatedHeight).transform(sourceBitmap);  
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The JPEG round trip builds the compression loss into the returned bitmap, which is a
        // fresh decode rather than bitmapResized itself.
        bitmapResized.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        Bitmap result = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
        return result;
	}
	
	/**
	 * Doubles the factor while both halved dimensions still exceed the request, so the decoded
	 * size never drops below it. For example, a 4000x3000 image asked for at 640x640 steps 1, 2, 4
	 * and then stops because 1500/4=375 is not above 640. It decodes at 1000x750.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			while ((height / 2) / inSampleSize > reqHeight&& (width / 2) / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	 
	public static Bitmap avatarFromImage(Bitmap bitmap){
		Bitmap compressedBitmap = compressImage(bitmap,mAvatarWidth,mAvatarHeight,mAvatarQuality,false);
		return compressedBitmap;
	}
	
	public static Bitmap thumbnailFromImage(Bitmap bitmap){
		Bitmap compressedBitmap = compressImage(bitmap,mThumbnailWidth,mThumbnailHeight,mThumbnailQuality,true);
		return compressedBitmap;
	}
	
	public static Bitmap decodeSampledBitmapFromArray(byte[] bitmap,int reqWidth,int reqHeight){
		final BitmapFactory.Options options = new BitmapFactory.Options();
	    // This first pass only fills outWidth and outHeight without allocating pixels. The second
	    // pass decodes for real with the computed factor.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length, options);
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length, options);
	}
	
	public static Bitmap decodeSampledBitmapFromResourceAndSplit(Resources res, int resId,int sampleSize) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The caller's factor is used as given, with no bounds pass, so 2 halves each dimension.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeResource(res, resId, options);
	}
	
	/**
	 * A null source or a zero angle returns the input itself, not a copy, and skips the mirror
	 * step.
	 */
	public static Bitmap rotateImage(Bitmap source, int angle, boolean mirrorVertical){
		if(source==null){
			return source;
		}
		if(angle==0){
			return source;
		}		
        Matrix matrix = new Matrix();
        matrix.preRotate(angle);
        if(mirrorVertical){
        	// preScale negates x before the rotation is applied to each point.
        	matrix.preScale(-1.0f,1.0f); 
        }
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if(result!=null){
        	// Marks the result at the default 160 dpi density.
        	result.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        }
        return result;
	}
	
	/**
	 * On API 17 and later, blurs with a radius 1 RenderScript intrinsic into a new w-by-h
	 * ARGB_8888 bitmap. The U8_4 element matches that four-byte pixel layout. The RenderScript
	 * context is destroyed once the result is copied out. On older versions the input is returned
	 * unblurred.
	 */
	public static Bitmap blur(Context context,Bitmap bitmap, int w, int h) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			RenderScript rs = null;
			Bitmap blurredBitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
			rs = RenderScript.create(context);
			Allocation blurInput = Allocation.createFromBitmap(rs, bitmap);
			Allocation blurOutput = Allocation.createFromBitmap(rs, blurredBitmap);
			final ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			blurScript.setInput(blurInput);
			blurScript.setRadius(1);
			blurScript.forEach(blurOutput);
			blurOutput.copyTo(blurredBitmap);
			rs.destroy();
			return blurredBitmap;
		} else {
			return bitmap;
		}
	}	
	
}
