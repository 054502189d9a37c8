/*
 * Message that carries only the GET_PENDING type, set by both constructors: the empty one calls
 * setType, and the other passes sender, recipient and date to the parent.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

public class PotsdamMessageGetPending extends PotsdamMessage {

    public PotsdamMessageGetPending() {
        setType(PotsdamMessageType.GET_PENDING);
    }

    public PotsdamMessageGetPending(String fromId, String to, Date date) {
        super(fromId, to, date, PotsdamMessageType.GET_PENDING);
    }
}
