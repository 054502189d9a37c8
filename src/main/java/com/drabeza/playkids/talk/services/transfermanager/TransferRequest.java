/*
 * Carries one transfer's parameters and its TransferProgress, which the service, the task and the
 * downloading callable all share. cancel() only sets CANCELLING on that progress; the callable
 * turns it into CANCELLED when it next checks.
 */
package com.drabeza.playkids.talk.services.transfermanager;

import android.os.Messenger;

public class TransferRequest {

    public String tagId;
    /**
     * Set by TransferService from the incoming message, and used to send the finished request back
     * to the client.
     */
    public Messenger replyTo;
    public String url;
    public String localDestinationURL;
    public RequestType transferType;
    public  TransferProgress progress;
    public boolean decryptAfterDownload;
    public String password;

    private boolean cancel = false;

    public enum RequestType{
        DOWNLOAD,
        UPLOAD
    }

    public TransferRequest(String url, String localDestinationURL, String tagId , TransferRequest.RequestType requestType, boolean decryptAfterDownload, String password){
        this.tagId = tagId;
        this.url = url;
        this.localDestinationURL = localDestinationURL;
        this.transferType = requestType;
        this.progress = new TransferProgress();

        this.decryptAfterDownload = decryptAfterDownload;
        this.password = password;
    }

    public void cancel(){
        //only cancel if not already cancelled or cancelling
        if(progress.getStatus() != TransferStatus.CANCELLED && progress.getStatus() != TransferStatus.CANCELLING) {
            progress.setStatus(TransferStatus.CANCELLING);
        }
    }
}
