/*
 * Wraps a PotsdamConversation between the local user and a recipient. Depending on isMonitored, it
 * reads from the chat manager's local store or from monitored DAOs keyed by the from-user's id.
 * The constructor loads the conversation by recipient id or creates an empty one, so conversation
 * is non-null afterwards. Local messages are read from the database on first use, converted to
 * PKTMessage and kept in localMessages for backward paging. loadHistoryMessages instead asks the
 * chat manager to fetch older history.
 */
package com.drabeza.playkids.talk.model;

import android.text.TextUtils;
import android.util.Log;

import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGetHistory;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationMonitoredDAO;
import com.drabeza.android.potsdam.data.dao.message.MessageMonitoredDAO;
import com.drabeza.playkids.talk.PKTApplication;
import com.drabeza.playkids.talk.utils.PKTMessageUtils;

import java.util.ArrayList;
import java.util.Date;

public class PKTConversation {

	private final String LOG_TAG = PKTConversation.class.getSimpleName();

	PKTUser from;
	PKTUser to;
	boolean isMonitored;
	PotsdamConversation conversation;

	ArrayList<PKTMessage> localMessages;

	/**
	 * to must be non-null; from is dereferenced here only in the monitored case.
	 */
	public PKTConversation(final PKTUser from, final PKTUser to, final boolean isMonitored) {
		if (!isMonitored)
		{
			conversation = PotsdamChatManager.getInstance().potsdamConversationBO().fetchLocalConversation(to.id());
		}
		else
		{
			ConversationMonitoredDAO conversationDAO = new ConversationMonitoredDAO(PKTApplication.getAppContext(), from.id());
			conversation = conversationDAO.query(to.id());
		}

		if (conversation == null) {
			conversation = new PotsdamConversation(to.id());
		}

		this.from = from;
		this.to = to;
		this.isMonitored = isMonitored;

	}

	public Integer getUnreadCount(){
		return conversation.unreadCount();
	}

	public PKTMessage getLastMessage(){
		// Builds a new PKTMessage on every call, so two calls return distinct objects.
		return conversation.lastMessage() != null ? new PKTMessage(conversation.lastMessage()) : null;
	}

	public long getLastUpdate(){
		return conversation.lastUpdate();
	}

	public boolean isMessageOutgoing(PKTMessage message) {
		return TextUtils.equals(message.getFromId(), this.from.id());
	}

	public void clearUnread() {
		// Goes through the non-monitored conversation business object whatever isMonitored is.
		PotsdamChatManager.getInstance().potsdamConversationBO().updateUnreadCount(conversation.id(), 0);
	}

	/**
	 * Messages that fail conversion are logged and dropped, so the result can be shorter than the
	 * stored rows.
	 */
	ArrayList<PKTMessage> loadMessagesFromDatabase() {
		java.util.List<PotsdamMessage> potsdamMessages = null;

		if (!isMonitored)
		{
			potsdamMessages = PotsdamChatManager.getInstance().potsdamMessageBO().fetchLocalMessages(conversation.id());
		}
		else
		{
			MessageMonitoredDAO messageDAO = new MessageMonitoredDAO(PKTApplication.getAppContext(), from.id());
			potsdamMessages = messageDAO.query(conversation.id(), true);
		}

		ArrayList<PKTMessage> result = new ArrayList<PKTMessage>();

		for (PotsdamMessage msg : potsdamMessages)
		{
			PKTMessage pktMsg = PKTMessageUtils.potsdamMessageToPKTMessage(msg);
			if (pktMsg != null)
			{
				result.add(pktMsg);
			}
			else
			{
				Log.e(LOG_TAG, "error converting PotsdamMessage to PKTMessage");
			}
		}

		return result;
	}

	/**
	 * Walks the cached list from its last element backwards, collecting up to limit messages
	 * strictly before date. With stored times 1,2,3,4, a date of 4 and a limit of 2, the result is
	 * [3,2]. A limit of zero or less gives an empty list.
	 */
	public ArrayList<PKTMessage> loadLocalMessagesBefore(Date date, int limit) {
		ArrayList<PKTMessage> messages = new ArrayList<PKTMessage>();

		if (this.localMessages == null) {
			this.localMessages = this.loadMessagesFromDatabase();
		}

		int countAdded = 0;
		for (int i = this.localMessages.size() - 1; i >= 0 && countAdded < limit; i--) {
			PKTMessage message = this.localMessages.get(i);
			if (message.getDate().before(date)) {
				messages.add(message);
				countAdded++;
			}			
		}
		return messages;
	}

	public boolean isMessageFromConversation(PKTMessage message) {
		String userId = this.getFrom().id();
		String recipientId = this.getTo().id();
		String messageFrom = message.getFromId();
		String messageTo = message.getTo();

		boolean result = false;

		// message and conversation both not monitored:
		//  - check if message.from is equal to the recipient of this conversation -- sent to me
		//  - check if message.to is equal to the recipient of this conversation -- sent by me

		if ((message.isMonitored() == false && this.isMonitored == false) && 
				(TextUtils.equals(recipientId, messageFrom) || TextUtils.equals(recipientId, messageTo))) {
			result = true;
		}


		
		// message and conversation both monitored:
		//  - check if message.from is equal to the user id and message.to is equal to the recipient of this conversation
		//  - or message.from is equal to the recipient of this conversation and message.to is equal to the user id
		if (message.isMonitored() == true && this.isMonitored == true) {
			result = (TextUtils.equals(userId, messageFrom) && TextUtils.equals(recipientId, messageTo)) || (TextUtils.equals(userId, messageTo) && TextUtils.equals(recipientId, messageFrom));
		}

		return result;
	}

	/**
	 * Any exception from the fetch is logged and swallowed, so the caller gets no failure signal
	 * and nothing is returned here.
	 */
	public void loadHistoryMessages(Date date, int limit) {
		if (limit > 0) {
			try
			{
				PotsdamChatManager.getInstance().potsdamConversationBO().fetchConversationMessageHistory(conversation, this.from.id(), PotsdamMessageGetHistory.Direction.BEFORE, date.getTime(), limit);
			}
			catch (Exception ex)
			{
				Log.d(LOG_TAG, "Error fetching conversation history");
			}
		}
	}

	public boolean isConversationOlder(PKTConversation c) {
		// True when c was updated earlier than this conversation; equal timestamps give false.
		return (c.conversation.lastUpdate() < this.conversation.lastUpdate());
	}

	public PKTUser getFrom() {
		return from;
	}

	public void setFrom(PKTUser from) {
		this.from = from;
	}

	public PKTUser getTo() {
		return to;
	}

	public void setTo(PKTUser to) {
		this.to = to;
	}

}
