package com.drabeza.playkids.talk.quiver.supervisor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Custom serializer for the supervisor object.
 */
public class QVRSupervisorModelSerializer implements JsonSerializer<QVRSupervisorModel> {
    @Override
    public JsonElement serialize(QVRSupervisorModel qvrSupervisorModel,
                                 Type type,
                                 JsonSerializationContext jsonSerializationContext) {
        // A fresh Expose-only Gson avoids re-entering this serializer and keeps creationModel out
        // of the JSON.
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();

        JsonObject resultObject = (JsonObject) gson.toJsonTree(qvrSupervisorModel);
        // always remove these fields from the output
        resultObject.remove("graph_id");
        resultObject.remove("email");
        // only include chat_id and application_id if we're creating the model
        // for the first time
        if (!qvrSupervisorModel.creationModel) {
            resultObject.remove("chat_id");
            resultObject.remove("application_id");
        }

        // On update only name, user_settings and push_information remain, and a creation model
        // also carries chat_id and application_id. graph_id and email can be read in but are never
        // written.
        return resultObject;
    }
}
