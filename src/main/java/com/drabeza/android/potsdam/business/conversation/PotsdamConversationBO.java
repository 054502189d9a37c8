/*
 * Coordinates chat conversations between the local ConversationDAO and the chat server, which is
 * reached through the PotsdamChatManager singleton. Plain reads and updates go straight to the
 * DAO. History and conversation-list requests are built as protocol messages and sent through the
 * chat manager, and history requests record a request time in the DAO. Group create, edit, add and
 * remove build a GROUP_CREATE or GROUP_MODIFY message in buildPotsdamMessageGroup, send it, and
 * mirror the change in the DAO and in PotsdamParticipantBO. Each send sits inside a try block that
 * only logs exceptions, so callers get no failure signal.
 */
package com.drabeza.android.potsdam.business.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.drabeza.android.potsdam.bean.User;
import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamGetConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGetHistory;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupCreate;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupLeave;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupModify;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.auth.PotsdamUserSupervisorBO;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationDAO;
import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageState;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;
import com.drabeza.android.potsdam.utils.ConverterUtil;
import com.drabeza.android.potsdam.utils.ListFunction;
import com.drabeza.android.potsdam.utils.PotsdamLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PotsdamConversationBO {

    // region constants
    private static final String LOG_TAG = PotsdamConversationBO.class.getSimpleName();
    // endregion

    // region attributes
    private PotsdamParticipantBO mPotsdamParticipantBO;
    private Context mContext;
    protected ConversationDAO mConversationDAO;
    // endregion

    public PotsdamConversationBO(Context context) {
        mPotsdamParticipantBO = new PotsdamParticipantBO(context);
        mContext = context;
        mConversationDAO = new ConversationDAO(context);
    }

    /**
     * Called after history requests are sent; loadSavedHistoryRequestTime reads back what the DAO
     * stored.
     */
    protected void saveHistoryRequestTime() {
        mConversationDAO.saveHistoryRequestTime();
    }

    public long loadSavedHistoryRequestTime() {
        return mConversationDAO.loadSavedHistoryRequestTime();
    }

    public List<PotsdamConversation> fetchLocalConversations() {
        return mConversationDAO.query();
    }

    public PotsdamConversation fetchLocalConversation(String conversationId) {
        return mConversationDAO.query(conversationId);
    }

    public PotsdamConversation updateLastMessage(String conversationId, String messageText, long date) {
        return mConversationDAO.updateLastMessage(conversationId, messageText, date);
    }

    public void updateUnreadCount(String conversationId) {
        mConversationDAO.updateUnreadCount(conversationId);
    }

    /**
     * Reads the stored conversation, sets the count and writes the whole object back through
     * updateConversation; an unknown id does nothing.
     */
    public void updateUnreadCount(String conversationId, int count) {
        PotsdamConversation conversation = mConversationDAO.query(conversationId);
        if (conversation != null) {
            conversation.setUnreadCount(count);
            updateConversation(conversation);
        }
    }

    public void updateConversation(PotsdamConversation conversation) {
        mConversationDAO.update(conversation);
    }

    public void updateConversations(ArrayList<PotsdamConversation> conversations) {
        mConversationDAO.updateList(conversations);
    }

    public void updateUnknownTitles() {
        mConversationDAO.updateUnknownTitles();
    }

    /**
     * Builds the group message for the given type and sends it through the chat manager. For
     * GROUP_CREATE the conversation owner is the single owner and addParticipants becomes the
     * participant array. For GROUP_MODIFY the title and image URL come from the passed
     * conversation. Any exception, including the one raised when the conversation is null, is
     * logged and not rethrown.
     */
    private void buildPotsdamMessageGroup(PotsdamMessageType potsdamMessageType, PotsdamConversation potsdamConversation,
                                          List<String> addParticipants, List<String> addedParticipants,
                                          List<String> removedParticipants) {
        try {
            PotsdamMessage potsdamMessage = null;
            switch (potsdamMessageType) {
                case GROUP_CREATE:
                    potsdamMessage = new PotsdamMessageGroupCreate(
                            potsdamConversation.ownerId(), potsdamConversation.id(), new Date(),
                            new String[] {potsdamConversation.ownerId()}, addParticipants.toArray(new String[addParticipants.size()]),
                            potsdamConversation.title(), potsdamConversation.imageURL()
                    );
                    break;
                case GROUP_MODIFY:
                    // A null or empty list becomes a null array. Example: added [] and removed
                    // [u1, u2] give adds null and removes a two-element array, so only removals
                    // are sent.
                    String[] adds = (addedParticipants != null && !addedParticipants.isEmpty()) ? addedParticipants.toArray(new String[addedParticipants.size()]) : null;
                    String[] removes = (removedParticipants != null && !removedParticipants.isEmpty()) ? removedParticipants.toArray(new String[removedParticipants.size()]) : null;
                    potsdamMessage = new PotsdamMessageGroupModify(
                            potsdamConversation.id(), potsdamConversation.title(), potsdamConversation.imageURL(),
                            adds, removes
                    );
                    break;
            }

            PotsdamChatManager.getInstance().sendMessage(potsdamMessage);
        } catch (Exception e) {
            PotsdamLog.e(LOG_TAG, "buildPotsdamMessageGroup",
                    (e != null) ? e.getMessage() : "");
        }
    }

    /**
     * Sends a history request for one conversation. Timestamp and maxResult are set only when they
     * are greater than zero, so 0 or a negative value leaves the message's own value unchanged.
     */
    public void fetchConversationMessageHistory(
            PotsdamConversation potsdamConversation,
            PotsdamMessageGetHistory.Direction direction,
            long timestamp, int maxResult
    ) {
        try {
            PotsdamMessageGetHistory potsdamMessageGetHistory = new PotsdamMessageGetHistory();
            potsdamMessageGetHistory.setDirection(direction);
            potsdamMessageGetHistory.setTo(potsdamConversation.id());

            if (timestamp > 0) {
                potsdamMessageGetHistory.setTimestamp(timestamp);
            }

            if (maxResult > 0) {
                potsdamMessageGetHistory.setMaxResult(maxResult);
            }

            PotsdamChatManager potsdamChatManager = PotsdamChatManager.getInstance();
            PotsdamUserSupervisorBO potsdamUserSupervisorBO = potsdamChatManager.potsdamUserSupervisorBO();
            User user = potsdamUserSupervisorBO.getCurrentUser();
            // When the current user is not the supervisor, the request is also tagged with that
            // user as fromTarget and the conversation as toTarget; when the two ids match, no
            // targets are set.
            if (!user.userId().equals(potsdamUserSupervisorBO.getSupervisor().userId())) {
                potsdamMessageGetHistory.setFromTarget(user.userId());
                potsdamMessageGetHistory.setToTarget(potsdamConversation.id());
            }

            PotsdamChatManager.getInstance().sendMessage(potsdamMessageGetHistory);
            // Reached only if sendMessage returned without throwing, so a failed send records no
            // request time.
            saveHistoryRequestTime();
        } catch (Exception e) {
            PotsdamLog.e(LOG_TAG, "fetchConversationMessageHistory(potsdamConversation,direction,timestamp,maxResults)",
                    (e != null) ? e.getMessage() : "");
        }
    }

    /**
     * Unlike the overload above, this always sets toTarget to the conversation and fromTarget to
     * the caller's value, without comparing the current user with the supervisor.
     */
    public void fetchConversationMessageHistory(
            PotsdamConversation potsdamConversation, String fromTarget,
            PotsdamMessageGetHistory.Direction direction,
            long timestamp, int maxResult) {
        try {
            PotsdamMessageGetHistory potsdamMessageGetHistory = new PotsdamMessageGetHistory();
            potsdamMessageGetHistory.setDirection(direction);
            potsdamMessageGetHistory.setTo(potsdamConversation.id());

            potsdamMessageGetHistory.setToTarget(potsdamConversation.id());
            potsdamMessageGetHistory.setFromTarget(fromTarget);
            if (timestamp > 0) {
                potsdamMessageGetHistory.setTimestamp(timestamp);
            }

            if (maxResult > 0) {
                potsdamMessageGetHistory.setMaxResult(maxResult);
            }

            PotsdamChatManager.getInstance().sendMessage(potsdamMessageGetHistory);
            saveHistoryRequestTime();
        } catch (Exception e) {
            PotsdamLog.e(LOG_TAG, "fetchConversationMessageHistory(potsdamConversation,fromTarget,direction,timestamp,maxResults)",
                    (e != null) ? e.getMessage() : "");
        }
    }

    /**
     * Default request: up to 10 messages before the current time, for every local conversation.
     */
    public void fetchConversationsMessageHistory() {
        fetchConversationsMessageHistory(
                PotsdamMessageGetHistory.Direction.BEFORE,
                System.currentTimeMillis(), 10
        );
    }

    public void fetchConversationsMessageHistory(
            PotsdamMessageGetHistory.Direction direction,
            long timestamp, int maxResult
    ) {
        try {
            List<PotsdamConversation> potsdamConversationList = fetchLocalConversations();
            // Each per-conversation call already saves the request time. The save after the loop
            // runs once more, and it also runs when there are no local conversations.
            for (PotsdamConversation potsdamConversation : potsdamConversationList) {
                fetchConversationMessageHistory(potsdamConversation, direction, timestamp, maxResult);
            }
            saveHistoryRequestTime();
        } catch (Exception e) {
            PotsdamLog.e(LOG_TAG, "fetchConversationMessageHistory(direction,timestamp,maxResults)",
                    (e != null) ? e.getMessage() : "");
        }
    }

    public void fetchConversations() {
        fetchConversations(null);
    }

    public void fetchConversations(PotsdamConversationType potsdamConversationType) {
        fetchConversations(potsdamConversationType, null);
    }

    public void fetchConversations(PotsdamConversationType potsdamConversationType, String fromTarget) {
        try {
            PotsdamGetConversations potsdamGetConversations = new PotsdamGetConversations();

            List<PotsdamConversationType> potsdamConversationTypes = new ArrayList<PotsdamConversationType>();

            // A null type asks for both CHAT and GROUP. Together with the empty-target check
            // below, fetchConversations() requests both types with no fromTarget.
            if (potsdamConversationType != null) {
                potsdamConversationTypes.add(potsdamConversationType);
            } else {
                potsdamConversationTypes.add(PotsdamConversationType.CHAT);
                potsdamConversationTypes.add(PotsdamConversationType.GROUP);
            }

            potsdamGetConversations.setPotsdamConversationTypes(potsdamConversationTypes);

            if (!TextUtils.isEmpty(fromTarget)) {
                potsdamGetConversations.setFromTarget(fromTarget);
            }

            PotsdamChatManager.getInstance().sendMessage(potsdamGetConversations);
        } catch (Exception e) {
            PotsdamLog.e(LOG_TAG, "fetchConversations(potsdamConversationType,fromTarget)",
                    (e != null) ? e.getMessage() : "");
        }
    }

    // GROUPS METHODS
    public void createGroup(String subject, List<PotsdamUser> users, String imageUrl) {
        // The owner is the chat manager's current user id, and users are mapped to their ids in
        // list order.
        String owner = PotsdamChatManager.getInstance().getUserId();
        String[] participants = ConverterUtil.convertList(String.class, users, new ListFunction<PotsdamUser, String>() {
            @Override
            public String apply(PotsdamUser user) {
                return user.id();
            }
        });

        createGroup(subject, participants, imageUrl, owner);
    }

    /**
     * Creates the group locally with a random UUID as id and the current time as last update, adds
     * the owner to the participants when missing, sends GROUP_CREATE, and then inserts the
     * conversation and its participants. The local inserts run even when the send failed, because
     * buildPotsdamMessageGroup only logs errors.
     */
    private void createGroup(String subject, String[] participants, String imageUrl, String owner) {
        PotsdamConversation potsdamConversation = new PotsdamConversation();
        potsdamConversation.setTitle(subject);
        potsdamConversation.setConversationType(PotsdamConversation.ConversationType.GROUP);
        String uuid = UUID.randomUUID().toString();
        potsdamConversation.setId(uuid);
        potsdamConversation.setOwnerId(owner);
        potsdamConversation.setLastUpdate(System.currentTimeMillis());
        potsdamConversation.setImageURL(imageUrl);

        List<String> participantList = new ArrayList<String>();
        Collections.addAll(participantList, participants);

        // Example: participants [a, b] with owner c become [a, b, c]; if c was already listed, no
        // duplicate is added.
        if (!participantList.contains(potsdamConversation.ownerId())) {
            participantList.add(potsdamConversation.ownerId());
        }

        List<String> addParticipants = participantList;
        buildPotsdamMessageGroup(
                PotsdamMessageType.GROUP_CREATE, potsdamConversation, addParticipants, null, null
        );

        mConversationDAO.insert(potsdamConversation);
        mPotsdamParticipantBO.persistParticipants(uuid, participantList);
    }

    /**
     * The local conversation is deleted only after sendMessage returns; if the send throws, the
     * row stays.
     */
    public void leaveGroup(String conversationId) {
        try {
            PotsdamMessageGroupLeave potsdamMessageGroupLeave = new PotsdamMessageGroupLeave(
                    PotsdamChatManager.getInstance().getUserId(), conversationId, new Date()
            );

            PotsdamChatManager.getInstance().sendMessage(potsdamMessageGroupLeave);
            mConversationDAO.delete(conversationId);
        } catch (Exception e) {
            PotsdamLog.e(LOG_TAG, "leaveGroup(conversationId)",
                    (e != null) ? e.getMessage() : "");
        }
    }

    /**
     * The conversation object carries only the id passed in plus title and image URL. It is sent
     * as a GROUP_MODIFY with no participant changes and then passed to the DAO update.
     */
    public void editGroup(String conversationId, String subject, String imageUrl) {
        PotsdamConversation potsdamConversation = new PotsdamConversation(conversationId);
        potsdamConversation.setTitle(subject);
        potsdamConversation.setImageURL(imageUrl);

        buildPotsdamMessageGroup(
                PotsdamMessageType.GROUP_MODIFY, potsdamConversation, null, null, null
        );

        mConversationDAO.update(potsdamConversation);
    }

    /**
     * Participants are stored locally first, and the modify message is built from the stored
     * conversation, so the title and image URL sent are the local ones.
     */
    public void addParticipants(String conversationId, List<String> participantsIdsList) {
        mPotsdamParticipantBO.persistParticipants(conversationId, participantsIdsList);

        PotsdamConversation potsdamConversation = mConversationDAO.query(conversationId);
        buildPotsdamMessageGroup(
                PotsdamMessageType.GROUP_MODIFY, potsdamConversation, null, participantsIdsList, null
        );
    }

    /**
     * Each participant is removed locally one at a time, then one GROUP_MODIFY lists them all as
     * removed, with the stored title and image.
     */
    public void removeParticipants(String conversationId, List<String> participantsIdsList) {
        for (String participantId : participantsIdsList) {
            mPotsdamParticipantBO.removeParticipant(conversationId, participantId);
        }

        PotsdamConversation potsdamConversation = mConversationDAO.query(conversationId);
        buildPotsdamMessageGroup(
                PotsdamMessageType.GROUP_MODIFY, potsdamConversation, null, null, participantsIdsList
        );
    }
    // END GROUPS METHODS

    public int updateConversationsToReadBefore(long date) {
        // Sets unread_count to 0 on every conversation that has a message not in READ state dated
        // at or before the given date. The subquery collects distinct to_id values from messages,
        // compared against _id. The state is compared with the enum ordinal, so the state column
        // must hold ordinals. Example: date 1000 clears conversations whose to_id has a non-READ
        // message with date <= 1000. Returns the DAO's update count.
        StringBuilder conversationIdSelect = new StringBuilder();
        conversationIdSelect
                .append("SELECT DISTINCT ").append("to_id")
                .append(" FROM ").append("messages")
                .append(" WHERE ").append("state")
                    .append(" <> ").append(PotsdamMessageState.READ.ordinal())
                .append(" AND ").append("date")
                    .append(" <= ").append(date);

        ContentValues contentValues = new ContentValues();
        contentValues.put("unread_count", 0);

        String whereClause = "_id IN (" + conversationIdSelect.toString() + ")";
        return mConversationDAO.update(contentValues, whereClause, null);
    }

    public int getMessageCount(String conversationId) {
        return mConversationDAO.queryMessageCount(conversationId);
    }

}
