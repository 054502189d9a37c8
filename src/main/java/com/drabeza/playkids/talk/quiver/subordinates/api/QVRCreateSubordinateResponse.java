package com.drabeza.playkids.talk.quiver.subordinates.api;

/**
 * Subordinate object returned when created.
 */
public class QVRCreateSubordinateResponse {
    /**
     * Body of createSubordinate, and list element of createSubordinatesInBatch.
     */
    public String graph_id;
    public String external_id;
}
