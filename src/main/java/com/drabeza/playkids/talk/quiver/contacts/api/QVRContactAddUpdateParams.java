/*
 * Request body for adding a contact or changing a contact's status; the public field names are the
 * JSON keys.
 */
package com.drabeza.playkids.talk.quiver.contacts.api;

public class QVRContactAddUpdateParams {
    public String requester_graph_id;
    public String receiver_graph_id;
    public String status;
}
