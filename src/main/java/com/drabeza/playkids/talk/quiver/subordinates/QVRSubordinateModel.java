/*
 * Subordinate as sent to and read from the subordinate endpoints.
 */
package com.drabeza.playkids.talk.quiver.subordinates;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * Subordinate model object.
 */
public class QVRSubordinateModel {
    @Expose public String graph_id;
    @Expose public String external_id;
    @Expose public String name;
    @Expose public Map<String, String> user_settings;

    @Expose(deserialize = false, serialize = false)
    public boolean ignoreGraphId = false;

    /**
     * The defaults differ: graph_id is written unless ignoreGraphId is set, while external_id is
     * left out unless this flag is cleared.
     */
    @Expose(deserialize = false, serialize = false)
    public boolean ignoreExternalId = true;
}
