package com.drabeza.playkids.talk.services.transfermanager;

/**
 * Status and byte counts of one transfer. The download thread writes them while the service and
 * its client read them, so the fields are volatile.
 */
public class TransferProgress {

    private volatile TransferStatus status = TransferStatus.NOT_STARTED;
    private volatile long totalBytesToTransfer = -1;
    private volatile long bytesTransferred = 0;

    public TransferStatus getStatus() {
        return status;
    }

    public void setStatus(TransferStatus status) {
        this.status = status;
    }

    public void setTotalBytesToTransfer(long totalBytesToTransfer) {
        this.totalBytesToTransfer = totalBytesToTransfer;
    }

    public void updateProgress(long bytesSoFar) {
        this.bytesTransferred = bytesSoFar;
    }
}
