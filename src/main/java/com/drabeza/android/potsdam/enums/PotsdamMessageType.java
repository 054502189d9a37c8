/*
 * Enumerates message kinds: content such as text, image, audio and video, plus requests and
 * replies for conversations, presence, history, groups and settings.
 */
package com.drabeza.android.potsdam.enums;

/**
 * 
 * List of possible message types.
 * 
 */
public enum PotsdamMessageType {
    AUDIO, 
    GET_CONVERSATIONS, 
    CONVERSATIONS, 
    DELIVERED, 
    GET_PRESENCE,
    GET_PENDING,
    GROUP, 
    GROUP_CREATE, 
    GROUP_MODIFY,
    GROUP_LEAVE,
    IMAGE,
    MUTE_CONVERSATION,
    PRESENCE, 
    TEXT, 
    MESSAGE_ACTION, 
    UNMUTE_CONVERSATION,
    USER_SETTINGS, 
    VIDEO,
    WELCOME,
    GET_HISTORY,
}
