package com.drabeza.android.potsdam.business.callback;

import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupLeave;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessagePresence;

/**
 * Use this callback to receive messages and presence updates
 * 
 */
public interface PotsdamClientCallback {

	/**
	 * Callback to indicate that a message was sent successfully to the chat
	 * server. The state of this message will be {@link PotsdamMessageState#SENT_TO_SERVER}
	 * 
	 * @param message
	 */
	void onMessageSent(PotsdamMessage message);
	
	/**
	 * Callback to indicate that a message failed to be sent to the chat
	 * server. The state of this message will be {@link PotsdamMessageState#FAILED}
	 * 
	 * @param message
	 */
	void onMessageDeliveryFailed(PotsdamMessage message);
	
	/**
	 * Use callback to receive an new message. It should return the updated
	 * Conversation.
	 * 
	 * @param Conversation
	 * @param message
	 */
	void onMessageReceived(PotsdamConversation Conversation, PotsdamMessage message);

	/**
	 * Use callback to receive an message from Conversation History. It should
	 * return the Conversation of recovered message.
	 * 
	 * @param conversation
	 * @param message
	 */
	void onMessageHistoryReceived(PotsdamConversation conversation, PotsdamMessage message);
	
	/**
	 * Use callback to receive an message from Conversation Pending. It should
	 * return the Conversation of recovered message.
	 * 
	 * @param conversation
	 * @param message
	 */
	void onMessagePendingReceived(PotsdamConversation conversation, PotsdamMessage message);

	/**
	 * Callback to indicate that a message received a custom action. It will
	 * contain the message ID and the desired action.
	 * 
	 * @param messageAction
	 */
	void onMessageAction(PotsdamMessageAction messageAction);

	/**
	 * Callback to indicate that a group conversation was created.
	 * 
	 * @param conversation
	 */
	void onGroupCreated(PotsdamConversation conversation);

	/**
	 * Callback to indicate that this device user was removed from the
	 * conversation. An {@link PotsdamMessageGroupLeave} will be provided.
	 * 
	 * @param groupLeave
	 */
	void onGroupRemoved(PotsdamMessageGroupLeave groupLeave);

	/**
	 * Presence update for the specified Conversation and participant.
	 * 
	 * @param presence
	 */
	void onPresenceReceived(PotsdamMessagePresence presence);

	/**
	 * Callback to indicate that {@link PotsdamMessageConversations} were
	 * received. Use this callback to update your UI with any new
	 * Conversation statuses.
	 * 
	 * @param messageConversations
	 *            the received conversations message
	 */
	void onConversationsReceived(PotsdamMessageConversations messageConversations);

}
