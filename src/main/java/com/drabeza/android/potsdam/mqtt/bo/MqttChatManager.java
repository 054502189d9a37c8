/*
 * Keeps one MQTT session open through the Paho Android client for a chat feature and reports its
 * events to a MqttChatCallback. Callers get the shared instance from init and then call connect
 * with connection properties. Each network operation (connect, disconnect, reconnect, subscribe,
 * unsubscribe) runs on its own short-lived thread that waits up to ten seconds on its Paho token.
 * A successful connect builds a private inbox topic to read and a write topic that sendMessage
 * publishes to, then subscribes the inbox plus every public topic remembered from
 * subscribePublicTopic. As the client's MqttCallback, the manager decodes incoming and delivered
 * payloads as UTF-8 for the callback, and when the connection is lost with a cause it disconnects
 * and reconnects using the stored properties.
 */
package com.drabeza.android.potsdam.mqtt.bo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.android.potsdam.mqtt.bean.MqttConnectionProperties;
import com.drabeza.android.potsdam.mqtt.enums.QOS;
import com.drabeza.android.potsdam.mqtt.utils.MqttUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.net.SocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Manager class to POT Mqtt
 **/
public class MqttChatManager implements MqttCallback {

    /**
     * QoS used for the inbox subscription, for every public topic subscription and by callers that
     * want a default for sendMessage.
     */
    public static final QOS DEFAULT_QOS = QOS.QoS_1;
    /**
     * Milliseconds each Paho token is waited on; ConnectionTask declares its own constant with the
     * same value, which shadows this one inside that class.
     */
    public static final Integer WAIT_FOR_COMPLETION_TIME = 10000;

    private static final String LOG_TAG = MqttChatManager.class.getSimpleName();
    /**
     * Shared instance created by init; the disconnect listener sets it back to null after a
     * logout, so the next init builds a fresh manager.
     */
    protected static MqttChatManager sInstance;
    //Mqtt broker utils
    private IMqttAsyncClient mMqttAsyncClient;
    /**
     * Full public topic strings the caller has asked for; ConnectionTask subscribes all of them
     * after each connect, so they survive reconnects.
     */
    private HashSet<String> mPublicTopics;
    private SocketFactory mSocketFactory;
    /**
     * Read and written from several task threads, hence volatile; ConnectionTask tests and sets it
     * under the manager lock so only one connect attempt proceeds at a time.
     */
    private volatile boolean isConnecting;

    protected MqttChatCallback mCallback;
    private boolean isLogout;
    /**
     * Both topics are rebuilt from the properties on every successful connect and stay null until
     * the first one.
     */
    private String mSWriteTopic;
    private String mSReadTopic;
    private Context mContext;
    private MqttConnectionProperties mMqttConnectionProperties;
    /**
     * Raw topic names as passed by the caller, kept alongside the full strings in mPublicTopics.
     */
    private HashSet<String> mPublicTopicsTokens;

    private MqttChatManager(final Context context, final MqttChatCallback callback) {
        super();
        mContext = context;
        mCallback = callback;
        mPublicTopics = new HashSet<String>();
        mPublicTopicsTokens = new HashSet<String>();
    }

    /**
     * Method to initialize the POTMqtt Manager
     */
    public static MqttChatManager init(final Context context, final MqttChatCallback callback) {

        // Only the first call's context and callback are kept; later calls return the existing
        // instance and ignore their arguments.
        if (sInstance == null) {
            sInstance = new MqttChatManager(context, callback);
        }
        return sInstance;
    }

    /**
     * Create a connection to server
     *
     **/
    public synchronized void connect(MqttConnectionProperties properties) throws Exception {

        // The properties are kept for every later reconnect, subscribe and unsubscribe, so this
        // must be called before subscribePublicTopic or unsubscribePublicTopic, whose constructors
        // read them.
        mMqttConnectionProperties = properties;
        mSocketFactory = mMqttConnectionProperties.getSocketFactory();
        connect();
    }

    private void connect() {

        // The manager itself is passed as the MqttCallback, so ConnectionTask registers it on the
        // new client and connection events flow back into this class.
        new ConnectionTask(this).start();
    }

    /*
     * close the connection to the server
     */
    public void disconnect() throws Exception {

        DisconnectTask disconnectTask = new DisconnectTask(new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken actionToken) {

                // Only a logout clears the singleton; a plain disconnect keeps the instance and
                // its remembered public topics for a later connect.
                if (isLogout) {
                    sInstance = null;
                }
            }

            @Override
            public void onFailure(IMqttToken actionToken, Throwable exception) {

            }
        });
        disconnectTask.start();
    }

    public void sendMessage(byte[] message, QOS qos) throws Exception {

        // The message is published only on a live connection, with retained set to false so the
        // broker stores nothing for later subscribers.
        if (this.isConnected()) {
            mMqttAsyncClient.publish(mSWriteTopic, message, qos.getQosValue(), false);
        } else {
            // When offline the payload is not queued: a connect attempt starts in the background
            // and the callback at once gets the payload, decoded as UTF-8, as a failed delivery.
            connect();
            String messageFormated = new String(message, "UTF-8");
            mCallback.messageDeliveryFailed(messageFormated);
        }

    }

    public boolean isConnected() throws Exception {

        boolean isConnected = false;
        try {
            // A client that is null, disconnected or throws IllegalStateException all report
            // false, so callers never see that exception.
            if (mMqttAsyncClient != null && mMqttAsyncClient.isConnected()) {
                isConnected = true;
            }
        } catch (IllegalStateException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        return isConnected;
    }

    public void logout() throws Exception {

        // Setting the flag before disconnect lets the disconnect listener know it must drop the
        // singleton once the disconnect succeeds.
        isLogout = true;
        disconnect();
    }

    // ListenerConnectionStatus - Utils

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(java.lang.Throwable)
     */
    @Override
    public void connectionLost(Throwable cause) {

        // Only a non-null cause starts the disconnect and reconnect sequence; the callback below
        // is told about the loss in either case.
        if (cause != null) {
            Log.w(LOG_TAG, cause.getMessage());
            // No listener is attached, so this disconnect reports through mCallback.disconnected
            // alone.
            final DisconnectTask disconnectTask = new DisconnectTask(null);
            try {
                disconnectTask.start();
            } catch (Exception e) {
                // ignored, a reconnection is attempted next
            }
            // generate new connection
            try {
                Log.w(LOG_TAG, "###try reconnection.....");
                // ReconnectTask waits for the disconnect above, then checks the connection again
                // and disconnects first if the client still reports connected.
                new ReconnectTask() {

                    @Override
                    public void run() {

                        try {
                            // Joining the disconnect thread keeps the reconnect from starting
                            // while the old disconnect is still running; an interrupt abandons the
                            // reconnect.
                            disconnectTask.join();
                        } catch (InterruptedException e) {
                            return;
                        }
                        super.run();
                    }
                }.start();
            } catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
            }
        }
        // The cause may be null here and is passed through unchanged.
        mCallback.connectionLost(cause);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(java.lang.String,
     * org.eclipse.paho.client.mqttv3.MqttMessage)
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

        Log.i(LOG_TAG, "Message arrived: " + message.toString() + " - topic: " + topic);
        // Payloads are decoded as UTF-8 and the topic is dropped, so the callback cannot tell
        // inbox messages from public topic messages; empty payloads are not forwarded.
        String messageFormated = new String(message.getPayload(), "UTF-8");
        if (messageFormated != null && !messageFormated.isEmpty()) {
            mCallback.messageArrived(messageFormated);
        }
    }

    @Override
    public void deliveryComplete(final IMqttDeliveryToken token) {
        try {
            // getMessage can throw MqttException, so a fallback log line without the payload is
            // written instead.
            Log.i(LOG_TAG, "Delivery Complete: " + token.getMessage().toString());
        } catch (MqttException e1) {
            Log.i(LOG_TAG, "Delivery Complete");
        }

        try {
            // A failure to read or decode the delivered message is logged rather than thrown back
            // into the Paho client; empty payloads produce no messageSent call.
            String messageFormated = new String(token.getMessage().getPayload(), "UTF-8");
            if (messageFormated != null && !messageFormated.isEmpty()) {
                mCallback.messageSent(messageFormated);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in delivery complete method", e);
        }
    }

    public void subscribePublicTopic(String topic) {

        // The constructor registers the topic on the calling thread; the thread itself only
        // subscribes if a connection is live.
        SubscribeThread subscribeTask = new SubscribeThread(topic);
        subscribeTask.start();
    }

    public void unsubscribePublicTopic(String topic) {

        // As with subscribing, the topic is removed from the remembered sets on the calling thread
        // before the unsubscribe thread runs.
        new UnsubscribeThread(topic).start();
    }


    //############## ConnectionTask
    public class ConnectionTask extends Thread {

        public static final int WAIT_FOR_COMPLETION_TIME = 10000;

        /**
         * Registered as the new client's callback; connect passes the manager here.
         */
        private MqttCallback mMqttCallback;

        public ConnectionTask(MqttCallback callback) {

            mMqttCallback = callback;
        }

        @Override
        public void run() {

            // Guards against overlapping connects; the flag is checked and set under the manager
            // lock, and every exit after that point resets it.
            boolean alreadyConnecting;
            // Reading and setting the flag inside one synchronized block makes the check atomic;
            // connect(properties) holds the same lock.
            synchronized (MqttChatManager.this) {
                alreadyConnecting = isConnecting;
                isConnecting = true;
            }
            if (alreadyConnecting) {
                Log.w(LOG_TAG, "POTMqttChatManager is already connecting. Waiting for the server");
                // A concurrent attempt is reported as a failure to the callback while the first
                // attempt carries on.
                mCallback.cannotConnect(new Exception("POTMqttChatManager is already connecting. Waiting for the server"));
            } else {
                try {
                    // An existing live session is reported through cannotConnect rather than being
                    // replaced.
                    if (isConnected()) {
                        Log.w(LOG_TAG, "POTMqttChatManager is already connected.");
                        mCallback.cannotConnect(new Exception("POTMqttChatManager is already connected."));
                        isConnecting = false;
                        interrupt();
                        return;
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message != null) {
                        Log.d(LOG_TAG, message);
                    }
                    // Every early exit clears the flag, otherwise all later connects would be
                    // refused as already connecting.
                    isConnecting = false;
                    interrupt();
                    return;
                }
                IMqttToken token;

                Log.i(LOG_TAG, "Connecting\u2026 " + mMqttConnectionProperties.getUri() + ":"
                        + mMqttConnectionProperties.getPort());
                // The earlier client is not closed: the service keeps one connection per client
                // id and would reuse the closed one. Only its receiver and binding are released.
                if (mMqttAsyncClient instanceof MqttAndroidClient) {
                    ((MqttAndroidClient) mMqttAsyncClient).unregisterResources();
                }
                // The server address is the URI and port joined with a colon, and the client id is
                // derived from the install id, so each install reuses the same broker session.
                mMqttAsyncClient = new MqttAndroidClient(mContext, mMqttConnectionProperties.getUri() + ":"
                        + mMqttConnectionProperties.getPort(), MqttUtils.formatMqttClientId(mMqttConnectionProperties.getInstallId()));
                mMqttAsyncClient.setCallback(mMqttCallback);

                try {
                    Properties sslProperties = new Properties();
                    MqttConnectOptions traceConnectOptions = new MqttConnectOptions();
                    // With a non-clean session the broker keeps this client id's subscriptions and
                    // pending QoS 1 and 2 messages between connections.
                    traceConnectOptions.setCleanSession(false);
                    traceConnectOptions.setConnectionTimeout(mMqttConnectionProperties.getTimeout());
                    traceConnectOptions.setKeepAliveInterval(mMqttConnectionProperties.getKeepAliveTimeout());
                    // Version 4 selects MQTT 3.1.1 rather than letting Paho fall back between
                    // versions.
                    traceConnectOptions.setMqttVersion(4);

                    // Credentials are sent only when both the user name and a non-empty password
                    // are present; otherwise the connect is anonymous.
                    if (!TextUtils.isEmpty(mMqttConnectionProperties.getUserName())
                            && mMqttConnectionProperties.getPassword() != null && mMqttConnectionProperties.getPassword().length > 0) {
                        traceConnectOptions.setUserName(mMqttConnectionProperties.getUserName());
                        traceConnectOptions.setPassword(mMqttConnectionProperties.getPassword());
                    }

                    // A socket factory from the properties replaces Paho's default socket; the SSL
                    // properties passed with it are an empty set.
                    if (mSocketFactory != null) {
                        traceConnectOptions.setSocketFactory(mSocketFactory);
                        traceConnectOptions.setSSLProperties(sslProperties);
                    }

                    token = mMqttAsyncClient.connect(traceConnectOptions, null);
                    // Blocks this thread for up to the wait time; a failed connect leaves its
                    // exception on the token and is reported below, and the return still passes
                    // through finally to clear the flag.
                    token.waitForCompletion(WAIT_FOR_COMPLETION_TIME);
                    if (token.getException() != null) {
                        Log.e(LOG_TAG, "Error trying to connect: " + token.getException().getMessage());
                        mCallback.cannotConnect(token.getException());
                        token.getException().printStackTrace();
                        return;
                    } else {
                        Log.i(LOG_TAG, "Connection Successful");
                    }
                    Log.i(LOG_TAG, "Subscribing\u2026");
                    // The read topic depends only on application and install id, while the write
                    // topic also includes the user id.
                    mSReadTopic = MqttUtils.createReadTopicInbox(mMqttConnectionProperties.getApplicationId(),
                            mMqttConnectionProperties.getInstallId());

                    mSWriteTopic = MqttUtils.createWriteTopic(mMqttConnectionProperties.getApplicationId(), mMqttConnectionProperties.getUserId(),
                            mMqttConnectionProperties.getInstallId());

                    Log.d(LOG_TAG, "Read topic: " + mSReadTopic);
                    Log.d(LOG_TAG, "Write topic: " + mSWriteTopic);

                    String[] topic = {mSReadTopic};
                    int[] qos = {DEFAULT_QOS.getQosValue()};
                    // The inbox is subscribed before the public topics, and a failure here tears
                    // the connection down before reporting cannotConnect.
                    IMqttToken subToken = mMqttAsyncClient.subscribe(topic, qos);
                    subToken.waitForCompletion(WAIT_FOR_COMPLETION_TIME);
                    if (subToken.getException() != null) {
                        Log.e(LOG_TAG, "Error trying to subscribe", subToken.getException());
                        disconnect();
                        mCallback.cannotConnect(subToken.getException());
                        return;
                    } else {
                        Log.i(LOG_TAG, "Topic subscribed");
                    }

                    subscribePublicTopics();
                    // connectionSuccessful is sent only after the inbox and every remembered
                    // public topic are subscribed.
                    mCallback.connectionSuccessful();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error trying to connect: " + e.getMessage());
                    mCallback.cannotConnect(e);
                } finally {
                    isConnecting = false;
                }
            }
        }

        private void subscribePublicTopics() throws Exception {

            Log.i(LOG_TAG, "subscribePublicTopics ...");
            // Nothing is sent when no public topics are remembered; otherwise all are subscribed
            // in one request.
            if (mPublicTopics != null && mPublicTopics.size() > 0) {

                String[] topics = new String[mPublicTopics.size()];
                int[] qos = new int[mPublicTopics.size()];

                // Copying the set into a list fixes an order so topics[i] and qos[i] line up; for
                // three remembered topics both arrays get three entries and each QoS is the
                // default.
                List<String> listTopics = new ArrayList<String>(mPublicTopics);

                for (int i = 0; i < listTopics.size(); i++) {
                    topics[i] = listTopics.get(i);
                    Log.i(LOG_TAG, "Subscribing ... " + listTopics.get(i));
                    qos[i] = DEFAULT_QOS.getQosValue();
                }

                IMqttToken token;
                token = mMqttAsyncClient.subscribe(topics, qos);
                token.waitForCompletion(WAIT_FOR_COMPLETION_TIME);
                if (token.getException() != null) {
                    Log.e(LOG_TAG, "Error trying to subscribe", token.getException());
                    // A failed batch subscribe drops the connection and rethrows, so run's catch
                    // reports cannotConnect.
                    disconnect();
                    throw token.getException();
                } else {
                    Log.i(LOG_TAG, "Topic subscribed");
                }
            }
        }

    }

    //############## ReconnectTask
    public class ReconnectTask extends Thread {

        @Override
        public void run() {

            try {

                // If the client still reports connected, connect is deferred to the disconnect
                // listener so a new client is only built after the old session closes.
                if (isConnected()) {
                    DisconnectTask disconnectTask = new DisconnectTask(new IMqttActionListener() {

                        @Override
                        public void onSuccess(IMqttToken actionToken) {

                            try {
                                // This resolves to the manager's private connect, which starts a
                                // ConnectionTask with the properties stored by the last
                                // connect(properties).
                                connect();
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Error trying to reconnect", e.getCause());
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken actionToken, Throwable exception) {

                            Log.e(LOG_TAG, "Error trying to disconnect", exception);
                        }
                    });
                    disconnectTask.start();
                } else {
                    try {
                        connect();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error trying to reconnect", e.getCause());
                    }
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
            }
        }

    }

    //############## DisconnectTask
    public class DisconnectTask extends Thread {

        /**
         * May be null; Paho then reports completion only through the token waited on below.
         */
        IMqttActionListener iMqttActionListener;

        public DisconnectTask(IMqttActionListener mqttActionListener) {

            iMqttActionListener = mqttActionListener;
        }

        @Override
        public void run() {

            Log.i(LOG_TAG, "Disconnecting ...");
            IMqttToken token;
            try {
                token = null;
                if (mMqttAsyncClient != null) {
                    // The context is passed as Paho's user context and the listener receives the
                    // result; with no client yet, nothing happens and no callback is made.
                    token = mMqttAsyncClient.disconnect(mContext, iMqttActionListener);
                }
                if (token != null) {
                    // mCallback.disconnected is called only when the token finishes without an
                    // exception; errors are logged and not reported to the callback.
                    token.waitForCompletion(WAIT_FOR_COMPLETION_TIME);
                    if (token.getException() != null) {
                        Log.e(LOG_TAG, "Error trying to disconnect", token.getException());
                    } else {
                        Log.i(LOG_TAG, "Client disconnected");
                        mCallback.disconnected();
                    }
                }
            } catch (MqttException | IllegalArgumentException e) {
                Log.e(LOG_TAG, "Error trying to disconnect", e);
            }

        }

    }

    //############## SubscribeThread
    public class SubscribeThread extends Thread {

        private String mTopic;

        public SubscribeThread(String topic) {

            mTopic = topic;
            // Requires mMqttConnectionProperties to be set, so connect(properties) must have run
            // before subscribing.
            String publicMessageTopic = MqttUtils.createPublicMessageTopic(
                    mMqttConnectionProperties.getCompanyId(),
                    mMqttConnectionProperties.getApplicationName(), mTopic);
            // The topic is remembered even when offline, so the next ConnectionTask subscribes it.
            mPublicTopics.add(publicMessageTopic);
            mPublicTopicsTokens.add(mTopic);
        }

        @Override
        public void run() {

            try {
                // When not connected the thread only logs; the subscription happens later through
                // subscribePublicTopics on the next connect.
                if (mMqttAsyncClient != null && mMqttAsyncClient.isConnected()) {

                    String publicMessageTopic = MqttUtils.createPublicMessageTopic(
                            mMqttConnectionProperties.getCompanyId(),
                            mMqttConnectionProperties.getApplicationName(), mTopic);

                    Log.i(LOG_TAG, "SubscribeThread - topic: " + publicMessageTopic);
                    IMqttToken subscribeToken = mMqttAsyncClient.subscribe(publicMessageTopic,
                            DEFAULT_QOS.getQosValue());

                    subscribeToken.waitForCompletion(WAIT_FOR_COMPLETION_TIME);
                    if (subscribeToken.getException() != null) {
                        Log.e(LOG_TAG, "Error trying to subscribe", subscribeToken.getException());
                        // A failed subscribe to one public topic drops the whole connection.
                        disconnect();
                    } else {
                        Log.i(LOG_TAG, "Topic subscribed");
                    }
                } else {
                    Log.i(LOG_TAG, "mMqttAsyncClient is null");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error subscribe", e);
            }
        }
    }

    //############## UnsubscribeThread
    public class UnsubscribeThread extends Thread {

        private String mTopic;

        public UnsubscribeThread(String topic) {

            mTopic = topic;
            String publicMessageTopic = MqttUtils.createPublicMessageTopic(
                    mMqttConnectionProperties.getCompanyId(),
                    mMqttConnectionProperties.getApplicationName(), mTopic);
            // Removing the topic here stops later connects from subscribing it again, even if the
            // unsubscribe below never runs.
            mPublicTopics.remove(publicMessageTopic);
            mPublicTopicsTokens.remove(mTopic);
        }

        @Override
        public void run() {

            try {
                // Offline, no unsubscribe reaches the broker.
                if (mMqttAsyncClient != null && mMqttAsyncClient.isConnected()) {

                    String publicMessageTopic = MqttUtils.createPublicMessageTopic(
                            mMqttConnectionProperties.getCompanyId(),
                            mMqttConnectionProperties.getApplicationName(), mTopic);

                    Log.i(LOG_TAG, "UnsubscribeThread - topic: " + publicMessageTopic);
                    IMqttToken token = mMqttAsyncClient.unsubscribe(publicMessageTopic);
                    token.waitForCompletion(WAIT_FOR_COMPLETION_TIME);
                    if (token.getException() != null) {
                        Log.e(LOG_TAG, "Error trying to unsubscribe", token.getException());
                        // As with subscribing, a failed unsubscribe drops the whole connection.
                        disconnect();
                    } else {
                        Log.i(LOG_TAG, "Topic unsubscribed");
                    }
                } else {
                    Log.i(LOG_TAG, "client is null or not connected");
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error unsubscribe", e);
            }
        }
    }
}
