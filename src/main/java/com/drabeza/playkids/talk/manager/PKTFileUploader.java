/*
 * Sends a local file as the body of an HTTP PUT and reports progress, failure or success to a
 * callback, from a new thread per upload. uploadFileFromLocalURL builds the target from the store
 * root, the bucket given to the constructor and the key, starts an UploadFileTask and returns it
 * at once. The task reads the file in 8192-byte chunks, reports the running byte count after each
 * write, and treats any status outside 200 to 299 as an error.
 */
package com.drabeza.playkids.talk.manager;

import android.util.Log;

import com.drabeza.playkids.talk.utils.PKTConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads local files into one bucket of the file store with an HTTP PUT to
 * PKTConstants.getPKTAWSAddress() + bucket + "/" + key, each on its own thread.
 */
public class PKTFileUploader {

    private static final String TAG = "PKTFileUploader";
    private static final int BUFFER_SIZE = 8192;

    private final String bucketName;

    public PKTFileUploader(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * Starts the upload of the file at localPath under keyName. With deleteAfterUpload the local
     * file is removed once the store has it.
     */
    public UploadFileTask uploadFileFromLocalURL(String localPath, boolean deleteAfterUpload,
                                                 PKTFileUploadCallback callback, String keyName) {
        UploadFileTask task = new UploadFileTask(localPath, deleteAfterUpload, callback,
                PKTConstants.getPKTAWSAddress() + bucketName + "/" + keyName);
        // Returns before any byte is sent; every callback comes from this new thread, named after
        // TAG.
        new Thread(task, TAG).start();
        return task;
    }

    /**
     * One upload: the file, where it goes and who hears of it.
     */
    public static class UploadFileTask implements Runnable {
        private final String localPath;
        private final boolean deleteAfterUpload;
        private final PKTFileUploadCallback callback;
        private final String remoteURL;

        UploadFileTask(String localPath, boolean deleteAfterUpload, PKTFileUploadCallback callback, String remoteURL) {
            this.localPath = localPath;
            this.deleteAfterUpload = deleteAfterUpload;
            this.callback = callback;
            this.remoteURL = remoteURL;
        }

        @Override
        public void run() {
            File file = new File(localPath);
            HttpURLConnection connection = null;
            try {
                long total = file.length();
                connection = (HttpURLConnection) new URL(remoteURL).openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                // The length is read before opening the connection; fixed-length mode sends it as
                // Content-Length and streams the body without buffering the whole file.
                connection.setFixedLengthStreamingMode(total);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                InputStream in = new FileInputStream(file);
                OutputStream out = connection.getOutputStream();
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long sent = 0;
                    int count;
                    // Progress after each write, e.g. a 20000-byte file read in full chunks
                    // reports 8192, 16384 and 20000 of 20000.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        sent += count;
                        if (callback != null) {
                            callback.onUploadProgressChanged(this, sent, total);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
                // Waits for the server's answer after the body has been closed.
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new Exception("The file store answered " + code + " for " + remoteURL);
                }
                // The local file is deleted only after a 2xx answer; a failed delete is just
                // logged and the upload still counts as a success.
                if (deleteAfterUpload && !file.delete()) {
                    Log.w(TAG, "Could not delete " + localPath);
                }
                if (callback != null) {
                    callback.onUploadSuccess(this);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onUploadError(this, e);
                }
            } finally {
                // Runs on every path so the connection is released after success or error.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
