/*
 * Message of type USER_SETTINGS that carries the ids of the muted conversations as an array kept
 * by reference.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

public class PotsdamMessageUserSettings extends PotsdamMessage {

    private String[] mutedConversations;

    /**
     * Leaves sender, recipient and date unset, and sets the type after storing the array.
     */
    public PotsdamMessageUserSettings(String[] mutedConversations) {
        this.mutedConversations = mutedConversations;
        setType(PotsdamMessageType.USER_SETTINGS);
    }

    /**
     * Fills the parent's fields through setters instead of calling a parent constructor with
     * arguments, then sets the type.
     */
    public PotsdamMessageUserSettings(String from, String to, Date date, String[] mutedConversations) {
        setFromId(from);
        setTo(to);
        setDate(date);
        this.mutedConversations = mutedConversations;
        setType(PotsdamMessageType.USER_SETTINGS);
    }

    public String[] getMutedConversations() {
        return mutedConversations;
    }

    /**
     * Replacing the list also sets the type again, so after any update the message is of type
     * USER_SETTINGS.
     */
    public void setMutedConversations(String[] mutedConversations) {
        this.mutedConversations = mutedConversations;
        setType(PotsdamMessageType.USER_SETTINGS);
    }
}
