/*
 * Downloads one TransferRequest's url to a temp file in the service's cache directory, then
 * renames that file onto the request's local destination path. Every step records its outcome on
 * request.progress, and that object also carries cancellation: a CANCELLING status set from
 * another thread is checked before connecting and after each chunk. Each failing step sets an
 * error status and clears success, so later steps are skipped. The result is true only when the
 * final rename succeeds.
 */
package com.drabeza.playkids.talk.services.transfermanager;

import android.util.Log;

import com.drabeza.playkids.talk.PKTApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * This callable runnable will handle download tasks
 */
public class TransferCallable implements Callable<Boolean> {

    /**
     * Chunk size for each read; progress is updated once per chunk.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Shared with the task and the service; its progress object is where callers read the outcome.
     */
    public TransferRequest request;

    public TransferCallable(TransferRequest request){
        this.request = request;
    }

    @Override
    public Boolean call() throws Exception {

        boolean success = true;
        File output = null;
        InputStream is = null;
        OutputStream os = null;
        File destFile = null;

        //set current transfer status
        if(request.progress.getStatus() == TransferStatus.CANCELLING){
            request.progress.setStatus(TransferStatus.CANCELLED);
            return false;
        }
        request.progress.setStatus(TransferStatus.ONGOING);

        // Open connection
        URL url = new URL(request.url);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();

        //Connect to URL
        try {
            connection.connect();
        }catch (Exception e){
            success = false;
            request.progress.setStatus(TransferStatus.ERROR_CONNECTION);
        }

        //check server response
        int responseCode = -1;
        // The response code is read only if connect succeeded; an exception while reading it
        // counts as a connection error.
        try {
            if(success) responseCode = connection.getResponseCode();
        }catch (Exception e){
            success = false;
            request.progress.setStatus(TransferStatus.ERROR_CONNECTION);
        }
        // Any code other than 200, such as 206 or 404, is reported as ERROR_HTTP_RESPONSE.
        if(success && responseCode != 200){
            request.progress.setStatus(TransferStatus.ERROR_HTTP_RESPONSE);
            success = false;
        }

        //download the file
        if (success) {
            // getContentLength gives -1 when the server sends no length, and that value is stored
            // unchanged.
            request.progress.setTotalBytesToTransfer(connection.getContentLength());

            // Open the input stream from the server
            if(success) {
                try {
                    is = new BufferedInputStream(connection.getInputStream());
                }catch (Exception e){
                    request.progress.setStatus(TransferStatus.ERROR_CONNECTION);
                    success = false;
                }
            }

            // Getting streams ready and creates the relative directory in internalStorage
            if(success) {
                // TransferService.context must already be set by the service's onCreate. The
                // destination must sit in a subfolder of the app's files dir: with files dir
                // /d/files and destination /d/files/media/a.jpg, the relative path is media, and
                // mkdirs creates /d/files/media. A destination directly in the files dir makes the
                // substring throw, which is reported as ERROR_OUTPUT_ERROR.
                try {
                    output = File.createTempFile("download", "tmp", TransferService.context.getCacheDir());

                    //create local destination only need for transfer completed files
                    String relativePath = request.localDestinationURL.substring(PKTApplication.getAppContext().getFilesDir().getAbsolutePath().length()+1, request.localDestinationURL.lastIndexOf("/"));
                    File parentRoot = new File(PKTApplication.getAppContext().getFilesDir().getAbsolutePath());
                    File direcotry = new File(parentRoot, relativePath);
                    direcotry.mkdirs();
                    destFile = new File(request.localDestinationURL);

                    // False means an existing temp file is overwritten rather than appended to.
                    os = new FileOutputStream(output, false);
                }catch (Exception e){
                    request.progress.setStatus(TransferStatus.ERROR_OUTPUT_ERROR);
                    success = false;
                }
            }

            //Writing the content of the input stream to a local temp file
            if(success) {
                try {
                    byte data[] = new byte[BUFFER_SIZE];
                    long total = 0;
                    int count = 0;

                    request.progress.setTotalBytesToTransfer(connection.getContentLength());

                    // Ends at end of stream, or once a cancel has been seen.
                    while(success && (count = is.read(data)) != -1) {
                        total += count;

                        request.progress.updateProgress(total);

                        //write data to local file
                        os.write(data, 0, count);

                        // Cancellation is checked only after a chunk is written, so at most one
                        // extra chunk reaches the temp file.
                        if(request.progress.getStatus() == TransferStatus.CANCELLING){
                            success = false;
                            request.progress.setStatus(TransferStatus.CANCELLED);
                        }
                    }

                    //check if there was an connection problem
                    if(count == -1){
                        request.progress.setStatus(TransferStatus.ERROR_CONNECTION);
                    }

                    os.flush();
                }catch (Exception e){
                    request.progress.setStatus(TransferStatus.ERROR_OUTPUT_ERROR);
                    success = false;
                }
            }

            // Close connection & temp file
            if(os != null) os.close();
            if(is != null) is.close();

            Log.i("Transfer Service", "Download simulation: " + request.tagId);
        }

        //mark download as finished
        if(success) {
            try {
                // The old destination is removed first so renameTo does not have to replace an
                // existing file.
                if(destFile.exists()) destFile.delete();
                if(output.renameTo(destFile)) {
                    request.progress.setStatus(TransferStatus.FINISHED_SUCCESS);
                } else {
                    request.progress.setStatus(TransferStatus.ERROR_OUTPUT_ERROR);
                    success = false;
                }
            }catch (Exception e){
                request.progress.setStatus(TransferStatus.ERROR_OUTPUT_ERROR);
                success = false;
            }
        }

        //clear temp file
        if(!success && output != null){
            // On failure or cancel only the temp file is removed; the destination is left
            // untouched.
            try {
                output.delete();
            }catch (Exception e){}
        }

        // Runs on every path that returns normally, including errors and cancellations.
        connection.disconnect();
        // Callers learn the kind of failure from request.progress, not from this Boolean.
        return success;
    }
}
