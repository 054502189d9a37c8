/*
 * Uploads audio by handing the stream to PotsdamMediaUploadUtils, which stores it under the audio
 * folder with an aac extension.
 */
package com.drabeza.android.potsdam.business.processor;

import android.content.Context;

import java.io.InputStream;

public class PotsdamMediaAudioUploadProcessor implements PotsdamMediaUploadProcessor {

	@Override
	public void uploadMedia(Context context, InputStream is, OnCompletedUpload onCompletedUpload) {
		PotsdamMediaUploadUtils.upload(context, is, "audio", "aac", onCompletedUpload);
	}

}
