/*
 * Handles outgoing chat messages. Each message is stored in the local message table, its
 * conversation's last-message label and timestamp are updated, and it is handed to
 * PotsdamChatManager for sending. Image, audio and video messages first go through an upload
 * processor that is created on first use; the upload callback stores the returned URL and only
 * then sends. Send and upload errors are logged and mark the stored message FAILED instead of
 * being thrown to the caller. Resends reuse a stored URL when there is one, so the upload is
 * skipped; otherwise they reopen the local file and upload again.
 */
package com.drabeza.android.potsdam.business.message;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drabeza.android.potsdam.R;
import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAction;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageAudio;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGetPresence;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageImage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageText;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageVideo;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.business.conversation.PotsdamConversationBO;
import com.drabeza.android.potsdam.business.processor.ImageUtils;
import com.drabeza.android.potsdam.business.processor.OnCompletedUpload;
import com.drabeza.android.potsdam.business.processor.PotsdamMediaAudioUploadProcessor;
import com.drabeza.android.potsdam.business.processor.PotsdamMediaImageUploadProcessor;
import com.drabeza.android.potsdam.business.processor.PotsdamMediaVideoUploadProcessor;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationDAO;
import com.drabeza.android.potsdam.data.dao.message.MessageDAO;
import com.drabeza.android.potsdam.data.dao.user.PotsdamUserDAO;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;
import com.drabeza.android.potsdam.transformer.ImageMediaTransformer;
import com.drabeza.android.potsdam.utils.PotsdamLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class PotsdamMessageBO {
	
	private static final String LOG_TAG = PotsdamMessageBO.class.getSimpleName();
	
	/**
	 * These three processors start as null and are built by their getters on first call, then
	 * reused for later uploads.
	 */
	private PotsdamMediaImageUploadProcessor mediaImageProcessor;
	private PotsdamMediaAudioUploadProcessor mPotsdamMediaAudioUploadProcessor;
	private PotsdamMediaVideoUploadProcessor mPotsdamMediaVideoUploadProcessor;
	private PotsdamConversationBO mPotsdamConversationBO;
	private PotsdamUserDAO mPotsdamUserDAO;
	private MessageDAO mMessageDAO;
	private Context mContext;
	
	private ImageMediaTransformer mImageMediaTransformer;

	public PotsdamMessageBO(Context context) {
		this.mPotsdamConversationBO = new PotsdamConversationBO(context);
		this.mPotsdamUserDAO = new PotsdamUserDAO(context);
		this.mImageMediaTransformer = new ImageMediaTransformer();
		this.mMessageDAO = new MessageDAO(context);
		this.mContext = context;
		
	}


	/**
	 * It returns all messages from a local database (SQLite)
	 */
	public List<PotsdamMessage> fetchLocalMessages() {
		return mMessageDAO.queryAll();
	}

	/**
	 * It returns a list of messages from a local database (SQLite)
	 */
	public List<PotsdamMessage> fetchLocalMessages(String conversationId) {
		return mMessageDAO.query(conversationId, true);
	}
	
	/**
	 * Return a processor for upload a Image for Amazon S3 services
	 */
	public PotsdamMediaImageUploadProcessor getMediaImageProcessor() {
		if (mediaImageProcessor == null) {
			mediaImageProcessor = new PotsdamMediaImageUploadProcessor();
		}
		return mediaImageProcessor;
	}
	
	public PotsdamMediaAudioUploadProcessor getPotsdamMediaAudioUploadProcessor() {
		if (mPotsdamMediaAudioUploadProcessor == null) {
			mPotsdamMediaAudioUploadProcessor = new PotsdamMediaAudioUploadProcessor();
		}
		return mPotsdamMediaAudioUploadProcessor;
	}
	
	public PotsdamMediaVideoUploadProcessor getPotsdamMediaVideoUploadProcessor() {
		if (mPotsdamMediaVideoUploadProcessor == null) {
			mPotsdamMediaVideoUploadProcessor = new PotsdamMediaVideoUploadProcessor();
		}
		return mPotsdamMediaVideoUploadProcessor;
	}
	
	/**
	 * send a broadcast message
	 * @param potsdamMessage
	 */
	public void sendPublicMessage(PotsdamMessage potsdamMessage) {
		// Exceptions are only logged. Nothing is persisted here, so no stored state changes on
		// failure.
		try
		{
			PotsdamChatManager.getInstance().sendPublicMessage(potsdamMessage);
		}
		catch (Exception ex)
		{
			PotsdamLog.e(LOG_TAG, "sendPublicMessage(potsdamMessage)", (ex != null ? ex.getMessage() : ""));
		}
	}
	
	/**
	 * send a direct message
	 * @param potsdamMessage
	 */
	public void sendMessage(PotsdamMessage potsdamMessage) {
		try
		{
			PotsdamChatManager.getInstance().sendMessage(potsdamMessage);
		}
		catch (Exception ex)
		{
			PotsdamLog.e(LOG_TAG, "sendMessage(potsdamMessage)", (ex != null ? ex.getMessage() : ""));
		}
	}

	/**
	 * persist locally on the SQLite DB and update its conversation
	 * @param message
	 */
	private void persistMessage(PotsdamMessage message) {
		// The message row is inserted before the conversation is updated, and the conversation is
		// looked up by the message's to field.
		mMessageDAO.insert(message);
		
		String lastTextMessage = getLabelLastMessage(mContext, message); 
		long lastUpdate = message.getDateInMillis();
		
		if (mPotsdamConversationBO.fetchLocalConversation(message.getTo()) != null) {
			mPotsdamConversationBO.updateLastMessage(message.getTo(), lastTextMessage, lastUpdate);
		} else {
			// A missing conversation is created only for CHAT messages. For any other conversation
			// type, only the message row is written.
			if (message.getConversationType() == PotsdamConversationType.CHAT) {
				PotsdamConversation conversation = new PotsdamConversation(message.getTo());
				conversation.setLastMessage(lastTextMessage);
				conversation.setLastUpdate(lastUpdate);
				conversation.setConversationType(PotsdamConversation.ConversationType.PRIVATE);
				// The title falls back to the conversation id when no user is stored. Placeholder
				// users made by PotsdamParticipantBO carry their id as first name, so for them the
				// title is the id either way.
				PotsdamUser potsdamUser = mPotsdamUserDAO.query(conversation.id());
				if (potsdamUser != null) {
					conversation.setTitle(potsdamUser.firstName());
				} else {
					conversation.setTitle(conversation.id());
				}
				new ConversationDAO(mContext).insert(conversation);
			} 
		}
	}

	/**
	 * persist and send a message
	 * @param message
	 */
	public void persistAndSendMessage(PotsdamMessage message) {
		// Persisting before sending means a send exception can mark the already stored row FAILED.
		persistMessage(message);
		try {
			PotsdamChatManager.getInstance().sendMessage(message);
		} catch (Exception e) { 
			PotsdamLog.e(LOG_TAG, "persistAndSendMessage(message)", (e != null ? e.getMessage() : ""));
			mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
		}
		
	}
	
	/**
	 * persist message and send image
	 * 
	 * @param message
	 * @param imagePath
	 */
	public void persistAndSendImageMessage(PotsdamMessageImage message, String imagePath) {
		// The transformed bytes are written through saveBitmap to the same path and are also
		// uploaded from memory. The thumbnail goes into the media file, and the path is kept as
		// the local file path so resendImageMessage can reopen it.
		byte[] transformedImage = mImageMediaTransformer.transform(imagePath);
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(transformedImage);
		ImageUtils.saveBitmap(imagePath, transformedImage);
		message.setMediaFile(mImageMediaTransformer.processThumb(imagePath));
		message.setLocalFilePath(imagePath);
		persistMessage(message);
		uploadImageMessage(mContext, message, byteArrayInputStream);
	}
	
	
	public void persistAndSendAudioMessage(final PotsdamMessageAudio message, final String audioPath) {
		try {
			// The file is opened before anything is persisted. If the path cannot be opened, the
			// message is neither stored nor uploaded and the error is only logged. For audio the
			// path itself goes into the media file, which is the field resendAudioMessage reads
			// back.
			FileInputStream fileInputStream = new FileInputStream(audioPath);
			message.setMediaFile(audioPath);
			persistMessage(message);
			uploadAudioMessage(message, fileInputStream);
		} catch (FileNotFoundException e) {
			PotsdamLog.e(LOG_TAG, "persistAndSendAudioMessage(message,audioPath)", (e != null ? e.getMessage() : ""));
		}	
	}

	


	public void persistAndSendVideoMessage(PotsdamMessageVideo message, String videoPath) {
		try {
			// Same order as the audio case. Here the media file holds the video thumbnail and the
			// local file path holds the video, which is the field resendVideoMessage reopens.
			FileInputStream fileInputStream = new FileInputStream(videoPath);
			message.setMediaFile(ImageUtils.createVideoThumbnail(videoPath));
			message.setLocalFilePath(videoPath);
			persistMessage(message);
			uploadVideoMessage(message, fileInputStream);
		} catch (FileNotFoundException e) {
			PotsdamLog.e(LOG_TAG, "persistAndSendVideoMessage(message,videoPath)", (e != null ? e.getMessage() : ""));
		}
		
	}
	
	
	/**
	 * On upload success the URL is stored before sending, so a resend skips the upload. On upload
	 * failure the message is marked FAILED, and so it is on a send error after a successful upload.
	 */
	private void uploadImageMessage(Context context, final PotsdamMessageImage message, InputStream inputStream) {
		// The message is captured by the callback, so the URL set on it is what mMessageDAO.update
		// writes and what sendMessage then sends.
		getMediaImageProcessor().uploadMedia(context, inputStream, new OnCompletedUpload() {

			@Override
			public void onCompletedS3Upload(boolean result, String urlImage) {
				if (result) {
					message.setMediaFileURL(urlImage);   
					mMessageDAO.update(message);
					try
					{
						PotsdamChatManager.getInstance().sendMessage(message);
					}
					catch (Exception ex)
					{
						PotsdamLog.e(LOG_TAG, "uploadImageMessage->uploadMedia->onCompletedS3Upload", (ex != null ? ex.getMessage() : ""));
						mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
					}
				} else { 
					mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
				}
			}
		});
	}
	
	/**
	 * Same flow as uploadImageMessage, but it uses the audio processor and mContext, and it logs
	 * the returned URL at debug level.
	 */
	private void uploadAudioMessage(final PotsdamMessageAudio message, InputStream inputStream) {
		getPotsdamMediaAudioUploadProcessor().uploadMedia(mContext, inputStream, new OnCompletedUpload() {

			@Override
			public void onCompletedS3Upload(boolean result, String urlImage) {
				if (result) {
					message.setMediaFileURL(urlImage);
					mMessageDAO.update(message);
					Log.d(LOG_TAG,
							"URL: " + urlImage);
					try
					{
						PotsdamChatManager.getInstance().sendMessage(message);
					}
					catch (Exception ex)
					{
						PotsdamLog.e(LOG_TAG, "uploadAudioMessage->uploadMedia->onCompletedS3Upload", (ex != null ? ex.getMessage() : ""));
						mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
					} 
				} else { 
					mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
				}
			}
		});
	}
	
	
	/**
	 * Same flow as uploadAudioMessage, using the video processor.
	 */
	private void uploadVideoMessage(final PotsdamMessageVideo message, InputStream inputStream) {
		getPotsdamMediaVideoUploadProcessor().uploadMedia(mContext, inputStream, new OnCompletedUpload() {

			@Override
			public void onCompletedS3Upload(boolean result, String urlVideo) {
				if (result) {
					message.setMediaFileURL(urlVideo);
					mMessageDAO.update(message);
					Log.d(LOG_TAG,
							"URL: " + urlVideo);
					try
					{
						PotsdamChatManager.getInstance().sendMessage(message);
					}
					catch (Exception ex)
					{
						PotsdamLog.e(LOG_TAG, "uploadVideoMessage->uploadMedia->onCompletedS3Upload", (ex != null ? ex.getMessage() : ""));
						mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
					} 
					
				} else {
					mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
				}
			}
		});
	}
	

	public void resendImageMessage(PotsdamMessageImage message) {
		// An empty or null URL means no upload has succeeded yet, so the local file is opened and
		// uploaded again. If the file cannot be opened, the stream stays null and the message is
		// marked FAILED without any upload.
		if(TextUtils.isEmpty(message.getMediaFileURL())) {
			File file = new File(message.getLocalFilePath());
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				PotsdamLog.e(LOG_TAG, "resendImageMessage->FileNotFoundException", (e != null ? e.getMessage() : ""));
			}
			if (bis != null) {
				uploadImageMessage(mContext, message, bis);
			} else {
				mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
			}
		} else {
			try
			{
				PotsdamChatManager.getInstance().sendMessage(message);
			}
			catch (Exception ex)
			{
				PotsdamLog.e(LOG_TAG, "resendImageMessage", (ex != null ? ex.getMessage() : ""));
				mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
			}
		}
	}
	
	
	/**
	 * Returns null when the file cannot be opened. Both callers treat null as a failed resend and
	 * mark the message FAILED.
	 */
	private InputStream getMediaInputStream(String localFilePath) {
		File file = new File(localFilePath);
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			PotsdamLog.e(LOG_TAG, "getMediaInputStream", (e != null ? e.getMessage() : ""));
		}
		return bis; 
	}
	

	public void resendAudioMessage(PotsdamMessageAudio message) {
		if(TextUtils.isEmpty(message.getMediaFileURL())) {
			// Audio reads its path from the media file, because persistAndSendAudioMessage stores
			// the path there and not in the local file path.
			InputStream bis = getMediaInputStream(message.getMediaFile());
			
			if (bis != null) {
				uploadAudioMessage(message, bis);
			} else {
				mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
			}
		} else {
			resendMediaMessage(message);
		}
	}
	
	/**
	 * Used only when a URL is already stored, so the message is sent as is without a new upload.
	 */
	private void resendMediaMessage(PotsdamMessage message) {
		try
		{
			PotsdamChatManager.getInstance().sendMessage(message);
		}
		catch (Exception ex)
		{
			PotsdamLog.e(LOG_TAG, "resendMediaMessage", (ex != null ? ex.getMessage() : ""));
			mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
		}
	}
	

	
	public void resendVideoMessage(PotsdamMessageVideo message) {
		if(TextUtils.isEmpty(message.getMediaFileURL())) {
			InputStream bis = getMediaInputStream(message.getLocalFilePath());
			
			if (bis != null) {
				uploadVideoMessage(message, bis);
			} else {
				mMessageDAO.updateState(message, PotsdamMessageState.FAILED);
			}
		} else {
			resendMediaMessage(message);
		}
	}


	/**
	 * resend a message that was already sent 
	 * @param message
	 */
	public void resendMessage(PotsdamMessage message) {
		// The state is reset to PENDING on the object before any branch persists it. Each branch
		// goes through persistMessage again, which also refreshes the conversation's last message.
		// A type other than these four gets its state changed in memory only, and is neither
		// persisted nor sent.
		message.setState(PotsdamMessageState.PENDING);
		if (message.getType() == PotsdamMessageType.TEXT) {
			persistAndSendMessage(message);
		} else if (message.getType() == PotsdamMessageType.IMAGE) {
			persistMessage(message);
			resendImageMessage((PotsdamMessageImage)message);
		} else if (message.getType() == PotsdamMessageType.AUDIO) {
			persistMessage(message);
			resendAudioMessage((PotsdamMessageAudio)message);
		} else if (message.getType() == PotsdamMessageType.VIDEO) {
			persistMessage(message);
			resendVideoMessage((PotsdamMessageVideo)message);
		}
		
	}
	
	/**
	 * send a message action to some user or group
	 * @param messageAction
	 */
	public void sendTyping(PotsdamMessageAction messageAction) {
		// Goes through sendMessage, so the action is not persisted and errors are only logged.
		sendMessage(messageAction);
	}
	
	/**
	 * Set locally the list of messages read in a group or one to one conversation
	 */
	public int updateToRead(String fromUser, String toParticipant) {
		ContentValues contentValues = new ContentValues();
		// The column stores the enum ordinal, so the stored value depends on the declaration order
		// of PotsdamMessageState.
		contentValues.put("state", Integer.valueOf(PotsdamMessageState.READ.ordinal()));
		// This marks rows addressed to toParticipant that were not sent by fromUser. For example,
		// updateToRead("u1", "c9") updates every row with to_id "c9" and a from_id other than
		// "u1", and returns how many rows were changed. A null toParticipant becomes the string
		// "null".
		int rowsUpdated = mMessageDAO.update(
				contentValues, 
				"to_id = ? AND from_id <> ?", 
				new String[] { String.valueOf(toParticipant), fromUser }
				);
		
		return rowsUpdated;
	}


	/**
	 * TEXT messages give their own text, and the three media types give localized labels. Any
	 * other type gives an empty string, which persistMessage still stores as the last message.
	 */
	private String getLabelLastMessage(Context context, PotsdamMessage potsdamMessage) {
		String lastMessage = "";
		if (potsdamMessage.getType() == PotsdamMessageType.TEXT) {
			lastMessage = ((PotsdamMessageText)potsdamMessage).getText();
		} else if (potsdamMessage.getType() == PotsdamMessageType.IMAGE) {
	    	lastMessage = context.getString(R.string.image);
		} else if (potsdamMessage.getType() == PotsdamMessageType.AUDIO) {
	    	lastMessage = context.getString(R.string.audio);
		} else if (potsdamMessage.getType() == PotsdamMessageType.VIDEO) {
	    	lastMessage = context.getString(R.string.video);
		}
		return lastMessage;
	}
	
	/**
	 * Like sendTyping, this sends without persisting, and failures are only logged.
	 */
	public void requestPresence(PotsdamMessageGetPresence potsdamMessageGetPresence) {
		sendMessage(potsdamMessageGetPresence);
	}

}
