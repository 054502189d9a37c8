package com.drabeza.chat.kamikaze.connection;

import com.drabeza.chat.kamikaze.bean.kmk.KamikazePackageResponse;

/**
 * Events raised to the chat layer. KamikazeMqttConnection relays the MQTT client's events here
 * after parsing raw string payloads into KamikazePackageResponse. messageSent is raised only for
 * responses that carry a payloadBase.
 */
public interface KamikazeConnectionCallBack {

    /**
     * Called when the connection has a successful event.
     */
    void connectionSuccessful();

    /**
     * Called when the connection has lost event
     *
     * @param throwable When will not be discarded in case of have validation errors.
     */
    void connectionLost(Throwable throwable);

    /**
     * Called when the connection is disconnected
     */
    void disconnected();

    /**
     * Called when the connection cant be connected. This happen, for example, when invalid
     * authorization parameters are passed.
     *
     * @param ex When will not be discarded in case of have validation errors.
     */
    void cannotConnect(Exception ex);

    /**
     * Called when a new message arrive to the client.
     *
     * @param payload The incoming response messages.
     */
    void messageArrived(KamikazePackageResponse payload);

    /**
     * Called when a new message is counted sent to the remote host.
     *
     * @param response The incoming response messages.
     */
    void messageSent(KamikazePackageResponse response);

    /**
     * Called when an outgoing message could not be sent to the remote host.
     *
     * @param response The payload original response messages.
     */
    void messageDeliveryFailed(KamikazePackageResponse response);

}
