/*
 * Message carrying a list of conversations and a list of group-create messages. Both lists start
 * empty, so the getters return a usable list before any setter runs; the setters store the given
 * list itself, and passing null makes the getter return null. No message type is set here, and
 * neither list is written by the inherited toContentValues.
 */
package com.drabeza.android.potsdam.bean.chat;

import java.util.ArrayList;
import java.util.List;

public class PotsdamMessageConversations extends PotsdamMessage {

  private List<PotsdamConversation> mMessageChatConversationList = new ArrayList<PotsdamConversation>();
  private List<PotsdamMessageGroupCreate> mMessageGroupCreateList = new ArrayList<PotsdamMessageGroupCreate>();
  
  
  /**
   * @return the mMessageChatConversationList
   */
  public List<PotsdamConversation> getMessageChatConversationList() {
    return mMessageChatConversationList;
  }
  /**
   * @param mMessageChatConversationList the mMessageChatConversationList to set
   */
  public void setMessageChatConversationList(
      List<PotsdamConversation> mMessageChatConversationList) {
    this.mMessageChatConversationList = mMessageChatConversationList;
  }
  /**
   * @return the mMessageGroupCreateList
   */
  public List<PotsdamMessageGroupCreate> getMessageGroupCreateList() {
    return mMessageGroupCreateList;
  }
  /**
   * @param mMessageGroupCreateList the mMessageGroupCreateList to set
   */
  public void setmMessageGroupCreate(
      List<PotsdamMessageGroupCreate> mMessageGroupCreateList) {
    this.mMessageGroupCreateList = mMessageGroupCreateList;
  }

}
