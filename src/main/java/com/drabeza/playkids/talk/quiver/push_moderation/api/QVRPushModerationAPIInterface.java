/*
 * Declares PUT /push_moderation/login in a callback form and a blocking form, both sending the
 * token and email headers with a QVRPushModerationLoginParams body.
 */
package com.drabeza.playkids.talk.quiver.push_moderation.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.PUT;

/**
 * QVR Push moderation interface
 */
public interface QVRPushModerationAPIInterface {
    @PUT("/push_moderation/login")
    void notifyLogin(@Header("X-Kiwi-Token") String serverToken,
                      @Header("X-Kiwi-Email") String serverEmail,
                      @Body QVRPushModerationLoginParams loginParams,
                      Callback<Void> callback);

    /**
     * Blocks the calling thread and returns the raw response, with no body parsed.
     */
    @PUT("/push_moderation/login")
    Response notifyLogin(@Header("X-Kiwi-Token") String serverToken,
                      @Header("X-Kiwi-Email") String serverEmail,
                      @Body QVRPushModerationLoginParams loginParams);
}
