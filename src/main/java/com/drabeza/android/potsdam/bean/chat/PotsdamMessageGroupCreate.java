/*
 * Models a group-create chat message. The group id is passed to the parent as the recipient, while
 * subject, owners, participants and image URL are kept here.
 */
package com.drabeza.android.potsdam.bean.chat;

import com.drabeza.android.potsdam.enums.PotsdamMessageType;

import java.util.Date;

/**
 * A group as created or last changed: the group id travels as the recipient.
 */
public class PotsdamMessageGroupCreate extends PotsdamMessage {

    private String subject;
    private String[] owners;
    private String[] participants;
    private String imageUrl;

    /**
     * Sets only the message type and leaves every other field for the setters to fill.
     */
    public PotsdamMessageGroupCreate() {
        setType(PotsdamMessageType.GROUP_CREATE);
    }

    /**
     * groupId becomes the parent's recipient argument. The arrays are stored by reference, so
     * later changes the caller makes to them show through the getters.
     */
    public PotsdamMessageGroupCreate(String from, String groupId, Date date, String[] owners,
                                     String[] participants, String subject, String imageUrl) {
        super(from, groupId, date, PotsdamMessageType.GROUP_CREATE);
        this.owners = owners;
        this.participants = participants;
        this.subject = subject;
        this.imageUrl = imageUrl;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Returns the stored array itself, so editing it edits this message.
     */
    public String[] getOwners() {
        return owners;
    }

    public void setOwners(String[] owners) {
        this.owners = owners;
    }

    public String[] getParticipants() {
        return participants;
    }

    public void setParticipants(String[] participants) {
        this.participants = participants;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
