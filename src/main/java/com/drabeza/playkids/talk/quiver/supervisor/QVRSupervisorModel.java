/*
 * Supervisor record exchanged with the supervisor endpoints. The @Expose fields form the JSON,
 * while creationModel is never serialized and only tells QVRSupervisorModelSerializer whether to
 * keep chat_id and application_id.
 */
package com.drabeza.playkids.talk.quiver.supervisor;

import com.google.gson.annotations.Expose;
import com.drabeza.playkids.talk.quiver.push_moderation.QVRPushModel;

import java.util.Map;

/**
 * Supervisor model object.
 */
public class QVRSupervisorModel {
    @Expose public String graph_id;
    @Expose public String application_id;
    @Expose public String chat_id;
    @Expose public String name;
    @Expose public String email;
    @Expose public Map<String, String> user_settings;
    @Expose public Map<String, QVRPushModel> push_information;

    @Expose(deserialize = false, serialize = false)
    public boolean creationModel = false;

    public QVRSupervisorModel() { }

    /**
     * Builds a model to send, with chat_id set to the same graph id. encodeMissingFields becomes
     * creationModel, so passing true keeps chat_id and application_id in the serialized body.
     */
    public QVRSupervisorModel(
            String applicationId,
            String supervisorGraphId,
            String name,
            String email,
            boolean encodeMissingFields) {
        this.application_id = applicationId;
        this.graph_id       = supervisorGraphId;
        this.chat_id        = supervisorGraphId;
        this.name           = name;
        this.email          = email;
        this.creationModel  = encodeMissingFields;
    }
}
