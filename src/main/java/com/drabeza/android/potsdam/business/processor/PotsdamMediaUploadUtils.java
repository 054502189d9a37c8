package com.drabeza.android.potsdam.business.processor;

import android.content.Context;

import com.drabeza.android.potsdam.business.background.BackgroundOrchestrator;
import com.drabeza.android.potsdam.business.background.BackgroundTask;
import com.drabeza.android.potsdam.utils.http.PotsdamHttp;
import com.drabeza.android.potsdam.utils.http.PotsdamHttpClient;
import com.drabeza.android.potsdam.utils.http.PotsdamHttpRequest;
import com.drabeza.android.potsdam.utils.http.PotsdamResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Uploads media to the media file store (string potsdam_media_url) in the background: a PUT of
 * the bytes under FOLDER/RANDOM_ID.EXTENSION, whose URL the callback gets on success.
 */
public class PotsdamMediaUploadUtils {

	public static void upload(final Context context, final InputStream is, final String folder,
			final String extension, final OnCompletedUpload onCompletedUpload) {
		new BackgroundOrchestrator().run(new BackgroundTask() {
			@Override
			public void async() {
				// The library's R holds no id for this setting, so it is found by name in the app's.
				String url = context.getString(context.getResources().getIdentifier(
						"potsdam_media_url", "string", context.getPackageName())) + "/" + folder + "/"
						+ UUID.randomUUID() + "." + extension;
				boolean uploaded = false;
				try {
					PotsdamResponse response = new PotsdamHttpClient().call(new PotsdamHttpRequest.Builder(url)
							.setMethod(PotsdamHttp.PUT).setBody(readAll(is)).build());
					uploaded = response.isSuccess();
				} catch (IOException e) {
					// the stream could not be read: reported as a failed upload
				}
				onCompletedUpload.onCompletedS3Upload(uploaded, uploaded ? url : null);
			}
		});
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			for (int read; (read = is.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
		} finally {
			is.close();
		}
		return out.toByteArray();
	}
}
