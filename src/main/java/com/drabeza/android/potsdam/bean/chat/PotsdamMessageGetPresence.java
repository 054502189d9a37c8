/*
 * Message that carries only the GET_PRESENCE type; the empty constructor sets the type afterwards,
 * and the other hands it to the parent with sender, recipient and date.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

public class PotsdamMessageGetPresence extends PotsdamMessage {

    public PotsdamMessageGetPresence() {
        setType(PotsdamMessageType.GET_PRESENCE);
    }

    public PotsdamMessageGetPresence(String fromId, String to, Date date) {
        super(fromId, to, date, PotsdamMessageType.GET_PRESENCE);
    }
}
