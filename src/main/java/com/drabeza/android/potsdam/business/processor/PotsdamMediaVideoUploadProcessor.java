/*
 * Uploads video by handing the stream to PotsdamMediaUploadUtils, which stores it under the video
 * folder with an mp4 extension.
 */
package com.drabeza.android.potsdam.business.processor;

import android.content.Context;

import java.io.InputStream;

public class PotsdamMediaVideoUploadProcessor implements PotsdamMediaUploadProcessor {
	
	@Override
	public void uploadMedia(final Context context, final InputStream is, 
			final OnCompletedUpload onCompletedUpload) {
		PotsdamMediaUploadUtils.upload(context, is, "video", "mp4", onCompletedUpload);
	}

}
