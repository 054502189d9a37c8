package com.drabeza.chat.kamikaze.bean.kmk;

import com.google.gson.annotations.SerializedName;

/**
 * Change of a group: a new subject or image, participants added or removed. Unset parts are left
 * out of the JSON.
 */
public class KamikazePayloadGroupModify extends KamikazePayloadBase {

    @SerializedName("subject")
    private String subject;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("added_participants")
    private String[] addedParticipants;

    @SerializedName("removed_participants")
    private String[] removedParticipants;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setAddedParticipants(String[] addedParticipants) {
        this.addedParticipants = addedParticipants;
    }

    public void setRemovedParticipants(String[] removedParticipants) {
        this.removedParticipants = removedParticipants;
    }
}
