package com.drabeza.playkids.talk.quiver.invite.api;

/**
 * Model to register and accept an invite.
 */
public class QVRInviteRegisterAcceptParams {
    /**
     * Field names are sent as the JSON keys, so renaming one changes the request body.
     */
    public String application_id;
    public String requester_graph_id;
    public String email;
}
