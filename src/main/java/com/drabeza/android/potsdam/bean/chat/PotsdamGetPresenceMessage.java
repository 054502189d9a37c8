package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

/**
 * <p>
 * Message to get the presence info of a contact.
 * </p>
 *
 */
public class PotsdamGetPresenceMessage extends PotsdamMessage {

	public PotsdamGetPresenceMessage() {
		setType(PotsdamMessageType.GET_PRESENCE);
	}

	/**
	 * The date must be non-null, because the parent calls getTime() on it.
	 */
	public PotsdamGetPresenceMessage(String fromId, String to, Date date) {
		super(fromId, to, date, PotsdamMessageType.GET_PRESENCE);
	}

}
