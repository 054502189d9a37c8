/*
 * Applies conversation lists and group events from the chat server to local storage, then notifies
 * a registered PotsdamClientCallback. processConversations titles one-to-one chats from the
 * locally stored users and inserts them, then turns group-create messages into group conversations
 * plus participant lists. processGroupCreate and processGroupLeave handle single group events. The
 * callback is optional and is reached only if registerClientCallback was called before the event.
 * mConversationDAO is protected, so a subclass can change where conversations are stored.
 */
package com.drabeza.android.potsdam.business.conversation;

import android.content.Context;

import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessage;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageConversations;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupCreate;
import com.drabeza.android.potsdam.bean.chat.PotsdamMessageGroupLeave;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.business.callback.PotsdamClientCallback;
import com.drabeza.android.potsdam.business.chat.PotsdamChatManager;
import com.drabeza.android.potsdam.data.dao.conversation.ConversationDAO;
import com.drabeza.android.potsdam.data.dao.user.PotsdamUserDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PotsdamConversationProcessor {

    // region attributes
    private PotsdamParticipantBO mPotsdamParticipantBO;
    protected ConversationDAO mConversationDAO;
    private PotsdamUserDAO mPotsdamUserDAO;
    protected Context mContext;
    protected PotsdamClientCallback mClientCallback;
    // endregion

    public PotsdamConversationProcessor(Context context) {
        mContext = context;
        mConversationDAO = new ConversationDAO(mContext);
        mPotsdamParticipantBO = new PotsdamParticipantBO(mContext);
    }

    public void processConversations(PotsdamMessageConversations conversations) {
        List<PotsdamConversation> newConversations = conversations.getMessageChatConversationList();
        List<PotsdamMessageGroupCreate> newGroups = conversations.getMessageGroupCreateList();

        processChatConversations(newConversations);
        processGroup(newGroups);

        if (mClientCallback != null) {
            mClientCallback.onConversationsReceived(conversations);
        }
    }

    /**
     * Each conversation id is matched against local users with indexOf on a PotsdamUser that holds
     * only that id, so the match depends on PotsdamUser.equals. A match uses the user's first name
     * as the title; otherwise the id itself becomes the title. Null or empty lists skip the DAO
     * entirely.
     */
    protected void processChatConversations(List<PotsdamConversation> newConversations) {
        if (newConversations != null && !newConversations.isEmpty()) {
            mPotsdamUserDAO = new PotsdamUserDAO(mContext);
            List<PotsdamUser> localUsers = mPotsdamUserDAO.queryAll();
            for (PotsdamConversation potsdamConversation : newConversations) {
                PotsdamUser tmp = new PotsdamUser();
                tmp.setId(potsdamConversation.id());
                int index = localUsers.indexOf(tmp);
                if (index != -1) {
                    PotsdamUser user = localUsers.get(index);
                    potsdamConversation.setTitle(user.firstName());
                } else {
                    potsdamConversation.setTitle(potsdamConversation.id());
                }
            }
            mConversationDAO.insertList(newConversations);
        }
    }

    /**
     * Walks the group-create messages in order. If the current user is a participant, a GROUP
     * conversation is built with the recipient as id, the first listed owner, the subject as title
     * and the participant ids. If not, any group with that recipient id built earlier in this
     * batch is dropped from the pending maps and from result, and the id is deleted from the DAO.
     * Example: [create g1 with me, create g1 without me] ends with g1 deleted and nothing
     * inserted. Pending participants and conversations are then bulk-inserted, and the kept
     * conversations are returned.
     */
    private List<PotsdamConversation> processGroup(List<? extends PotsdamMessage> newGroups) {
        List<PotsdamConversation> result = new ArrayList<PotsdamConversation>();

        if (newGroups != null && newGroups.size() > 0) {
            Map<String, PotsdamConversation> map = new HashMap<String, PotsdamConversation>();
            HashMap<String, List<String>> participants = new HashMap<String, List<String>>();
            for (PotsdamMessage message : newGroups) {
                // Every element is cast to PotsdamMessageGroupCreate, so any other message type
                // throws ClassCastException here.
                String[] participantList = ((PotsdamMessageGroupCreate) message).getParticipants();
                List<String> participantArrayList = new ArrayList<String>();
                Collections.addAll(participantArrayList, participantList);

                String myUserId = PotsdamChatManager.getInstance().getUserId();
                if (participantArrayList.contains(myUserId)) {
                    PotsdamMessageGroupCreate potsdamMessageGroupCreate = (PotsdamMessageGroupCreate) message;
                    String[] currentOwners = potsdamMessageGroupCreate.getOwners();
                    String ownerId = currentOwners[0];
                    PotsdamConversation potsdamConversation = new PotsdamConversation();
                    potsdamConversation.setId(potsdamMessageGroupCreate.getTo());
                    potsdamConversation.setOwnerId(ownerId);
                    potsdamConversation.setLastUpdate(potsdamMessageGroupCreate.getDateInMillis());
                    potsdamConversation.setTitle(potsdamMessageGroupCreate.getSubject());
                    potsdamConversation.setConversationType(PotsdamConversation.ConversationType.GROUP);

                    String[] groupParticipantIds = participantList;
                    potsdamConversation.setGroupParticipantIds(groupParticipantIds);

                    // When the current user owns the group and a local row has both a thumbnail
                    // and an image URL, those two values are kept; otherwise the message's image
                    // URL is used.
                    if (ownerId.equals(PotsdamChatManager.getInstance().getUserId())) {
                        PotsdamConversation temporaryConversation = mConversationDAO.query(potsdamMessageGroupCreate.getTo());
                        if (temporaryConversation != null
                                && temporaryConversation.thumbnail() != null
                                && temporaryConversation.imageURL() != null) {
                            potsdamConversation.setImageURL(temporaryConversation.imageURL());
                            potsdamConversation.setThumbnail(temporaryConversation.thumbnail());
                        } else {
                            potsdamConversation.setImageURL(potsdamMessageGroupCreate.getImageUrl());
                        }

                    } else {
                        potsdamConversation.setImageURL(potsdamMessageGroupCreate.getImageUrl());
                    }

                    participants.put(potsdamConversation.id(), participantArrayList);

                    // Keyed by conversation id, so a later create for the same group in the batch
                    // replaces the earlier one before the insert.
                    map.put(potsdamConversation.id(), potsdamConversation);

                    result.add(potsdamConversation);
                } else {
                    Iterator<Map.Entry<String, PotsdamConversation>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, PotsdamConversation> entry = iterator.next();
                        if (entry.getKey().equals(message.getTo())) {
                            iterator.remove();
                        }
                    }
                    participants.remove(message.getTo());
                    Iterator<PotsdamConversation> resultIterator = result.iterator();
                    while (resultIterator.hasNext()) {
                        if (resultIterator.next().id().equals(message.getTo())) {
                            resultIterator.remove();
                        }
                    }
                    mConversationDAO.delete(message.getTo());
                }
            }

            if (participants.keySet().size() > 0) {
                mPotsdamParticipantBO.bulkInsertHash(participants);
            }

            if (map.values().size() > 0) {
                mConversationDAO.insertList(new ArrayList<PotsdamConversation>(map.values()));
            }

        }
        return result;
    }

    /**
     * Wraps one group-create message in a list for processGroup and reports only the first
     * returned conversation. Nothing is reported when the user is not a participant, because the
     * list comes back empty.
     */
    public void processGroupCreate(PotsdamMessage message) {
        List<PotsdamMessage> potsdamMessages = new ArrayList<PotsdamMessage>();
        potsdamMessages.add((PotsdamMessageGroupCreate) message);
        List<PotsdamConversation> potsdamConversations = processGroup(potsdamMessages);

        if (mClientCallback != null && !potsdamConversations.isEmpty()) {
            mClientCallback.onGroupCreated(potsdamConversations.get(0));
        }
    }

    public void processGroupLeave(PotsdamMessage message) {
        // The local conversation (the group id is the recipient) is deleted before the client is
        // told about the leave.
        mConversationDAO.delete(message.getTo());

        if (mClientCallback != null) {
            // The cast assumes the message is a PotsdamMessageGroupLeave.
            mClientCallback.onGroupRemoved((PotsdamMessageGroupLeave) message);
        }
    }

    /**
     * Replaces any earlier callback; passing null turns notifications off.
     */
    public void registerClientCallback(PotsdamClientCallback clientCallback) {
        mClientCallback = clientCallback;
    }

}
