package com.drabeza.chat.kamikaze.bean.kmk;

import com.google.gson.annotations.SerializedName;

/**
 * History request: messages before or after a time (ms), at most max_result of them, of the
 * conversation between from_target and to_target when both are given. Unset values are left out.
 */
public class KamikazePayloadGetHistory extends KamikazePayloadBase {

    @SerializedName("direction")
    private String direction;

    @SerializedName("max_result")
    private Integer maxResult;

    @SerializedName("timestamp")
    private Long timestamp;

    @SerializedName("from_target")
    private String fromTarget;

    @SerializedName("to_target")
    private String toTarget;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setMaxResult(int maxResult) {
        this.maxResult = maxResult;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFromTarget(String fromTarget) {
        this.fromTarget = fromTarget;
    }

    public void setToTarget(String toTarget) {
        this.toTarget = toTarget;
    }
}
