package com.drabeza.playkids.talk.quiver.push_moderation;

import com.google.gson.annotations.Expose;

/**
 * Model to the push moderation
 */
public class QVRPushModel {
     /**
      * Used as the values of the supervisor's push_information map.
      */
     @Expose
     public String platform;

    @Expose
    public String push_token;
}
