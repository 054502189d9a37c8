package com.drabeza.playkids.talk.services.transfermanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This service will work as a download proxy
 * it will receive download request and process them
 * so it wont hold up the app main thread.
 *
 * The developer should use the "messenger" for communication
 * the service will return download status using a "messenger"
 */

/*
    Service Communication:

    In:  MSG_DOWNLOAD_REQUEST -> Download request
    OUT:  MSG_REQUEST_RESULT_TO_CLIENT -> Download request finished

    If we want to cancel downloads:
    IN:  MSG_CANCEL_ALL
 */
public class TransferService extends Service{

    public static final int MSG_DOWNLOAD_REQUEST = 1;
    public static final int MSG_UPLOAD_REQUEST = 2;
    /**
     * The reply carries the finished TransferRequest in obj; its progress status tells the
     * outcome.
     */
    public static final int MSG_REQUEST_RESULT_TO_CLIENT = 3;
    public static final int MSG_CANCEL_ALL = 4;

    private final int MAX_THREADS = 5;

    private ArrayList<TransferTask> taskQueue;

    ExecutorService threadPoolExecutor;
    Messenger mMessenger;

    /**
     * Set in onCreate so download tasks can reach the cache directory; null until the service is
     * created.
     */
    public static Context context = null;

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        //create task queue list
        taskQueue = new ArrayList<TransferTask>();

        mMessenger = new Messenger(new IncomingHandler());
        // At most five downloads run at once; further requests wait in the unbounded queue.
        threadPoolExecutor = buildExecutor(MAX_THREADS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every submitted task stays in taskQueue until its listener call removes it. If the executor
     * rejects the task, the client is told at once with ERROR_TASK_CREATION.
     */
    private void addRequest(TransferRequest request){
        TransferTask task = null;
        if(threadPoolExecutor != null){
            task = new TransferTask(request, listenerForDownloadTasks);
            try {
                synchronized (taskQueue) {
                    //submit the task to the Execution pool
                    threadPoolExecutor.submit(task);

                    //keep track of the tasks that have been submitted
                    taskQueue.add(task);
                }
            }catch (Exception e){
                request.progress.setStatus(TransferStatus.ERROR_TASK_CREATION);
                if(listenerForDownloadTasks != null){
                    listenerForDownloadTasks.onDownloadFinished(request, task);
                }
            }
        }
    }

    /**
     * cancel all tasks on the queue
     */
    private void cancelAllTasks(){
        // task.cancel() only marks each request CANCELLING; the futures themselves are not
        // cancelled.
        if(taskQueue != null){
            synchronized (taskQueue) {
                for (TransferTask task : taskQueue) {
                    task.cancel();
                }
            }
        }
    }

    /**
     * Attach this listener to Download Tasks submited to the Executor
     * in order to get task status after its finished
     */
    private TransferServiceListener listenerForDownloadTasks = new TransferServiceListener() {

        @Override
        public void onDownloadFinished(TransferRequest obj, TransferTask task) {
            Log.i("TransferService", "Download finished: " + obj.tagId);
            //The task is finished.
            try {
                //remove the task from the task queue
                synchronized (taskQueue) {
                    taskQueue.remove(task);
                }
            }catch (Exception e){}

            //return task status to the client
            try{
                Message msg = Message.obtain(null, MSG_REQUEST_RESULT_TO_CLIENT);
                msg.obj = obj;
                msg.replyTo = mMessenger;
                obj.replyTo.send(msg);
            }catch (Exception e){}
        }
    };

    public interface TransferServiceListener{
        public void onDownloadFinished(TransferRequest obj, TransferTask task);
    }


    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DOWNLOAD_REQUEST:
                    // The request travels as a plain object in msg.obj, so the client must run in
                    // the same process as the service.
                    TransferRequest request = ((TransferRequest)msg.obj);
                    request.replyTo = msg.replyTo;
                    addRequest(request);
                    break;
                case MSG_CANCEL_ALL:
                    cancelAllTasks();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Fixed-size pool; because core threads may time out, idle threads exit after 10 seconds.
     */
    private static ExecutorService buildExecutor(int concurrency) {
        ThreadPoolExecutor executor
                = new ThreadPoolExecutor(concurrency,
                concurrency,
                10,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue());

        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
