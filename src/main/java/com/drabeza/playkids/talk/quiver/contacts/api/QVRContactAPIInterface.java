/*
 * Retrofit interface for the contacts service, where every call carries the X-Kiwi-Token and
 * X-Kiwi-Email headers. Each endpoint is declared twice: a blocking form that returns the parsed
 * list or raw Response on the calling thread, and a void form that takes a Callback and returns at
 * once. Reads go to GET /contacts/{graph_id}, optionally with /subordinates and a status segment.
 * Writes go to /contact/: PUT changes a status and POST adds a contact, both with a
 * QVRContactAddUpdateParams body, while DELETE names the pair through query parameters.
 */
package com.drabeza.playkids.talk.quiver.contacts.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface QVRContactAPIInterface {
    /**
     * The three no-cache headers stop HTTP caches from serving a stale contact list after a
     * contact's status has changed.
     */
    @GET("/contacts/{graph_id}")
    @Headers({ "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0" })
    QVRContactListResponse getContacts(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Path("graph_id") String graphID);
    /**
     * The subordinates path asks for each contact's nested subordinates list as well.
     */
    @GET("/contacts/{graph_id}/subordinates")
    @Headers({ "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0" })
    QVRContactListResponse getContactsAndSubordinates(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Path("graph_id") String graphID);
    /**
     * The status value becomes a path segment, filtering the list to that status.
     */
    @GET("/contacts/{graph_id}/{status}")
    @Headers({ "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0" })
    QVRContactListResponse getContacts(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Path("graph_id") String graphID, @Path("status") String status);
    @GET("/contacts/{graph_id}/subordinates/{status}")
    @Headers({ "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0" })
    QVRContactListResponse getContactsAndSubordinates(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Path("graph_id") String graphID, @Path("status") String status);

    /**
     * The asynchronous twins of the calls above; Retrofit runs the request off the calling thread
     * and reports success or failure through the callback.
     */
    @GET("/contacts/{graph_id}")
    @Headers({ "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0" })
    void getContacts(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Path("graph_id") String graphID, Callback<QVRContactListResponse> callback);
    @GET("/contacts/{graph_id}/subordinates")
    @Headers({ "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0" })
    void getContactsAndSubordinates(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Path("graph_id") String graphID, Callback<QVRContactListResponse> callback);
    @GET("/contacts/{graph_id}/{status}")
    @Headers({ "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0" })
    void getContacts(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Path("graph_id") String graphID, @Path("status") String status, Callback<QVRContactListResponse> callback);
    @GET("/contacts/{graph_id}/subordinates/{status}")
    @Headers({ "Cache-Control: no-cache, no-store, must-revalidate",
            "Pragma: no-cache",
            "Expires: 0" })
    void getContactsAndSubordinates(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Path("graph_id") String graphID, @Path("status") String status, Callback<QVRContactListResponse> callback);

    /**
     * Blocking write calls return the raw Response, and Retrofit throws a RetrofitError on network
     * or non-2xx failures.
     */
    @PUT("/contact/")
    Response updateContactStatus(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Body QVRContactAddUpdateParams parameters);
    @POST("/contact/")
    Response addContact(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Body QVRContactAddUpdateParams parameters);
    /**
     * DELETE names the contact pair in query parameters instead of a body; it shares the name
     * updateContactStatus with the PUT form, and the two differ only by parameters.
     */
    @DELETE("/contact/")
    Response updateContactStatus(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Query("requester_graph_id") String requesterGraphID, @Query("receiver_graph_id") String receiverGraphID);

    /**
     * Callback<Void> means any response body is ignored, so only success or failure reaches the
     * caller.
     */
    @PUT("/contact/")
    void updateContactStatus(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Body QVRContactAddUpdateParams parameters, Callback<Void> callback);
    @POST("/contact/")
    void addContact(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Body QVRContactAddUpdateParams parameters, Callback<Void> callback);
    @DELETE("/contact/")
    void updateContactStatus(@Header("X-Kiwi-Token") String tokenString, @Header("X-Kiwi-Email") String emailString, @Query("requester_graph_id") String requesterGraphID, @Query("receiver_graph_id") String receiverGraphID, Callback<Void> callback);

}
