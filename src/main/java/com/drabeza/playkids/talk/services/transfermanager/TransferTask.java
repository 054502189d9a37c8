package com.drabeza.playkids.talk.services.transfermanager;

import java.util.concurrent.FutureTask;

/**
 * The TransferTask class will handle download tasks
 * and return its status to a listener
 */
public class TransferTask extends FutureTask<Boolean>{

    private TransferService.TransferServiceListener listener;
    private TransferRequest request;


    public TransferTask(TransferRequest request, TransferService.TransferServiceListener listener){
        super(new TransferCallable(request));
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected void done() {
        // FutureTask calls done() once on success, exception or cancellation, so the listener
        // hears about every task.
        if(listener != null) listener.onDownloadFinished(request, this);
    }

    /**
     * Overloads rather than overrides FutureTask.cancel(boolean); it only flags the request.
     */
    public void cancel(){
        request.cancel();
    }
}
