/*
 * Declares overridable storage operations for contacts, family members, messages, unread counts
 * and avatar URLs. Callers of these methods must cope with null lists and users and with false
 * from the delete and clear operations, since an instance of this base class returns nothing else.
 * Void methods here have no effect unless overridden.
 */
package com.drabeza.playkids.talk.model;

import com.drabeza.android.potsdam.bean.chat.PotsdamConversation;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Database persistence hooks. The default implementations do nothing and return null or false.
 */
public class PKTDatabaseStorage {
	
	public void saveConversationWithUsers(ArrayList<PKTUser> users) {
		
		
	}
	
	public ArrayList<PKTUser> familyForUser(PKTUser user){
		return null;
	}
	
	public ArrayList<PKTUser> childrensFromUser(PKTUser user) {
		return null;
	}
	
	public ArrayList<PKTUser> childrensFromUserWithoutParent(PKTUser user) {
		return null;
	}
	
	public ArrayList<PKTUser> allContactsFromUser(PKTUser user) {
		return null;
	}
	
	public boolean deleteAllContacts(PKTUser author) {
		return false;
	}
	
	public boolean deleteContactAndChildrens(PKTUser contact) {
		return false;
	}
	
	public boolean deleteUsers(ArrayList<PKTUser> users) {
		return false;
	}
	
	public ArrayList<PKTMessage> messagesFromUser(PKTUser sender,PKTUser receiver) {
		return null;
	}

	public ArrayList<PKTMessage> lastMessagesFromConversationBetweenUsers(PKTUser sender,PKTUser receiver, Date offset, Integer limit) {
		return null;
	}
	
	public PKTUser userFromId(String userID) {
		return null;
	}
	
	public PKTMessage messageFromIdentifier(String identifier) {
		return null;
	}
	
	/**
	 * The map is keyed by PotsdamConversation objects, so lookups in an overriding result depend
	 * on that class's equals and hashCode.
	 */
	public HashMap<PotsdamConversation, ArrayList<PKTMessage>> conversationsWithUnsendedMessages() {
		return null;
	}
	
	public ArrayList<PKTMessage> unreadMessagesForUser(PKTUser forUserId,PotsdamConversation andConversationId) {
		return null;
	}
	
	public boolean clearUnreadCountOnConversation(PotsdamConversation conversationId) {
		return false;
	}
	
	public PKTUser defaultUserFromId(String userId) {
		return null;
	}
	
	public void messagesWithUnfinishedDownloadsFromConversation(PKTConversation conversation) {
		
	}
	
	public URL localURLForRemoteAvatarURL(URL avatarRemoteURL) {
		return null ;
	}
	
}
