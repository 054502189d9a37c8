/*
 * Keeps a static list of messages whose media must reach the store before the message is sent, and
 * rewrites the saved copy after each change. upload encrypts a pending file, marks the item
 * uploading and hands the encrypted copy to PKTFileUploader, which deletes that copy after a
 * successful PUT. The uploader's thread calls back: an error clears the uploading mark so the next
 * uploadPending tries again, while success removes the item, saves, and passes the message to
 * PKTChatManager's unsent list and to the chat library to be sent. Every access to the list holds
 * the class lock.
 */
package com.drabeza.playkids.talk.manager;

import android.content.Context;
import android.util.Log;

import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.helper.PKTEncryptionHelper;
import com.drabeza.playkids.talk.manager.PKTFileUploader.UploadFileTask;
import com.drabeza.playkids.talk.model.PKTMessage;
import com.drabeza.playkids.talk.utils.PKTConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends photo and voice messages: each file is encrypted with its message's key, uploaded to the
 * media bucket under its own file name, and only then is the message sent, carrying
 * getRemoteMediaURL(name). Pending uploads are kept in data/pendinguploads.bin, so a failed or
 * interrupted one is tried again on the next addUpload or start.
 */
public class PKTUploadManager {

    private static final String TAG = "PKTUploadManager";
    private static final String PENDING_FILENAME = "pendinguploads.bin";

    /** A message waiting for its file, with the file's path at the time it was added. */
    private static class Pending {
        final PKTMessage message;
        final String localPath;
        /**
         * True from the hand-off to the uploader until it reports an error or cancel; keeps
         * uploadPending from starting a second upload of the same item.
         */
        boolean uploading;

        Pending(PKTMessage message, String localPath) {
            this.message = message;
            this.localPath = localPath;
        }
    }

    /**
     * Guarded by the class lock: public methods are static synchronized and the upload callbacks
     * synchronize on PKTUploadManager.class.
     */
    private static final List<Pending> pending = new ArrayList<Pending>();

    /**
     * Loads the uploads left from the last run and starts them.
     */
    public static synchronized void init() {
        // The file holds an int count, then for each item the serialized message and its path; a
        // missing file is only logged, and one that breaks off midway keeps the items read before
        // the break.
        pending.clear();
        try {
            FileInputStream file = new FileInputStream(pendingFile());
            try {
                ObjectInputStream in = new ObjectInputStream(file);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    PKTMessage message = (PKTMessage) in.readObject();
                    pending.add(new Pending(message, in.readUTF()));
                }
            } finally {
                file.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "No pending uploads: " + e.getMessage());
        }
        uploadPending();
    }

    public static synchronized void stop() {
        save();
    }

    public static synchronized void clearUploadList() {
        pending.clear();
        save();
    }

    public static synchronized void addUpload(PKTMessage message) {
        // The path is taken now, and saved before the upload starts, so an interrupted upload is
        // found again on the next init.
        pending.add(new Pending(message, message.getLocalFilePath()));
        save();
        uploadPending();
    }

    public static String getRemoteMediaURL(String fileName) {
        return PKTConstants.getPKTAWSAddress() + PKTConstants.getPKTAWSMediaStorageName() + "/" + fileName;
    }

    private static void uploadPending() {
        // Iterates a copy because upload removes an item whose file is missing.
        for (Pending each : new ArrayList<Pending>(pending)) {
            if (!each.uploading) {
                upload(each);
            }
        }
    }

    private static void upload(final Pending item) {
        // A missing source file is dropped for good, and the drop is saved, instead of being
        // retried.
        if (!new File(item.localPath).exists()) {
            Log.e(TAG, "Dropping the upload of a missing file: " + item.localPath);
            pending.remove(item);
            save();
            return;
        }
        String encryptedPath;
        try {
            encryptedPath = PKTEncryptionHelper.encryptFileUsingPassword(item.localPath, item.message.getEncryptionKey());
        } catch (Exception e) {
            Log.e(TAG, "Could not encrypt " + item.localPath, e);
            return;
        }
        item.uploading = true;
        // The store key is the original file's last path segment, not the encrypted copy's, e.g.
        // ".../media/photo1.jpg" gives "photo1.jpg".
        String name = item.localPath.substring(item.localPath.lastIndexOf("/") + 1);
        new PKTFileUploader(PKTConstants.getPKTAWSMediaStorageName()).uploadFileFromLocalURL(encryptedPath, true,
                new PKTFileUploadCallback() {
                    @Override
                    public void onUploadProgressChanged(UploadFileTask task, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onUploadError(UploadFileTask task, Exception error) {
                        Log.e(TAG, "Upload failed, kept for a retry: " + error.getMessage());
                        synchronized (PKTUploadManager.class) {
                            item.uploading = false;
                        }
                    }

                    @Override
                    public void onUploadSuccess(UploadFileTask task) {
                        synchronized (PKTUploadManager.class) {
                            // false means the item left the list during the upload, e.g.
                            // clearUploadList or init ran meanwhile, and then the message is not
                            // sent.
                            if (!pending.remove(item)) {
                                return;
                            }
                            save();
                        }
                        // The message is handed on outside the lock, so the chat calls do not hold
                        // the class lock.
                        PKTChatManager.getInstance().addMessageToUnsentList(item.message);
                        PotsdamChatManager.getInstance().potsdamMessageBO().persistAndSendMessage(item.message);
                    }

                    @Override
                    public void onUploadCanceled(UploadFileTask task) {
                        synchronized (PKTUploadManager.class) {
                            item.uploading = false;
                        }
                    }
                }, name);
    }

    /**
     * Rewrites the whole file from the current list; every caller already holds the class lock. A
     * failure is only logged and the in-memory list goes on unchanged.
     */
    private static void save() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(pendingFile()));
            try {
                out.writeInt(pending.size());
                for (Pending each : pending) {
                    out.writeObject(each.message);
                    out.writeUTF(each.localPath);
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not save the pending uploads", e);
        }
    }

    private static File pendingFile() {
        return new File(PKTApplication.getAppContext().getDir("data", Context.MODE_PRIVATE), PENDING_FILENAME);
    }
}
