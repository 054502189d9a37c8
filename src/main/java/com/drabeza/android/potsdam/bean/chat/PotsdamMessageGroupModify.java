/*
 * Message of type GROUP_MODIFY describing a change to a group: a new subject and image URL, plus
 * the participant ids added and removed. Plain accessors read and replace each field.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

public class PotsdamMessageGroupModify extends PotsdamMessage {

    private String[] addedParticipants;
    private String[] removedParticipants;

    private String subject;
    private String imageUrl;

    /**
     * The group id becomes the parent's recipient, the sender is left null and the date is the
     * moment of construction. The arrays are kept by reference, so later changes made by the
     * caller show through.
     */
    public PotsdamMessageGroupModify(String id, String subject, String imageUrl, String[] addedParticipants, String[] removedParticipants) {
        super(null, id, new Date(), PotsdamMessageType.GROUP_MODIFY);
        this.subject = subject;
        this.imageUrl = imageUrl;
        this.addedParticipants = addedParticipants;
        this.removedParticipants = removedParticipants;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String[] getAddedParticipants() {
        return addedParticipants;
    }

    public void setAddedParticipants(String[] addedParticipants) {
        this.addedParticipants = addedParticipants;
    }

    public String[] getRemovedParticipants() {
        return removedParticipants;
    }

    public void setRemovedParticipants(String[] removedParticipants) {
        this.removedParticipants = removedParticipants;
    }
}
