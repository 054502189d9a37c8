/*
 * Message of type GROUP_LEAVE; its single constructor passes sender, recipient and date straight
 * to the parent and adds no fields.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

public class PotsdamMessageGroupLeave extends PotsdamMessage {

    public PotsdamMessageGroupLeave(String fromId, String to, Date date) {
        super(fromId, to, date, PotsdamMessageType.GROUP_LEAVE);
    }
}
