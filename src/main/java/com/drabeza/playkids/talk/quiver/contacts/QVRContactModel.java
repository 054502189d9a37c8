/*
 * A contact record as received from the contacts service; subordinates nest the same type, so a
 * contact can carry its own child contacts.
 */
package com.drabeza.playkids.talk.quiver.contacts;

import java.util.List;
import java.util.Map;

public class QVRContactModel {
    public String graph_id;
    public String name;
    public String status;
    public boolean requester;
    public List<QVRContactModel> subordinates;
    public Map<String, String> user_settings;
}
