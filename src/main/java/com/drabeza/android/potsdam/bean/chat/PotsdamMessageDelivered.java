package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

/**
 * <p>
 * Message of state delivered.
 * </p>
 *
 */
public class PotsdamMessageDelivered extends PotsdamMessage implements PotsdamEntityDatabase {

    /**
     * The DELIVERED state must be set after super(), which sets PENDING.
     */
    public PotsdamMessageDelivered() {
        super();
        setType(PotsdamMessageType.DELIVERED);
        setState(PotsdamMessageState.DELIVERED);
    }

    /**
     * A receipt for the message messageId, which it carries as its own id.
     */
    public PotsdamMessageDelivered(String fromId, String to, Date date,
                                   String messageId) {
        super(fromId, to, date, PotsdamMessageType.DELIVERED);
        setId(messageId);
        setState(PotsdamMessageState.DELIVERED);
    }

}
