/*
 * Turns a QVRSubordinateModel into JSON holding only its @Expose fields, then drops graph_id or
 * external_id according to the model's two ignore flags.
 */
package com.drabeza.playkids.talk.quiver.subordinates;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class QVRSubordinateModelSerializer implements JsonSerializer<QVRSubordinateModel> {
    @Override
    public JsonElement serialize(QVRSubordinateModel qvrSubordinateModel,
                                 Type type,
                                 JsonSerializationContext jsonSerializationContext) {
        // A new Gson builds the tree by reflection rather than through this serializer, and the
        // ignore flags never reach the JSON.
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        JsonObject resultObject = (JsonObject) gson.toJsonTree(qvrSubordinateModel);

        if (qvrSubordinateModel.ignoreGraphId) {
            resultObject.remove("graph_id");
        }
        // Example with default flags: graph_id g1, external_id e1 and name n become {graph_id: g1,
        // name: n}.
        if (qvrSubordinateModel.ignoreExternalId) {
            resultObject.remove("external_id");
        }

        return resultObject;
    }
}
