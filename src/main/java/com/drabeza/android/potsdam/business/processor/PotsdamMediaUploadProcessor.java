/*
 * Contract for uploading a media stream, with the outcome delivered to an OnCompletedUpload
 * callback.
 */
package com.drabeza.android.potsdam.business.processor;

import android.content.Context;

import java.io.InputStream;

public interface PotsdamMediaUploadProcessor {

	public void uploadMedia(final Context context,final InputStream is, 
			final OnCompletedUpload onCompletedUpload);
	
}
