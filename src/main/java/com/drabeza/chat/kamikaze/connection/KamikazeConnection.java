package com.drabeza.chat.kamikaze.connection;

import com.drabeza.chat.kamikaze.bean.kmk.KamikazeMessagePackage;

/**
 * Abstract class that defines the behavior of a Kamikaze Client Connection.
 *
 */

public abstract class KamikazeConnection {

    /**
     * Single flag, not a counter: one unlockDisconnect clears it however many lockDisconnect calls
     * came before.
     */
    private boolean disconnectBlocked = false;

    /**
     * Lock the disconnect to a blocked state.
     */
    public void lockDisconnect(){
        // While set, KamikazeMqttConnection.disconnect returns without disconnecting. The flag has
        // no effect on connect, logout or sendMessage.
        disconnectBlocked = true;
    }

    /**
     * Remove the block for the disconnect behavior
     */
    public void unlockDisconnect(){
        disconnectBlocked = false;
    }

    /**
     * Check if this client is in disconnect blocked state.
     * @return TRUE is this client is in a disconnect blocked state
     */
    public boolean isDisconnectBlocked() {
        return disconnectBlocked;
    }

    /**
     * Connects the Client to the remote endpoint
     * @throws Exception In case of Client errors in the connection process
     */
    public abstract void connect() throws Exception;

    /**
     * Disconnects the Client of the remote endpoint
     * @throws Exception In case of Client errors in the connection process
     */
    public abstract void disconnect() throws Exception;


    /**
     * Checks if the Client has valid credentials before start a connection
     * @return TRUE if this Kamikaze Client contains valid credentials
     */
    public abstract boolean hasValidCredentials();

    /**
     * Check if the Client is connected with the server
     * @return TRUE if the Client is connected with the server.
     * @throws Exception In case of Client errors in the connection process
     */
    public abstract boolean isConnected() throws Exception;

    /**
     * Send a logout command to the remote server.
     * @throws Exception
     */
    public abstract void logout() throws Exception;

    /**
     * Send a {@link KamikazeMessagePackage} to the remote server.
     * @throws Exception In case of Client errors in the connection process.
     */
    public abstract void sendMessage(KamikazeMessagePackage pck) throws Exception;

}
