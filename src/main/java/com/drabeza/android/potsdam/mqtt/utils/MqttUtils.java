package com.drabeza.android.potsdam.mqtt.utils;

/**
 * Client id and topic layout shared by the chat clients and the chat server. Each install reads
 * its own inbox and writes to an outbox that names its user and install, so the server knows who
 * sent a package.
 */
public class MqttUtils {

    private static final String ROOT = "kmk/";

    public static String formatMqttClientId(String installId) {
        return "kmk-" + installId;
    }

    public static String createReadTopicInbox(String applicationId, String installId) {
        return ROOT + applicationId + "/inbox/" + installId;
    }

    public static String createWriteTopic(String applicationId, String userId, String installId) {
        return ROOT + applicationId + "/outbox/" + userId + "/" + installId;
    }

    public static String createPublicMessageTopic(String companyId, String applicationName, String topic) {
        return ROOT + "public/" + companyId + "/" + applicationName + "/" + topic;
    }
}
