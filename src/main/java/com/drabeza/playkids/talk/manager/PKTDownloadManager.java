/*
 * Turns download requests into messages for TransferService and its replies into listener calls,
 * through one instance per process that holds the connection. enqueueDownloadWithURL either
 * answers at once from a file already at the local path, sends the request over the bound
 * Messenger, or parks it in waiting and starts a bind, after which onServiceConnected sends
 * everything parked. Each sent request carries replies as its replyTo, so the service's result
 * lands on the main looper, passes through finished for optional decryption in place, and then
 * reaches notifyListener. The listener is a single slot, so setting a new one replaces the old.
 */
package com.drabeza.playkids.talk.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.drabeza.playkids.talk.helper.PKTEncryptionHelper;
import com.drabeza.playkids.talk.services.transfermanager.TransferRequest;
import com.drabeza.playkids.talk.services.transfermanager.TransferService;
import com.drabeza.playkids.talk.services.transfermanager.TransferStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of TransferService: binds it, hands it download requests and, when one finishes,
 * decrypts the file in place if asked, then tells the listener. Requests made before the service
 * is bound wait in a queue. A file already on the device is not downloaded again.
 */
public class PKTDownloadManager {

    private static final String TAG = "PKTDownloadManager";

    /**
     * Made lazily by getInstance and kept for the life of the process.
     */
    private static PKTDownloadManager instance;

    public interface PKTDownloadFinishedCallback {
        void downloadFinished(TransferRequest request);
    }

    private final Context context;
    /**
     * Used so that a file already on the device is reported after enqueueDownloadWithURL returns,
     * on the main thread, like a real download's result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Requests made while service is null; emptied once the connection comes up, or by cancelAll.
     */
    private final List<TransferRequest> waiting = new ArrayList<TransferRequest>();
    private Messenger service;
    /**
     * Stays true from a successful bindService call until onServiceConnected, so enqueues made
     * meanwhile only queue and do not bind again.
     */
    private boolean binding;
    private PKTDownloadFinishedCallback listener;

    /**
     * Runs on the main looper, so finished, the decryption and the listener all run on the main
     * thread; other message codes get the default handling.
     */
    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TransferService.MSG_REQUEST_RESULT_TO_CLIENT) {
                finished((TransferRequest) msg.obj);
            } else {
                super.handleMessage(msg);
            }
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            binding = false;
            // Each queued request is sent in the order it was added, then the queue is emptied.
            for (TransferRequest request : new ArrayList<TransferRequest>(waiting)) {
                send(request);
            }
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later enqueues see no service and go to the waiting queue again.
            service = null;
        }
    };

    private PKTDownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two first calls cannot make two instances; the constructor keeps the
     * application context, not the caller's.
     */
    public static synchronized PKTDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new PKTDownloadManager(context);
        }
        return instance;
    }

    public void setDownloadListener(PKTDownloadFinishedCallback listener) {
        this.listener = listener;
    }

    public void enqueueDownloadWithURL(String url, String localPath, String tagId, boolean decryptAfterDownload, String password) {
        final TransferRequest request = new TransferRequest(url, localPath, tagId, TransferRequest.RequestType.DOWNLOAD,
                decryptAfterDownload, password);
        // An existing file is reported as FINISHED_SUCCESS with no download and no decryption;
        // this holds because finished leaves only decrypted content at the path and deletes it
        // when decryption fails.
        if (new File(localPath).exists()) {
            request.progress.setStatus(TransferStatus.FINISHED_SUCCESS);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListener(request);
                }
            });
            return;
        }
        if (service != null) {
            send(request);
        } else {
            waiting.add(request);
            if (!binding) {
                // binding takes bindService's result, so when binding cannot start the request
                // still waits and the next enqueue tries to bind again.
                binding = context.bindService(new Intent(context, TransferService.class), connection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Drops queued requests and asks the service to cancel those already sent; with no bound
     * service only the queue is cleared.
     */
    public void cancelAll() {
        waiting.clear();
        if (service != null) {
            try {
                service.send(Message.obtain(null, TransferService.MSG_CANCEL_ALL));
            } catch (RemoteException e) {
                Log.e(TAG, "Could not cancel the downloads", e);
            }
        }
    }

    /**
     * replyTo is set to replies so the service's result message comes back to this client's
     * finished.
     */
    private void send(TransferRequest request) {
        Message msg = Message.obtain(null, TransferService.MSG_DOWNLOAD_REQUEST);
        msg.obj = request;
        msg.replyTo = replies;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Could not request " + request.url, e);
        }
    }

    /**
     * decryptFileUsingPassword returns the path of a new decrypted file; the encrypted download is
     * deleted and the decrypted file renamed onto its path, so the listener finds plain content at
     * localDestinationURL. Any failure deletes whatever is at that path and sets
     * ERROR_OUTPUT_ERROR, so a later enqueue downloads again instead of taking the existing-file
     * shortcut.
     */
    private void finished(TransferRequest request) {
        if (request.progress.getStatus() == TransferStatus.FINISHED_SUCCESS && request.decryptAfterDownload) {
            File encrypted = new File(request.localDestinationURL);
            try {
                File decrypted = new File(PKTEncryptionHelper.decryptFileUsingPassword(encrypted.getAbsolutePath(), request.password));
                // A failed delete or rename is thrown into the catch below and handled as a
                // decryption failure.
                if (!encrypted.delete() || !decrypted.renameTo(encrypted)) {
                    throw new Exception("could not move " + decrypted + " to " + encrypted);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not decrypt " + request.url, e);
                encrypted.delete();
                request.progress.setStatus(TransferStatus.ERROR_OUTPUT_ERROR);
            }
        }
        notifyListener(request);
    }

    private void notifyListener(TransferRequest request) {
        if (listener != null) {
            listener.downloadFinished(request);
        }
    }
}
