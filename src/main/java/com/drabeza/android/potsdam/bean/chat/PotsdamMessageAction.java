package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageActions;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

/**
 * Standard message to propagate actions between clients.
 *
 */
public class PotsdamMessageAction extends PotsdamMessage {

	private static final String LOG_TAG = PotsdamMessageAction.class
			.getSimpleName();

	private PotsdamConversationType mConversationType;
	private PotsdamMessageActions mAction;

	/**
	 * Only the type is set; the action and target stay null.
	 */
	public PotsdamMessageAction() {
		setType(PotsdamMessageType.MESSAGE_ACTION);
	}

	/**
	 * Defaults the conversation type to CHAT. The id and PENDING state come from super().
	 */
	public PotsdamMessageAction(String to, PotsdamMessageActions action) {
		super();

		setTo(to);
		setType(PotsdamMessageType.MESSAGE_ACTION);
		setConversationType(PotsdamConversationType.CHAT);
		setAction(action);
	}

	public PotsdamMessageAction(String to, PotsdamConversationType type, PotsdamMessageActions action) {
		super();

		setTo(to);
		setType(PotsdamMessageType.MESSAGE_ACTION);
		setConversationType(type);
		setAction(action);
	}

	/**
	 * The type is kept in this class's own field, and both accessors are overridden to use it; the
	 * setter also passes it to the parent, which writes the column.
	 */
	@Override
	public PotsdamConversationType getConversationType() {
		return mConversationType;
	}

	@Override
	public void setConversationType(PotsdamConversationType conversationType) {
		this.mConversationType = conversationType;
		super.setConversationType(conversationType);
	}

	public void setAction(PotsdamMessageActions action) {
		this.mAction = action;
	}

	public PotsdamMessageActions getAction() {
		return mAction;
	}

}
