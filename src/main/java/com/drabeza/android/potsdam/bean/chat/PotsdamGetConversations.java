/*
 * Request for the conversation list, typed GET_CONVERSATIONS by its constructor after the parent
 * has given it a time-based id and PENDING state. Callers can narrow it with a list of
 * conversation types and a starting target; neither field is written by the inherited
 * toContentValues.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamConversationType;
import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.List;

public class PotsdamGetConversations extends PotsdamMessage {

  private List<PotsdamConversationType> potsdamConversationTypes;
  private String fromTarget;

  public PotsdamGetConversations() {
    setType(PotsdamMessageType.GET_CONVERSATIONS);
  }

  public List<PotsdamConversationType> potsdamConversationTypes() {
    return potsdamConversationTypes;
  }

  public void setPotsdamConversationTypes(
      List<PotsdamConversationType> potsdamConversationTypes) {
    this.potsdamConversationTypes = potsdamConversationTypes;
  }

  public String fromTarget() {
    return fromTarget;
  }

  public void setFromTarget(String fromTarget) {
    this.fromTarget = fromTarget;
  }

}
