package com.drabeza.android.potsdam.mqtt.enums;

/**
 * MQTT delivery guarantees: at most once, at least once, exactly once.
 */
public enum QOS {
    QoS_0(0), QoS_1(1), QoS_2(2);

    private final int mQosValue;

    QOS(int qosValue) {
        mQosValue = qosValue;
    }

    public int getQosValue() {
        return mQosValue;
    }
}
