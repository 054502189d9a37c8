/*
 * Message of type UNMUTE_CONVERSATION, marked RECEIVED by both constructors.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

public class PotsdamMessageUnmuteConversation extends PotsdamMessage implements PotsdamEntityDatabase {

    public PotsdamMessageUnmuteConversation() {
        setType(PotsdamMessageType.UNMUTE_CONVERSATION);
        setState(PotsdamMessageState.RECEIVED);
    }

    /**
     * The conversation id comes from its own argument rather than from the recipient, so the
     * target conversation and the to field can differ.
     */
    public PotsdamMessageUnmuteConversation(String from, String to, Date date, String conversation) {
        super(from, to, date, PotsdamMessageType.UNMUTE_CONVERSATION);
        setConversationId(conversation);
        setState(PotsdamMessageState.RECEIVED);
    }
}
