/*
 * Body fields for the push moderation login request.
 */
package com.drabeza.playkids.talk.quiver.push_moderation.api;

public class QVRPushModerationLoginParams {
    public String user_id;
    public String graph_id;
    public String install_id;
}
