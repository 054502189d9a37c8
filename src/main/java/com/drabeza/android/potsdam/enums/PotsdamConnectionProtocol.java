package com.drabeza.android.potsdam.enums;

/**
 * Types of connection protocol to apply on your chat.
 * 
 */
public enum PotsdamConnectionProtocol {
    /**
     * Each constant names a transport the chat can connect over.
     */
    HTTP, XMPP, MQTT
}
