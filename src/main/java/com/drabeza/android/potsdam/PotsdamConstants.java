package com.drabeza.android.potsdam;

/**
 * Constants used across the entire Potsdam Client API.
 * 
 */
public class PotsdamConstants {

	/**
	 * Action suffix used to notify the device about a new message.
	 */
	public static final String ACTION_NOTIFICATION = ".action.NOTIFICATION";

	/**
	 * Bundle key associated to a Notification message value.
	 */
	public static final String BUNDLE_PUSH_MESSAGE = "BUNDLE_PUSH_MESSAGE";

	/**
	 * Bundle key associated to a Notification title value.
	 */
	public static final String BUNDLE_PUSH_TITLE = "BUNDLE_PUSH_TITLE";

	/**
	 * Bundle key associated to a Notification chatId value.
	 */
	public static final String BUNDLE_PUSH_CHATID = "BUNDLE_PUSH_CHATID";

	/**
	 * Bundle key associated to a Notification ticker value.
	 */
	public static final String BUNDLE_PUSH_TICKER = "BUNDLE_PUSH_TICKER";

	/**
	 * Bundle key associated to a Boolean that indicates if the notification
	 * message should be a vibration.
	 */
	public static final String BUNDLE_NOTIFICATION_VIBRATE = "BUNDLE_NOTIFICATION_VIBRATE";

	/**
	 * Bundle key associated to a Boolean that indicates if the notification
	 * message should be sent only if the application is opened and the current
	 * opened activity is not the chat list activity.
	 */
	public static final String BUNDLE_ONLY_NOTIFY_APP_OPENED_AND_IS_NOT_LIST_CHAT_ACTIVITY = "BUNDLE_ONLY_NOTIFY_APP_OPENED_AND_IS_NOT_LIST_CHAT_ACTIVITY";
}
