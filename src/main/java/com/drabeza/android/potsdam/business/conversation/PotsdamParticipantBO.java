/*
 * Keeps the local list of each conversation's participants in step with participant id lists,
 * using ParticipantDAO for membership rows and PotsdamUserDAO for placeholder user records. Each
 * write method collects ContentValues for ids not yet stored and writes them in one batch.
 * updateParticipants only adds rows, while bulkInsertHash and persistParticipants first delete the
 * conversation's rows so the given list replaces them. bulkInsertHash does all its conversations
 * inside one database transaction and uses the noTransaction DAO calls within it. The read methods
 * map a conversation's stored participant rows to user ids or to user records.
 */
package com.drabeza.android.potsdam.business.conversation;

import android.content.ContentValues;
import android.content.Context;

import com.drabeza.android.potsdam.bean.chat.PotsdamParticipant;
import com.drabeza.android.potsdam.bean.chat.PotsdamUser;
import com.drabeza.android.potsdam.data.dao.participant.ParticipantDAO;
import com.drabeza.android.potsdam.data.dao.user.PotsdamUserDAO;
import com.drabeza.android.potsdam.data.database.client.PotsdamClientDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PotsdamParticipantBO {
	
	private ParticipantDAO mParticipantDAO;
	private PotsdamUserDAO mPotsdamUserDAO;
	
	public PotsdamParticipantBO(Context context) {
		mParticipantDAO = new ParticipantDAO(context);
		mPotsdamUserDAO = new PotsdamUserDAO(context);
	}

	/**
	 * persist the participants of the conversation that are not stored yet. 
	 */
	public void updateParticipants(String conversationId, List<String> participants) {
		// Ids already stored for the conversation are skipped, so calling this again with the same
		// list adds nothing. The check looks only at the database and not at the pending list, so
		// an id that appears twice in the input and is not yet stored is queued twice. An empty
		// input still reaches insertList, with an empty list.
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		ContentValues contentValues;
		for (String participantId : participants) {
			if (!mParticipantDAO.contains(conversationId, participantId)) {
				contentValues = new PotsdamParticipant(conversationId, participantId).toContentValues(); 
				contentValuesList.add(contentValues);
			} 
		}
		mParticipantDAO.insertList(contentValuesList, true);
	}
	
	/**
	 * <ConversationId, Participants>
	 * @param participantsMap 
	 */
	public void bulkInsertHash(HashMap<String, List<String>> participantsMap) {
		Set<String> conversationIds = participantsMap.keySet();
		List<ContentValues> contentValuesList;
		ContentValues contentValues;
		PotsdamUser potsdamUser;
		// The success mark is set only after every conversation in the map has been processed.
		// endTransaction runs in the finally block even when an exception escapes the loop.
		PotsdamClientDatabase.getInstance().getDatabaseManager().beginTransaction();
		try {
			for (String conversationId : conversationIds) {
				List<String> aParticipants = participantsMap.get(conversationId);
				contentValuesList = new ArrayList<ContentValues>();
				// Removing the stored rows first makes the map's list replace the old membership
				// instead of merging with it.
				mParticipantDAO.delete(conversationId);
				for (String participantId : aParticipants) {
					if (!mParticipantDAO.contains(conversationId, participantId)) {
						contentValues = new PotsdamParticipant(conversationId, participantId).toContentValues(); 
						contentValuesList.add(contentValues);
					}
					
					// Each participant also gets a placeholder user of type FOREIGN, with its id
					// as first name and an empty last name. Unlike persistParticipants, no
					// contains check is made here, and the DAO's insert-or-ignore call handles
					// users that are already stored.
					potsdamUser = new PotsdamUser();
					potsdamUser.setId(participantId);
					potsdamUser.setFirstName(participantId);
					potsdamUser.setType(PotsdamUser.UserType.FOREIGN);
					potsdamUser.setLastName("");
					mPotsdamUserDAO.noTransactionInsertOrIgnore(potsdamUser);
				}
				// One batch insert per conversation, still inside the outer transaction, so
				// nothing is committed until the loop ends.
				mParticipantDAO.noTransactionInsertList(contentValuesList);
			}
			
			PotsdamClientDatabase.getInstance().getDatabaseManager().setTransactionSuccessful();
		} finally {
			PotsdamClientDatabase.getInstance().getDatabaseManager().endTransaction();
		}
		
	}
	
	/**
	 * Same replace behaviour as bulkInsertHash for a single conversation, but without an explicit
	 * transaction. A placeholder user is inserted only when no user with that id is stored yet.
	 */
	public void persistParticipants(String conversationId, List<String> participants) {
		PotsdamUser potsdamUser;
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		ContentValues contentValues;
		mParticipantDAO.delete(conversationId);
		for (String participantId : participants) {
			
			if (!mParticipantDAO.contains(conversationId, participantId)) {
				contentValues = new PotsdamParticipant(conversationId, participantId).toContentValues(); 
				contentValuesList.add(contentValues);
			}
			
			if (!mPotsdamUserDAO.contains(participantId)) {
				potsdamUser = new PotsdamUser();
				potsdamUser.setId(participantId);
				potsdamUser.setFirstName(participantId);
				potsdamUser.setType(PotsdamUser.UserType.FOREIGN);
				potsdamUser.setLastName("");
				mPotsdamUserDAO.insert(potsdamUser);
			}
		}
		mParticipantDAO.insertList(contentValuesList, false);
	}	
	
	/**
	 * remove a participant from a conversation
	 * @param conversationId
	 * @param participantId
	 */
	public void removeParticipant(String conversationId, String participantId) {		
		mParticipantDAO.delete(conversationId, participantId);
	}
	
	
	/**
	 * Both query arguments are null, so no conversation filter is applied.
	 */
	public List<PotsdamParticipant> fetchLocalParticipants() {
		return mParticipantDAO.query(null, null);
	}
	
	/**
	 * It returns the list of participants on local database (SQLite)
	 */
	public List<String> fetchParticipantIds(String conversationId) {		 
		 // Never returns null. When the DAO returns null or no rows, the result is an empty list.
		 List<String> participantsIds = new ArrayList<String>();
		 List<PotsdamParticipant> potsdamParticipants = mParticipantDAO.queryById(conversationId);
		 
		 if(potsdamParticipants != null && potsdamParticipants.size() > 0) {
			 for (PotsdamParticipant particpant : potsdamParticipants) {
				 participantsIds.add(particpant.getUserId());
			}
		 }
		 
		 return participantsIds;		 
	}
	
	/**
	 * It returns the list of participants on local database (SQLite)
	 */
	public List<PotsdamUser> fetchMembers(String conversationId) {		 
		 // One user lookup is made per participant row, and its result is added as returned, in
		 // row order. A null row list from the DAO gives an empty result.
		 List<PotsdamUser> potsdamUsers = new ArrayList<PotsdamUser>();
		 List<PotsdamParticipant> potsdamParticipants = mParticipantDAO.queryById(conversationId);
		 
		 if(potsdamParticipants != null) {
			 for (PotsdamParticipant potsdamParticipant : potsdamParticipants) {
				 potsdamUsers.add(mPotsdamUserDAO.query(potsdamParticipant.getUserId()));
			}
		 }
		 
		 return potsdamUsers;		 
	}

}
