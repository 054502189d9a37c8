/*
 * Message of type MUTE_CONVERSATION. Both constructors mark it RECEIVED instead of keeping the
 * parent's state, and the class also declares the PotsdamEntityDatabase interface. The recipient
 * is passed on as given, and no conversation id is set here.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

public class PotsdamMessageMuteConversation extends PotsdamMessage implements PotsdamEntityDatabase {

    public PotsdamMessageMuteConversation() {
        setType(PotsdamMessageType.MUTE_CONVERSATION);
        setState(PotsdamMessageState.RECEIVED);
    }

    public PotsdamMessageMuteConversation(String from, String to, Date date) {
        super(from, to, date, PotsdamMessageType.MUTE_CONVERSATION);
        setState(PotsdamMessageState.RECEIVED);
    }
}
