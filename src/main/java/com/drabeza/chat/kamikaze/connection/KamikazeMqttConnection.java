/*
 * Adapts an MQTT chat manager to the Kamikaze connection contract: outgoing packages are
 * serialized to JSON with Gson and published through the manager, and the manager's callback
 * events are parsed into Kamikaze responses and forwarded to the supplied callback. The
 * constructor registers this object as the manager's callback, so events flow from the manager,
 * through this class, to the KamikazeConnectionCallBack. On each successful connection it first
 * publishes a GET_PENDING request and only then notifies the callback. connect() refuses to start
 * unless the stored properties pass the credential check, and disconnect() does nothing while the
 * base-class lock is set.
 */
package com.drabeza.chat.kamikaze.connection;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.drabeza.android.potsdam.mqtt.bean.MqttConnectionProperties;
import com.drabeza.android.potsdam.mqtt.bo.MqttChatCallback;
import com.drabeza.android.potsdam.mqtt.bo.MqttChatManager;
import com.drabeza.android.potsdam.mqtt.enums.QOS;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazeMessagePackage;
import com.drabeza.chat.kamikaze.bean.kmk.KamikazePackageResponse;
import com.drabeza.chat.kamikaze.enums.KamikazePackageType;
import com.drabeza.chat.kamikaze.utils.KamikazeProtocolUtils;

/**
 * An implementation of the {@link KamikazeConnection} using a implementation of a MTQQ protocol.
 *
 */
public class KamikazeMqttConnection extends KamikazeConnection implements MqttChatCallback {

    private static final String LOG_TAG = KamikazeMqttConnection.class.getName();

    // MQTT connection properties
    private MqttConnectionProperties mConnectionProperties;

    private KamikazeConnectionCallBack mConnectionCallBack;

    // MQTT manager.
    private MqttChatManager mMqttChatManager;

    /**
     * Default constructor.
     *
     * @param connectionProperties The connection properties for the MQTT consumer.
     */
    public KamikazeMqttConnection(Context context, MqttConnectionProperties connectionProperties,
                                  KamikazeConnectionCallBack connectionCallBack) {
        mConnectionProperties = connectionProperties;
        // The manager is initialised with this object as its callback, so all connection and
        // message events arrive at the overridden callback methods below.
        mMqttChatManager = MqttChatManager.init(context, this);
        mConnectionCallBack = connectionCallBack;
    }

    @Override
    public void connect() throws Exception {

        // Fails with REASON_CODE_FAILED_CONNECTION before the manager is touched when the
        // properties are missing or incomplete.
        if (!hasValidCredentials()) {
            throw new KamikazeConnectionException(KamikazeConnectionException.REASON_CODE_FAILED_CONNECTION,
                    KamikazeConnectionException.MSG_INVALID_USER_CREDENTIALS);
        }

        mMqttChatManager.connect(mConnectionProperties);

   }

    @Override
    public void disconnect() throws Exception {

        // While lockDisconnect() is in effect the call returns silently and the MQTT session stays
        // open.
        if (isDisconnectBlocked()) return;

        mMqttChatManager.disconnect();

    }

    @Override
    public void sendMessage(KamikazeMessagePackage pck) throws Exception {

        Log.d(LOG_TAG, "sendMessage");

        String jsonMsg = new Gson().toJson(pck);

        if (jsonMsg != null || !jsonMsg.isEmpty()) {
            // The delivery level depends on the package type. Presence and message-action packages
            // go at QoS 0 (at most once). Every other type, including GET_PENDING, goes at QoS 1
            // (at least once).
            switch (pck.getType()) {
                case PRESENCE:
                case MESSAGE_ACTION:
                    mMqttChatManager.sendMessage(jsonMsg.getBytes(), QOS.QoS_0);
                    break;
                default:
                    mMqttChatManager.sendMessage(jsonMsg.getBytes(), QOS.QoS_1);
            }
        }
    }

    @Override
    public boolean hasValidCredentials() {
        // Credentials count as valid only when the properties exist and the port, URI and
        // certificate are all non-empty strings.
        return mConnectionProperties != null
                && !mConnectionProperties.getPort().equals("")
                && !mConnectionProperties.getUri().equals("")
                && !mConnectionProperties.getCertificate().equals("");
    }

    /**
     * The GET_PENDING package goes through sendMessage, so it is serialized like any other package
     * and sent at QoS 1. A failure is only logged, so it never stops the connection-successful
     * notification that follows.
     */
    private void requestPendingMessages() {
        try {
            KamikazeMessagePackage pkg = new KamikazeMessagePackage();
            pkg.setType(KamikazePackageType.GET_PENDING);
            sendMessage(pkg);
        } catch (Exception e) {
            Log.d(LOG_TAG, "requestPendingMessages", e);
        }
    }

    @Override
    public boolean isConnected() throws Exception {
        return mMqttChatManager.isConnected();
    }

    @Override
    public void logout() throws Exception {
        mMqttChatManager.logout();
    }

    /**
     * Receive a message from the MQTT Client
     * @param message Message received as a String
     * @throws Exception In case of any errors during the reading of the message
     */
    @Override
    public void messageArrived(String message) throws Exception {
        // The raw string is parsed and forwarded unchanged. Exceptions from parsing or from the
        // listener propagate to the manager, because this method declares throws Exception.
        KamikazePackageResponse response = KamikazeProtocolUtils.parseKamikazePayloadResponse(message);
        mConnectionCallBack.messageArrived(response);

    }

    @Override
    public void messageSent(String message) {
        KamikazePackageResponse response = KamikazeProtocolUtils.parseKamikazePayloadResponse(message);
        // A sent confirmation is forwarded only when parsing produced a response with a
        // payloadBase; any other confirmation is dropped without notice.
        if (response != null && response.payloadBase != null) {
            mConnectionCallBack.messageSent(response);
        }
    }

    @Override
    public void messageDeliveryFailed(String message) {
        KamikazePackageResponse response = KamikazeProtocolUtils.parseKamikazePayloadResponse(message);
        // Unlike messageSent, the parsed response is forwarded without any null check.
        mConnectionCallBack.messageDeliveryFailed(response);
    }

    @Override
    public void connectionSuccessful() {

        // Pending messages are requested before listeners learn that the connection is up.
        requestPendingMessages();

        mConnectionCallBack.connectionSuccessful();
    }

    @Override
    public void connectionLost(Throwable throwable) {
        mConnectionCallBack.connectionLost(throwable);
    }

    @Override
    public void disconnected() {
        mConnectionCallBack.disconnected();
    }

    @Override
    public void cannotConnect(Exception ex) {
        mConnectionCallBack.cannotConnect(ex);
    }
}
