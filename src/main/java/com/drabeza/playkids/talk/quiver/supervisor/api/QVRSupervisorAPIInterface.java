/*
 * Declares the Retrofit calls for supervisors: create, fetch by graph id, search by email and
 * update. Each comes in a blocking form and a callback form and sends the token and email headers.
 * The three GET pairs add no-cache request headers, so each fetch asks for current data rather
 * than a cached copy. Bodies are QVRSupervisorModel objects; when written by
 * QVRSupervisorModelSerializer they never carry graph_id or email.
 */
package com.drabeza.playkids.talk.quiver.supervisor.api;

import com.drabeza.playkids.talk.quiver.supervisor.QVRSupervisorModel;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Supervisor APIs interface, based on Retrofit.
 */
public interface QVRSupervisorAPIInterface {
    /**
     * Only a model with creationModel true, as set through the constructor's encodeMissingFields,
     * keeps chat_id and application_id in the body under QVRSupervisorModelSerializer.
     */
    @POST("/supervisor")
    void createSupervisor(@Header("X-Kiwi-Token") String serverToken,
                          @Header("X-Kiwi-Email") String serverEmail,
                          @Body QVRSupervisorModel model,
                          Callback<Void> callback);

    /**
     * Blocking create that returns the raw response.
     */
    @POST("/supervisor")
    Response createSupervisor(@Header("X-Kiwi-Token") String serverToken,
                          @Header("X-Kiwi-Email") String serverEmail,
                          @Body QVRSupervisorModel model);


    /**
     * Callback fetch of one supervisor by the graph id in the path.
     */
    @GET("/supervisor/{supervisor_graph_id}")
    @Headers({
            "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0"
    })
    void getSupervisorDetails(@Header("X-Kiwi-Token") String serverToken,
                              @Header("X-Kiwi-Email") String serverEmail,
                              @Path("supervisor_graph_id") String supervisorGraphId,
                              Callback<QVRSupervisorModel> callback);

    /**
     * Blocking fetch that parses the reply into a QVRSupervisorModel.
     */
    @GET("/supervisor/{supervisor_graph_id}")
    @Headers({
            "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0"
    })
    QVRSupervisorModel getSupervisorDetails(@Header("X-Kiwi-Token") String serverToken,
                                            @Header("X-Kiwi-Email") String serverEmail,
                                            @Path("supervisor_graph_id") String supervisorGraphId);


    /**
     * Looks up a supervisor by email, sent as the email_search query parameter, and parses the
     * reply as one model.
     */
    @GET("/supervisor")
    @Headers({
            "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0"
    })
    void findSupervisor(@Header("X-Kiwi-Token") String serverToken,
                        @Header("X-Kiwi-Email") String serverEmail,
                        @Query("email_search") String email,
                        Callback<QVRSupervisorModel> callback);

    /**
     * Blocking form of the email search.
     */
    @GET("/supervisor")
    @Headers({
            "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0"
    })
    QVRSupervisorModel findSupervisor(@Header("X-Kiwi-Token") String serverToken,
                                      @Header("X-Kiwi-Email") String serverEmail,
                                      @Query("email_search") String email);


    /**
     * Blocking update in which the graph id travels only in the path. With creationModel false,
     * the serialized body holds just name, user_settings and push_information, leaving out any
     * that are null.
     */
    @PUT("/supervisor/{supervisor_graph_id}")
    Response updateSupervisorDetails(@Header("X-Kiwi-Token") String serverToken,
                                 @Header("X-Kiwi-Email") String serverEmail,
                                 @Path("supervisor_graph_id") String supervisorGraphId,
                                 @Body QVRSupervisorModel model);

    /**
     * Callback form of the update; success carries no body.
     */
    @PUT("/supervisor/{supervisor_graph_id}")
    void updateSupervisorDetails(@Header("X-Kiwi-Token") String serverToken,
                                 @Header("X-Kiwi-Email") String serverEmail,
                                 @Path("supervisor_graph_id") String supervisorGraphId,
                                 @Body QVRSupervisorModel model,
                                 Callback<Void> callback);
}
