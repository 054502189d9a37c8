/*
 * History request message, typed GET_HISTORY by its constructor, that carries a timestamp, a
 * BEFORE or AFTER direction, a maximum result count and from and to targets. These fields sit
 * beside the parent's sender and recipient rather than replacing them, and the inherited
 * toContentValues writes none of them. Until set, the count and timestamp are 0 and the direction
 * null.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageType;

public class PotsdamMessageGetHistory extends PotsdamMessage {

  public enum Direction { BEFORE, AFTER };

  private long mTimestamp;
  private int nMaxResult;
  private Direction mDirection;

  private String mToTarget;
  private String mFromTarget;

  public PotsdamMessageGetHistory() {
    super();

    setType(PotsdamMessageType.GET_HISTORY);
  }

  public Direction direction() {
    return mDirection;
  }

  public void setDirection(Direction direction) {
    this.mDirection = direction;
  }

  public int maxResult() {
    return nMaxResult;
  }

  public void setMaxResult(int maxResult) {
    this.nMaxResult = maxResult;
  }

  public long timestamp() {
    return mTimestamp;
  }

  public void setTimestamp(long timestamp) {
    this.mTimestamp = timestamp;
  }

  public String fromTarget() {
    return mFromTarget;
  }

  public void setFromTarget(String fromTarget) {
    this.mFromTarget = fromTarget;
  }

  public String toTarget() {
    return mToTarget;
  }

  public void setToTarget(String toTarget) {
    this.mToTarget = toTarget;
  }
}
