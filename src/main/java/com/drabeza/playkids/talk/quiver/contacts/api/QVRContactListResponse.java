/*
 * Response wrapper for the contact GET calls, with the returned contacts in one list.
 */
package com.drabeza.playkids.talk.quiver.contacts.api;

import com.drabeza.playkids.talk.quiver.contacts.QVRContactModel;

import java.util.List;

public class QVRContactListResponse {
    public List<QVRContactModel> contacts;
}
