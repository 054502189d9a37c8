/*
 * Handles incoming conversation lists for a monitored user. Only when a registered supervisor
 * verifier returns a non-empty target does it switch the inherited DAO to a
 * ConversationMonitoredDAO for that target, store the chat conversations, and notify the client
 * callback. Group-create entries are not processed here. Without a verifier or target, nothing
 * happens.
 */
package com.drabeza.android.potsdam.business.conversation;

import android.content.Context;
import android.text.TextUtils;

import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.business.callback.PotsdamSupervisorVerifier;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationMonitoredDAO;

public class PotsdamConversationMonitoredProcessor extends PotsdamConversationProcessor {

    private PotsdamSupervisorVerifier mPotsdamSupervisorVerifier;

    public PotsdamConversationMonitoredProcessor(Context context) {
        super(context);
    }

    @Override
    public void processConversations(PotsdamMessageConversations conversations) {
        if (mPotsdamSupervisorVerifier != null) {
            String fromTarget = mPotsdamSupervisorVerifier.onGetFromTargetConversation();
            if (!TextUtils.isEmpty(fromTarget)) {
                // The inherited DAO field is replaced on each such call and stays replaced for
                // later inherited calls such as processGroupLeave.
                mConversationDAO = new ConversationMonitoredDAO(mContext, fromTarget);
                super.processChatConversations(conversations.getMessageChatConversationList());

                if (mClientCallback != null) {
                    mClientCallback.onConversationsReceived(conversations);
                }
            }
        }
    }

    public void registerSupervisorVerifier(PotsdamSupervisorVerifier potsdamSupervisorVerifier) {
        mPotsdamSupervisorVerifier = potsdamSupervisorVerifier;
    }

}
