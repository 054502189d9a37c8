/*
 * Routes each parsed message to a handler by its type. Conversation and group messages go to a
 * conversation processor. Text, audio, video and unlisted types go to a message processor.
 * Presence and actions go straight to the client callback, and delivery receipts go to
 * messageDelivered. Where a branch checks the monitored flag, monitored messages take the
 * monitored processors and all others take the plain ones. Sent and failed notices get their state
 * set here before the message processor handles them and the client callback is told. Callbacks
 * must be registered through this class so that every sub-processor shares them.
 */
package com.drabeza.android.potsdam.business.chat;

import android.content.Context;
import android.util.Log;

import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessagePresence;
import com.drabeza.android.potsdam.business.callback.PotsdamClientCallback;
import com.drabeza.android.potsdam.business.callback.PotsdamSupervisorVerifier;
import com.drabeza.android.potsdam.business.conversation.PotsdamConversationMonitoredProcessor;
import com.drabeza.android.potsdam.business.conversation.PotsdamConversationProcessor;
import com.drabeza.android.potsdam.business.message.PotsdamMessageMonitoredProcessor;
import com.drabeza.android.potsdam.business.message.PotsdamMessageProcessor;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

/**
 * Messages routing
 * 
 */
public class PotsdamChatProcessor {

	private static final String LOG_TAG = PotsdamChatProcessor.class.getSimpleName();
	
	private Context mContext;

	// Processors
	protected PotsdamClientCallback mClientCallback;
	/**
	 * The four sub-processors are built once in the constructor, each with the same context.
	 */
	private PotsdamMessageProcessor mPotsdamMessageProcessor;
	private PotsdamConversationProcessor mConversationsProcessor;
	private PotsdamMessageMonitoredProcessor mMessageProcessorMonitored;
	private PotsdamConversationMonitoredProcessor mConversationMonitoredProcessor;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PotsdamChatProcessor(Context context) {
		this.mContext = context;

		mPotsdamMessageProcessor = new PotsdamMessageProcessor(this.mContext);
		mConversationsProcessor = new PotsdamConversationProcessor(
				this.mContext);
		mMessageProcessorMonitored = new PotsdamMessageMonitoredProcessor(
				this.mContext);
		mConversationMonitoredProcessor = new PotsdamConversationMonitoredProcessor(
				this.mContext);
	}

	/**
	 * Processor for delivery failed message
	 * 
	 * @param potsdamMessage
	 *            received {@link PotsdamMessage}
	 */
	public void messageDeliveryFailed(PotsdamMessage potsdamMessage) {
		// The state is set first, so both the message processor and the callback receive the
		// message already marked FAILED.
		potsdamMessage.setState(PotsdamMessageState.FAILED);

		mPotsdamMessageProcessor.processDeliveryFail(potsdamMessage);

		if (mClientCallback != null) {
			mClientCallback.onMessageDeliveryFailed(potsdamMessage);
		}
	}

	/**
	 * Processor for delivered message
	 * 
	 * @param potsdamMessage
	 *            received {@link PotsdamMessage}
	 */
	public void messageDelivered(PotsdamMessage potsdamMessage) {
		// Only the message processor handles delivery receipts; no client callback is made here.
		mPotsdamMessageProcessor.processDeliverySuccess(potsdamMessage);
	}

	/**
	 * Processor for sent messages
	 * 
	 * @param potsdamMessage
	 */
	public void messageSent(PotsdamMessage potsdamMessage) {
		potsdamMessage.setState(PotsdamMessageState.SENT_TO_SERVER);

		// The processor's return value replaces the local reference, so the callback gets whatever
		// message the processor hands back.
		potsdamMessage = mPotsdamMessageProcessor
				.processSent(potsdamMessage);

		if (mClientCallback != null) {
			mClientCallback.onMessageSent(potsdamMessage);
		}
	}

	/**
	 * Processor for received messages
	 * 
	 * @param potsdamMessage
	 *            received {@link PotsdamMessage}
	 */
	public void messageReceived(PotsdamMessage potsdamMessage) {
		try {
			// Route by message type
			switch (potsdamMessage.getType()) {
			case GROUP_CREATE:
				mConversationsProcessor
						.processGroupCreate(potsdamMessage);
				break;

			case CONVERSATIONS:
				// The cast relies on the parsed message for this type being a
				// PotsdamMessageConversations; a ClassCastException would be caught below and
				// logged.
				PotsdamMessageConversations potsdamMessageConversations = (PotsdamMessageConversations) potsdamMessage;
				
				if (!potsdamMessageConversations.isMonitored()) {
					mConversationsProcessor.processConversations(potsdamMessageConversations);
					
				} else {
					mConversationMonitoredProcessor.processConversations(potsdamMessageConversations);
				}
				break;

			case GROUP_LEAVE:
				mConversationsProcessor
						.processGroupLeave(potsdamMessage);
				break;

			case PRESENCE:
				// Presence messages reach no processor; they go only to the listener, if one is
				// registered.
				if (mClientCallback != null) {
					mClientCallback
							.onPresenceReceived((PotsdamMessagePresence) potsdamMessage);
				}
				break;
				
			// Audio and video first get media processing for their type; then all three take the
			// same monitored-or-plain path, so a media message passes through two processor calls.
			case TEXT:
			case AUDIO:
			case VIDEO:
				if(potsdamMessage.getType().equals(PotsdamMessageType.AUDIO)) {
					mPotsdamMessageProcessor
					.processMediaMessages(potsdamMessage, PotsdamMessageType.AUDIO);
				}
				
				if(potsdamMessage.getType().equals(PotsdamMessageType.VIDEO)) {
					mPotsdamMessageProcessor
					.processMediaMessages(potsdamMessage, PotsdamMessageType.VIDEO);
				}
				
				// The plain processor gets null as its second argument here and in the default
				// branch.
				if(!potsdamMessage.isMonitored()) {
					mPotsdamMessageProcessor.processMessage(potsdamMessage, null);
					
				} else {
					mMessageProcessorMonitored.processMonitored(potsdamMessage);
				}
				
				break;
				
			// Handled through the public messageDelivered, the same entry used outside this
			// switch.
			case DELIVERED:
				messageDelivered(potsdamMessage);
				break;

			case MESSAGE_ACTION:
				if (mClientCallback != null) {
					mClientCallback.onMessageAction((PotsdamMessageAction) potsdamMessage);
				}
				break;
				
			// Any type not listed above takes the same monitored-or-plain path as text, without
			// media processing.
			default:
				if(!potsdamMessage.isMonitored()) {
					mPotsdamMessageProcessor.processMessage(potsdamMessage, null);
					
				} else {
					mMessageProcessorMonitored.processMonitored(potsdamMessage);
				}
				break;
			}

		} catch (Exception e) {
			// Any exception from routing or from a handler is logged and swallowed, so it never
			// propagates back to the connection callback that called messageReceived.
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Register a clientCallBack for callback receive message
	 * 
	 * @param clientCallback
	 *            callback
	 */
	public void registerClientCallback(PotsdamClientCallback clientCallback) {
		// Every sub-processor gets the same callback before this class keeps it for presence,
		// action, sent and failed notices.
		mConversationsProcessor.registerClientCallback(clientCallback);
		mPotsdamMessageProcessor.registerClientCallback(clientCallback);
		mConversationMonitoredProcessor.registerClientCallback(clientCallback);
		mMessageProcessorMonitored.registerClientCallback(clientCallback);
		
		mClientCallback = clientCallback;
	}
	
	public void registerSupervisorVerifier(PotsdamSupervisorVerifier potsdamSupervisorVerifier) {
		// Only the two monitored processors take the verifier; the plain ones never receive it.
		mMessageProcessorMonitored.registerSupervisorVerifier(potsdamSupervisorVerifier);
		mConversationMonitoredProcessor.registerSupervisorVerifier(potsdamSupervisorVerifier);
	}
}
