/*
 * Copies messages that involve a monitored user into that user's own store by reusing
 * PotsdamMessageProcessor's processing with the DAOs swapped for monitored ones. A registered
 * PotsdamSupervisorVerifier decides which user ids are monitored; until one is registered,
 * processMonitored does nothing. When both sender and recipient are monitored, the message is
 * processed twice, once for each side, each time with the other party as the conversation id.
 */
package com.drabeza.android.potsdam.business.message;

import android.content.Context;

import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.business.callback.PotsdamSupervisorVerifier;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationMonitoredDAO;
import com.drabeza.android.potsdam.data.dao.message.MessageMonitoredDAO;

public class PotsdamMessageMonitoredProcessor extends PotsdamMessageProcessor {
	
	private PotsdamSupervisorVerifier mPotsdamSupervisorVerifier;

	public PotsdamMessageMonitoredProcessor(Context context) {
		super(context);
	}
	
	/**
	 * Register a verifier that tells which users are monitored
	 * @param potsdamSupervisorVerifier
	 */
	public void registerSupervisorVerifier(PotsdamSupervisorVerifier potsdamSupervisorVerifier) {
		this.mPotsdamSupervisorVerifier = potsdamSupervisorVerifier;
	}

	public void processMonitored(PotsdamMessage message) {
		if(mPotsdamSupervisorVerifier != null) {
			// For a monitored sender the copy is filed under the sender with the recipient as the
			// conversation. The check below does the reverse for a monitored recipient.
			if(mPotsdamSupervisorVerifier.isMonitored(message.getFromId())) {
				processMonitored(message, message.getFromId(), message.getTo());
			}
			if(mPotsdamSupervisorVerifier.isMonitored(message.getTo())) {
				processMonitored(message, message.getTo(), message.getFromId());
			}
		}
		 
	}
	
	/**
	 * This replaces the inherited mMessageDAO and mPotsdamConversationDAO fields, and they stay
	 * replaced afterwards, so later processing on this instance uses the last monitored user's
	 * DAOs. The conversation id is also written onto the message object that the caller passed in.
	 */
	private void processMonitored(PotsdamMessage message, String userMonitored, String conversationId) {
		mMessageDAO = new MessageMonitoredDAO(mContext, userMonitored);
		mPotsdamConversationDAO = new ConversationMonitoredDAO(mContext, userMonitored);
		message.setConversationId(conversationId);
		processMessage(message, conversationId);
	}

}
