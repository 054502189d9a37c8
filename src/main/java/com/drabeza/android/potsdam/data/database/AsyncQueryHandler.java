package com.drabeza.android.potsdam.data.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Runs ContentResolver operations on one shared background thread and delivers each result back to
 * this handler's looper through the matching on...Complete callback.
 */
public class AsyncQueryHandler extends Handler {

    private static final String LOG_TAG = AsyncQueryHandler.class.getSimpleName();

    /**
     * Shared by all instances and created once under the class lock, so operations from every
     * instance run one at a time on the same "AsyncQueryWorker" thread.
     */
    private static Looper sLooper = null;

    /**
     * Weak so this handler does not keep the resolver alive. Once the resolver is cleared, pending
     * operations are dropped with no callback.
     */
    private final WeakReference<ContentResolver> mResolver;

    private Handler mWorkerThreadHandler;

    private static final int EVENT_ARG_QUERY = 1;

    private static final int EVENT_ARG_INSERT = 2;

    private static final int EVENT_ARG_UPDATE = 3;

    private static final int EVENT_ARG_DELETE = 4;
    private static final int EVENT_ARG_BULK_INSERT = 5;

    /**
     * Holds one operation's inputs, plus its result on the way back. Insert and update keep their
     * single ContentValues at values[0].
     */
    protected static final class WorkerArgs {
        public Handler handler;

        public Uri uri;

        public String[] projection;

        public String selection;

        public String[] selectionArgs;

        public String orderBy;

        public Object result;

        public Object cookie;

        public ContentValues[] values;
    }

    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dropping the message here also skips the reply, so the caller's callback never runs.
            final ContentResolver resolver = mResolver.get();
            if (resolver == null)
                return;

            WorkerArgs args = (WorkerArgs) msg.obj;

            int token = msg.what;
            // The event type travels in arg1 because what holds the caller's token.
            int event = msg.arg1;

            switch (event) {
                case EVENT_ARG_BULK_INSERT:
                    // The int count is boxed into result, and handleMessage() unboxes it as an
                    // Integer.
                    args.result = resolver
                            .bulkInsert(args.uri, args.values);
                    break;

                case EVENT_ARG_QUERY:
                    Cursor cursor;
                    try {
                        cursor = resolver.query(args.uri, args.projection,
                                args.selection, args.selectionArgs,
                                args.orderBy);

                        if (cursor != null) {
                            /*
                             * Calling getCount() causes the cursor window to be
                             * filled, which will make the first access on the
                             * main thread a lot faster
                             */
                            cursor.getCount();
                        }
                    } catch (Exception e) {
                        // Only the query case catches exceptions. A failed query reaches
                        // onQueryComplete() with a null cursor. An exception from the other
                        // operations is not caught here, so no reply is sent.
                        Log.d(LOG_TAG, e.getMessage());
                        cursor = null;
                    }

                    args.result = cursor;
                    break;

                case EVENT_ARG_INSERT:
                    args.result = resolver.insert(args.uri, args.values[0]);
                    break;

                case EVENT_ARG_UPDATE:
                    args.result = resolver.update(args.uri, args.values[0],
                            args.selection, args.selectionArgs);
                    break;

                case EVENT_ARG_DELETE:
                    args.result = resolver.delete(args.uri, args.selection,
                            args.selectionArgs);
                    break;
            }

            // passing the original token value back to the caller
            // on top of the event values in arg1.
            Message reply = args.handler.obtainMessage(token);
            reply.obj = args;
            reply.arg1 = msg.arg1;

            reply.sendToTarget();
        }
    }

    /**
     * Create a new async query handler.
     */
    public AsyncQueryHandler(Looper looper, ContentResolver contentResolver) {
        // Callbacks run on this looper. The work itself runs on sLooper.
        super(looper);

        mResolver = new WeakReference<ContentResolver>(contentResolver);

        synchronized (AsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();

                sLooper = thread.getLooper();
            }
        }
        // Runs after sLooper is set, so the worker handler always gets a live looper.
        mWorkerThreadHandler = createHandler(sLooper);
    }

    /**
     * Subclasses may supply their own worker. It has to put the reply's token in what and the
     * event in arg1, or handleMessage() will not dispatch it.
     */
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * This method begins an asynchronous query.
     * <p>
     * When the query is done {@link #onQueryComplete(int, Object, Cursor)} is
     * called.
     * 
     * @param token The token to identify the query, passed in from
     *            {@link #startQuery}.
     * @param cookie The cookie passed in from {@link #startQuery}. This object
     *            will not be touched by the background thread and can be used
     *            to stash information about the query that is needed in
     *            {@link #onQueryComplete}.
     * @param uri The URi, using the content:// scheme, for the content to
     *            retrieve.
     * @param projection A list of which columns to return. Passing null will
     *            return all columns, which is inefficient.
     * @param selection A filter declaring which rows to return, formatted as an
     *            SQL WHERE clause (excluding the WHERE itself). Passing null
     *            will return all rows for the given URI.
     * @param selectionArgs You may include ?s in selection, which will be
     *            replaced by the values from selectionArgs, in order that
     *            they'll appear in the selection. The values will be bound as
     *            Strings.
     * @param orderBy How to order the rows, formatted as an SQL ORDER BY clause
     *            (excluding the ORDER BY itself). Passing null will use the
     *            default sort order, which may be unordered.
     */
    public void startQuery(int token, Object cookie, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String orderBy) {

        // Use the token as what so cancelOperations works properly
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        // Tells the worker and the reply which operation this is.
        msg.arg1 = EVENT_ARG_QUERY;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.projection = projection;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        args.orderBy = orderBy;
        args.cookie = cookie;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Cancels a pending operation. Pending queries will be cancelled, meaning
     * the corresponding callbacks will not be called.
     * <p>
     * A catch is that the query may already be executing in the background and
     * cannot be cancelled. In this case, the query will return as normal.
     * 
     * @param token The token representing the operation to be cancelled. If
     *            multiple operations have the same token they will all be
     *            cancelled.
     */
    public final void cancelOperation(int token) {
        // This only removes messages still waiting on the worker queue. A running operation
        // finishes, and a reply already posted to this handler is still delivered.
        mWorkerThreadHandler.removeMessages(token);
    }

    /**
     * Called when an asynchronous insert is completed.
     * 
     * @param token The token to identify the insert, passed in from
     *            {@link #startInsert}.
     * @param cookie The cookie passed into {@link #startInsert}.
     * @param uri The URI that was inserted into.
     */
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    /**
     * Called on this handler's looper with the number of rows bulkInsert reported.
     */
    protected void onBulkInsertComplete(int token, Object cookie, int result) {
    }

    /**
     * Called when an asynchronous update is completed.
     * 
     * @param token The token to identify the update, passed in from
     *            {@link #startUpdate}.
     * @param cookie The cookie passed into {@link #startUpdate}.
     * @param result The result returned from the update operation
     */
    protected void onUpdateComplete(int token, Object cookie, int result) {
    }

    /**
     * Called when an asynchronous delete is completed.
     * 
     * @param token The token to identify the delete, passed in from
     *            {@link #startDelete}.
     * @param cookie The cookie passed into {@link #startDelete}.
     * @param result The result returned from the delete operation
     */
    protected void onDeleteComplete(int token, Object cookie, int result) {
    }

    /**
     * Start an asynchronous insert.
     * 
     * @param token The token to identify the insert, which is passed back to
     *            {@link #onInsertComplete}.
     * @param cookie The cookie object that's passed in to
     *            {@link #onInsertComplete}.
     * @param uri The URI to insert into.
     * @param initialValues The initial content values for the insert.
     */
    public final void startInsert(int token, Object cookie, Uri uri,
            ContentValues initialValues) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_INSERT;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.cookie = cookie;
        // Wrapped in a one-element array because the worker reads values[0].
        args.values = new ContentValues[] {
                initialValues
        };
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Start an asynchronous bulk insert.
     *
     * @param token The token to identify the insert, which is passed back to
     *            {@link #onBulkInsertComplete}.
     * @param cookie The cookie object that's passed in to
     *            {@link #onBulkInsertComplete}.
     * @param uri The URI to insert into.
     * @param initialValues The initial content values for the insert.
     */
    public final void startBulkInsert(int token, Object cookie, Uri uri,
                               ContentValues[] initialValues) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_BULK_INSERT;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.cookie = cookie;
        args.values = initialValues;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Starts an asynchronous update. Its row count arrives in onUpdateComplete().
     */
    public final void startUpdate(int token, Object cookie, Uri uri,
            ContentValues values, String selection, String[] selectionArgs) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_UPDATE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.cookie = cookie;
        args.values = new ContentValues[] {
                values
        };
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Starts an asynchronous delete. No values are set, since the delete case never reads them.
     */
    public final void startDelete(int token, Object cookie, Uri uri,
            String selection, String[] selectionArgs) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_DELETE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.cookie = cookie;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Called on this handler's looper. The cursor may be null, and the receiver is responsible for
     * closing it.
     */
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    @Override
    public void handleMessage(Message msg) {
        WorkerArgs args = (WorkerArgs) msg.obj;

        int token = msg.what;
        int event = msg.arg1;

        // Dispatches on the event that the worker copied into the reply's arg1.
        switch (event) {

            case EVENT_ARG_QUERY:
                onQueryComplete(token, args.cookie, (Cursor) args.result);
                break;

            case EVENT_ARG_INSERT:
                onInsertComplete(token, args.cookie, (Uri) args.result);
                break;

            case EVENT_ARG_UPDATE:
                onUpdateComplete(token, args.cookie, (Integer) args.result);
                break;

            case EVENT_ARG_DELETE:
                onDeleteComplete(token, args.cookie, (Integer) args.result);
                break;
            case EVENT_ARG_BULK_INSERT:
                onBulkInsertComplete(token, args.cookie, (Integer) args.result);
                break;

        }
    }
}
