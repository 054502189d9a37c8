package com.drabeza.android.potsdam.enums;

/**
 * Types of conversation. Chat is a one to one conversation and
 * group is a multi user chat conversation.
 */
public enum PotsdamConversationType {
    /**
     * PUBLIC is a third kind, beside one-to-one and group conversations.
     */
    CHAT, GROUP, PUBLIC
}
