/*
 * Declares the invite calls as Retrofit methods: registering an invite with POST /invite and
 * accepting one with PUT /invite/connection. Each call comes in a callback form and a blocking
 * form, and every one sends the token and email headers with a QVRInviteRegisterAcceptParams body.
 */
package com.drabeza.playkids.talk.quiver.invite.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;

/**
 * Invite API interface.
 */
public interface QVRInviteAPIInterface {
    /**
     * Returns at once and reports success or failure through the callback; the overload below
     * blocks the calling thread and returns the raw response.
     */
    @PUT("/invite/connection")
    void acceptInvite(@Header("X-Kiwi-Token") String serverToken,
                      @Header("X-Kiwi-Email") String serverEmail,
                      @Body QVRInviteRegisterAcceptParams queryParams,
                      Callback<Void> callback);

    @PUT("/invite/connection")
    Response acceptInvite(@Header("X-Kiwi-Token") String serverToken,
                      @Header("X-Kiwi-Email") String serverEmail,
                      @Body QVRInviteRegisterAcceptParams queryParams);

    /**
     * Same pairing as accept: callback form here, blocking raw-response form below.
     */
    @POST("/invite")
    void registerInvite(@Header("X-Kiwi-Token") String serverToken,
                        @Header("X-Kiwi-Email") String serverEmail,
                        @Body QVRInviteRegisterAcceptParams queryParams,
                        Callback<Void> callback);

    @POST("/invite")
    Response registerInvite(@Header("X-Kiwi-Token") String serverToken,
                        @Header("X-Kiwi-Email") String serverEmail,
                        @Body QVRInviteRegisterAcceptParams queryParams);
}
