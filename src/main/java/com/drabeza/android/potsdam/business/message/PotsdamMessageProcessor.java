/*
 * Stores chat messages and keeps their conversations in step. processMessage resolves the
 * conversation id, creates a private conversation for a new CHAT, records the sender as a FOREIGN
 * user, inserts the message, then refreshes the conversation's last-message label, unread count
 * and titles before notifying the registered callback. Sent and delivery reports rewrite stored
 * message states, and processMediaMessages downloads audio or video on a new thread before
 * updating the message. All methods share the three DAOs built from the constructor's Context.
 */
package com.drabeza.android.potsdam.business.message;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.drabeza.android.potsdam.R;
import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAudio;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageVideo;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.callback.PotsdamClientCallback;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationDAO;
import com.drabeza.android.potsdam.data.dao.message.MessageDAO;
import com.drabeza.android.potsdam.data.dao.user.PotsdamUserDAO;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageSource;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.io.File;
import java.util.Date;

/**
 * Processor class that receives PotsdamMessage objects and stores them in
 * database
 * 
 */
public class PotsdamMessageProcessor {

	protected Context mContext;

	protected MessageDAO mMessageDAO;

	protected ConversationDAO mPotsdamConversationDAO;

	protected PotsdamUserDAO mPotsdamUserDAO;

	/**
	 * Set by registerClientCallback; while it is null, messages are still stored but no client is
	 * notified.
	 */
	private PotsdamClientCallback mCallback;

	private static final String LOG_TAG = PotsdamMessageProcessor.class
			.getSimpleName();

	public PotsdamMessageProcessor(final Context context) {
		mContext = context;
		mMessageDAO = new MessageDAO(mContext);
		mPotsdamConversationDAO = new ConversationDAO(mContext);
		mPotsdamUserDAO = new PotsdamUserDAO(mContext);
	}

	/**
	 * Writes SENT_TO_SERVER through the DAO and returns what updateState returns.
	 */
	public PotsdamMessage processSent(final PotsdamMessage message) {
		PotsdamMessageState state = PotsdamMessageState.SENT_TO_SERVER;
		return mMessageDAO.updateState(message, state);
	}

	public void processDeliveryFail(final PotsdamMessage message) {
		processDelivery(message, PotsdamMessageState.FAILED);
	}

	public void processDeliverySuccess(final PotsdamMessage message) {
		processDelivery(message, PotsdamMessageState.DELIVERED);
	}

	/**
	 * Works on the stored copy found by id rather than on the passed object, so a message with a
	 * null id, or one not in the database, changes nothing.
	 */
	private void processDelivery(final PotsdamMessage message,
			final PotsdamMessageState state) {
		String messageId = message.id();
		PotsdamMessage dbMessage = null;
		if (messageId != null) {
			dbMessage = mMessageDAO.query(messageId);
		}

		// Any state other than FAILED is recorded as DELIVERED.
		PotsdamMessageState messageState = state == PotsdamMessageState.FAILED ? PotsdamMessageState.FAILED
				: PotsdamMessageState.DELIVERED;

		if (dbMessage != null) {
			mMessageDAO.updateState(dbMessage, messageState);
		}
	}

	/**
	 * Returns at once, because the download and the database update run on a new thread, so the
	 * caller gets no signal of the result. AUDIO messages must be PotsdamMessageAudio and VIDEO
	 * ones PotsdamMessageVideo, since they are cast to those classes.
	 */
	public void processMediaMessages(final PotsdamMessage message,
			final PotsdamMessageType type) {

		if (message != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(LOG_TAG, "processAudioMessages");
					// The folder is <external storage>/<package name>/Media by default, with Audio
					// or Video in place of Media for those types. Any other type only gets that
					// folder created and an unchanged update.
					String path = Environment.getExternalStorageDirectory()
							+ "/" + mContext.getPackageName() + "/Media";

					if (type.equals(PotsdamMessageType.AUDIO)) {
						path = Environment.getExternalStorageDirectory() + "/"
								+ mContext.getPackageName() + "/Audio";
					} else if (type.equals(PotsdamMessageType.VIDEO)) {
						path = Environment.getExternalStorageDirectory() + "/"
								+ mContext.getPackageName() + "/Video";
					}

					File audioDirectory = new File(path);
					if (!audioDirectory.exists()) {
						audioDirectory.mkdirs();
					}

					if (type.equals(PotsdamMessageType.AUDIO)) {

						// The current time in milliseconds names the file, as in
						// Audio/AUDIO-<millis>.aac.
						final String audio_path = path + "/AUDIO-"
								+ (new Date()).getTime() + ".aac";

						// On a failed download the thread returns before the path is set, so the
						// stored message is not updated at all.
						if (!download(((PotsdamMessageAudio) message).getMediaFileURL(), audio_path)) {
							return;
						}

						((PotsdamMessageAudio) message)
								.setMediaFile(audio_path);
					} else if (type.equals(PotsdamMessageType.VIDEO)) {
						final String video_path = path + "/VIDEO-"
								+ (new Date()).getTime() + ".mp4";

						if (!download(((PotsdamMessageVideo) message).getMediaFileURL(), video_path)) {
							return;
						}

						((PotsdamMessageVideo) message)
								.setLocalFilePath(video_path);

						Log.d(LOG_TAG, message.toString());
					}

					mMessageDAO.update(message);
				}
			}).start();
		}
	}

	/**
	 * Writes the file at url to path and waits until it is written; false when the download
	 * fails.
	 */
	private boolean download(String url, String path) {
		// get() blocks until the file is written, so this is called only from the worker thread
		// started by processMediaMessages.
		try {
			((Builders.Any.B) Ion.with(mContext).load(url)).write(new File(path)).get();
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Download of " + url + " failed", e);
			return false;
		}
	}

	/**
	 * A null or empty conversationId is derived. A message addressed to the current user is filed
	 * under its sender, and any other message under its recipient. Every exception is logged and
	 * swallowed, so a failure partway keeps the writes already made and sends no callback.
	 */
	public void processMessage(final PotsdamMessage message, String conversationId) {
		try {

			String userId = PotsdamChatManager.getInstance().getUserId();

			if (conversationId == null
					|| TextUtils.isEmpty(conversationId)) {
				if (message.getTo().equals(userId)) {// received message
					conversationId = message.getFromId();
				} else {// sent message
					conversationId = message.getTo();

					// Only this derived-id path marks the current user's own messages
					// SENT_TO_SERVER. When an id is supplied, the state is kept.
					if (message.getFromId().equals(userId)) {
						message.setState(PotsdamMessageState.SENT_TO_SERVER);
					}
				}
			}
			message.setConversationId(conversationId);

			// update conversation
			final PotsdamConversation conversation = mPotsdamConversationDAO
					.query(conversationId);
			// An existing conversation is passed back to update as read. A missing one is created
			// only for CHAT messages, so other types are stored without a conversation.
			if (conversation != null) {
				mPotsdamConversationDAO.update(conversation);
			} else {
				if (message.getConversationType() == PotsdamConversationType.CHAT) {
					PotsdamConversation newConversation = new PotsdamConversation(
							conversationId);
					newConversation
							.setConversationType(PotsdamConversation.ConversationType.PRIVATE);
					newConversation.setMonitored(message.isMonitored());

					// The title is the stored user's first name, or the conversation id when that
					// user is unknown.
					PotsdamUser dbUser = mPotsdamUserDAO.query(conversationId);
					if (dbUser != null) {
						newConversation.setTitle(dbUser.firstName());
					} else {
						newConversation.setTitle(conversationId);
					}

					mPotsdamConversationDAO.insert(newConversation);
				}
			}

			// Add the user identifier if it does not exist
			String senderId = message.getFromId();
			// This placeholder is built from the sender id alone, with the id as first name and an
			// empty last name.
			PotsdamUser user = new PotsdamUser();
			user.setId(senderId);
			user.setFirstName(senderId);
			user.setType(PotsdamUser.UserType.FOREIGN);
			user.setLastName("");
			mPotsdamUserDAO.insertOrIgnore(user);

			// insert message
			mMessageDAO.insert(message);

			// TEXT gives the message text, IMAGE, AUDIO and VIDEO each give a localized word, and
			// any other type gives an empty label.
			String messageLabel = getLabelLastMessage(mContext, message);
			PotsdamConversation updateConversation = mPotsdamConversationDAO
					.updateLastMessage(message.getConversationId(),
							messageLabel, message.getDateInMillis());

			updateUnreadMessage(message);
			mPotsdamConversationDAO.updateUnknownTitles();

			// send notification to client
			dispatchCallback(updateConversation, message);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "processMessage failed", ex);
		}
	}

	/**
	 * HISTORY messages are left out of the unread count; every other source triggers
	 * updateUnreadCount.
	 */
	private void updateUnreadMessage(final PotsdamMessage message) {
		// Update unread messages
		if (message.getSource() != PotsdamMessageSource.HISTORY) {
			mPotsdamConversationDAO.updateUnreadCount(message
					.getConversationId());
		}
	}

	private String getLabelLastMessage(final Context context,
			final PotsdamMessage message) {
		String messageLabel = "";

		if (message.getType() == PotsdamMessageType.TEXT) {
			messageLabel = ((PotsdamMessageText) message).getText();
		} else if (message.getType() == PotsdamMessageType.IMAGE) {
			messageLabel = context.getString(R.string.image);
		} else if (message.getType() == PotsdamMessageType.AUDIO) {
			messageLabel = context.getString(R.string.audio);
		} else if (message.getType() == PotsdamMessageType.VIDEO) {
			messageLabel = context.getString(R.string.video);
		}

		return messageLabel;
	}

	/**
	 * HISTORY and PENDING sources reach their own callback methods; all others go to
	 * onMessageReceived.
	 */
	private void dispatchCallback(final PotsdamConversation conversation,
			final PotsdamMessage message) {
		if (mCallback != null) {
			switch (message.getSource()) {
			case HISTORY:
				mCallback.onMessageHistoryReceived(conversation, message);
				break;
			case PENDING:
				mCallback.onMessagePendingReceived(conversation, message);
				break;
			default:
				mCallback.onMessageReceived(conversation, message);
				break;
			}
		}
	}

	/**
	 * Replaces any earlier callback; passing null turns notifications off.
	 */
	public void registerClientCallback(final PotsdamClientCallback callback) {
		mCallback = callback;
	}

	@SuppressWarnings("unused")
	private boolean isNewMessage(final PotsdamMessage message) {
		long savedHistoryTime = mPotsdamConversationDAO
				.loadSavedHistoryRequestTime();
		return (savedHistoryTime <= message.getDateInMillis() || message
				.getSource() == PotsdamMessageSource.PENDING);
	}

}
