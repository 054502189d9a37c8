/*
 * Looks for the user's authentication information held by other installed apps that expose a
 * service for the GETAUTHTOKEN action, as one link in the UserAuthTokenProvider chain.
 * retrieveUserAuthToken lists the matching services and proceed binds them one at a time. Each
 * IntentServiceConnection sends a random int, keeps the reply's token when the int is echoed,
 * unbinds and calls proceed again. When the queue runs out, the newest token is saved locally and
 * returned; with none, the next provider is tried. A shared IntentAuthTokenProviderContext holds
 * the state, and its lock plus cancelled flag stop a second finish.
 */
package com.drabeza.playkids.account.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.playkids.account.business.bo.AuthenticationBO;
import com.drabeza.playkids.account.business.bo.AuthenticationBOImpl;
import com.drabeza.playkids.account.business.callback.ResultCallback;
import com.drabeza.playkids.account.data.model.LocalInformation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class IntentAuthTokenProvider extends UserAuthTokenProvider {

    /**
     * Four seconds for the whole search across all services, not per service. When it fires, any
     * tokens collected so far are dropped and the next provider is asked.
     */
    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(4);
    private static String TAG = IntentAuthTokenProvider.class.getSimpleName();
    private final Context context;
    /**
     * Source of the per-request int that replies must echo.
     */
    private Random random = new Random();

    public IntentAuthTokenProvider(Context context) {
        this.context = context;
    }

    @Override
    public void retrieveUserAuthToken(final ResultCallback<LocalInformation, Void> callback) {
        Log.d(TAG, "Authentication token requested to IntentAuthTokenProvider");

        Intent intent = new Intent("com.drabeza.playkids.GETAUTHTOKEN");

        // Copied into a LinkedList so the context can remove services one by one as they are
        // tried.
        Queue<ResolveInfo> resolveInfoQueue = new LinkedList<>(context.getPackageManager().queryIntentServices(intent, 0));

        Log.d(TAG, resolveInfoQueue.size() + " services matches com.drabeza.playkids.GETAUTHTOKEN");
        // With no matching service no timer is started and the chain moves on at once.
        if (resolveInfoQueue.size() == 0) {
            next(callback);
        } else {
            final IntentAuthTokenProviderContext providerContext = new IntentAuthTokenProviderContext(resolveInfoQueue, callback);
            final Timer timer = new Timer();
            // Runs on the Timer's own thread, so it takes the context lock before reading or
            // setting the flag shared with the binding callbacks.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "IntentAuthTokenProvider timed out");
                    synchronized (providerContext) {
                        timer.cancel();
                        if (!providerContext.isCancelled()) {
                            providerContext.setCancelled(true);
                            next(callback);
                        }
                    }
                }
            }, TIMEOUT);
            // Stored before proceed runs because proceed can finish at once, when every bind
            // fails, and then cancels the timer through getTimer.
            providerContext.setTimer(timer);
            // Holding the lock keeps the timer or a fast connection callback from running proceed
            // while this first call is still inside it.
            synchronized (providerContext) {
                proceed(providerContext);
            }
        }
    }

    private void proceed(IntentAuthTokenProviderContext context) {
        boolean connected = false;
        // Stops at the first successful bind; the rest of the queue waits until that connection's
        // callback calls proceed again. A bind that returns false or throws SecurityException
        // moves straight on to the next service.
        while (!connected && !context.remainingIntentServices.isEmpty()) {
            ServiceInfo service = context.nextIntentService().serviceInfo;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(service.applicationInfo.packageName, service.name));
            try {
                connected = this.context.bindService(intent, new IntentServiceConnection(context), Context.BIND_AUTO_CREATE);
            } catch (SecurityException err) {
                Log.e(TAG, "Unable to bind to service " + service.name + " of package " + service.applicationInfo.packageName + " Error: " + err.getMessage());
                connected = false;
            }
        }
        // Reached only when no bind is pending, meaning the queue is empty and the last attempt
        // did not bind, so the request is finished here.
        if (!connected) {
            // Set first so a later timer tick or connection callback does not finish the request a
            // second time.
            context.setCancelled(true);
            if (!context.receivedAuthTokens.isEmpty()) {
                // keeps the most recent information; the first one wins on equal dates
                LocalInformation selected = null;
                // E.g. tokens dated 100, 250 and 180 select the one dated 250.
                for (LocalInformation information : context.receivedAuthTokens) {
                    if (selected == null || information.getDate() > selected.getDate()) {
                        selected = information;
                    }
                }
                if (selected != null) {
                    Log.d(TAG, "Authentication token found");
                    AuthenticationBO authenticationBO = new AuthenticationBOImpl();
                    try {
                        // A save failure is only logged; the token is still passed to the
                        // callback.
                        authenticationBO.saveLocalUserInformation(selected, this.context);
                    } catch (JSONException err) {
                        Log.e(TAG, !TextUtils.isEmpty(err.getMessage()) ? err.getMessage() : "No error message");
                    }
                    context.getTimer().cancel();
                    context.callback.onSuccess(selected);
                } else {
                    Log.d(TAG, "Could not find authentication token from any of the found services");
                    context.getTimer().cancel();
                    next(context.callback);
                }
            } else {
                Log.d(TAG, "Could not find authentication token from any of the found services");
                context.getTimer().cancel();
                next(context.callback);
            }
        }
    }

    /**
     * State shared by one request: the bind queue, the tokens gathered so far, the timeout timer
     * and the finished flag. Finishing decisions read the flag under this object's monitor.
     */
    private static class IntentAuthTokenProviderContext {
        public final List<LocalInformation> receivedAuthTokens = new ArrayList<>();
        public final ResultCallback<LocalInformation, Void> callback;
        public final Queue<ResolveInfo> remainingIntentServices;
        private boolean cancelled;
        private Timer timer;

        private IntentAuthTokenProviderContext(Queue<ResolveInfo> remainingIntentServices, ResultCallback<LocalInformation, Void> callback) {
            this.remainingIntentServices = remainingIntentServices;
            this.callback = callback;
        }

        public ResolveInfo nextIntentService() {
            return remainingIntentServices.remove();
        }

        public void registerAuthToken(LocalInformation authToken) {
            receivedAuthTokens.add(authToken);
        }

        public Timer getTimer() {
            return timer;
        }

        public void setTimer(Timer timer) {
            this.timer = timer;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    /**
     * One instance per bind. It carries the request's context, so callbacks from several services
     * feed the same token list.
     */
    private class IntentServiceConnection implements ServiceConnection {
        private final IntentAuthTokenProviderContext providerContext;

        private IntentServiceConnection(IntentAuthTokenProviderContext providerContext) {
            this.providerContext = providerContext;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "Connected to service " + componentName.flattenToString());
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The random int serves as the request id, and only a reply that starts with the
                // same int has its token accepted; e.g. 42 sent must read back as 42 from the
                // reply.
                data.writeInt(random.nextInt());
                iBinder.transact(1, data, reply, 0);
                // Rewinds data so the int just written can be read back for the comparison.
                data.setDataPosition(0);
                if (data.readInt() == reply.readInt()) {
                    String authToken = reply.readString();
                    // An empty or null string means the other app has no stored login, so it is
                    // ignored.
                    if (!TextUtils.isEmpty(authToken)) {
                        LocalInformation localInformation = new LocalInformation(authToken);
                        Log.d(TAG, "Received authentication information");
                        providerContext.registerAuthToken(localInformation);
                    }
                }
            } catch (Exception err) {
                Log.e(TAG, "Error trying recover AuthenticationToken from other services. message=" + err.getMessage());
            } finally {
                data.recycle();
                reply.recycle();
                try {
                    context.unbindService(this);
                } catch (Exception err) {
                    Log.e(TAG, "Error trying unbind service. message=" + err.getMessage());
                }
            }
            // Runs on the main thread while the timer may fire on its own thread, so the flag is
            // checked under the lock before moving to the next service.
            synchronized (providerContext) {
                if (!providerContext.isCancelled()) {
                    proceed(providerContext);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "Disconnected from service " + componentName.flattenToString());
            try {
                context.unbindService(this);
            } catch (Exception err) {
                Log.e(TAG, "Error trying unbind service. message=" + err.getMessage());
            }
            synchronized (providerContext) {
                if (!providerContext.isCancelled()) {
                    proceed(providerContext);
                }
            }
        }
    }
}
