package com.drabeza.android.potsdam.mqtt.bo;

/**
 * Callback to be implemented on the classes that will use the MQTT functions.
 * 
 *
 */
public interface MqttChatCallback {

    /**
     * Used to inform success connection event
     */
    public abstract void connectionSuccessful();

    /**
     * Used when some message was sent to its destination
     *
     * @param message - The message sent to the destination.
     */
    public abstract void messageSent(String message);

    /**
     * Used when some message was received.
     *
     * @param payload - The message received.
     * @throws Exception
     */
    public abstract void messageArrived(String payload) throws Exception;

    /**
     * Used when some message failed to be delivered
     *
     * @param payload - The message that failed.
     */
    public abstract void messageDeliveryFailed(String payload);

    /**
     * Indicates the connection lost event by MQTT
     *
     * @param cause The cause this failure occurred as an exception, providing further details about the failure.
     */
    public abstract void connectionLost(Throwable cause);

    /**
     * Indicates the disconnected event by MQTT
     */
    public abstract void disconnected();

    /**
     * Indicates that the connection could not be established
     *
     * @param ex - the cause of the failure
     */
    public abstract void cannotConnect(Exception ex);
}
