/*
 * Declares the Retrofit calls for a supervisor's subordinates: list, create, update and delete,
 * either one at a time or in batch. Each call comes in a blocking form that returns the result or
 * raw response and a callback form that returns at once. All of them send the token and email
 * headers, and the supervisor graph id fills the path.
 */
package com.drabeza.playkids.talk.quiver.subordinates.api;

import com.drabeza.playkids.talk.quiver.subordinates.QVRSubordinateModel;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Subordinates APIs interface, based on Retrofit.
 */
public interface QVRSubordinateAPIInterface {
    /**
     * Blocking list of the subordinates under the given supervisor, parsed into
     * QVRSubordinateModel objects.
     */
    @GET("/supervisor/{supervisor_graph_id}/subordinates")
    List<QVRSubordinateModel> getSupervisorSubordinates(@Header("X-Kiwi-Token") String serverToken,
                                                        @Header("X-Kiwi-Email") String serverEmail,
                                                        @Path("supervisor_graph_id") String supervisorGraphId);

    /**
     * Callback form of the same list; the callback receives the parsed list or the failure.
     */
    @GET("/supervisor/{supervisor_graph_id}/subordinates")
    void getSupervisorSubordinates(@Header("X-Kiwi-Token") String serverToken,
                                   @Header("X-Kiwi-Email") String serverEmail,
                                   @Path("supervisor_graph_id") String supervisorGraphId,
                                   Callback<List<QVRSubordinateModel>> callback);

    /**
     * Creates one subordinate and blocks until the server's graph_id and external_id come back as
     * a QVRCreateSubordinateResponse. When the body is written by QVRSubordinateModelSerializer,
     * graph_id is sent unless ignoreGraphId is set.
     */
    @POST("/supervisor/{supervisor_graph_id}/subordinate")
    QVRCreateSubordinateResponse createSubordinate(@Header("X-Kiwi-Token") String serverToken,
                                                   @Header("X-Kiwi-Email") String serverEmail,
                                                   @Path("supervisor_graph_id") String supervisorGraphId,
                                                   @Body QVRSubordinateModel subordinate);

    /**
     * Callback form of the single create; the callback receives the created ids.
     */
    @POST("/supervisor/{supervisor_graph_id}/subordinate")
    void createSubordinate(@Header("X-Kiwi-Token") String serverToken,
                           @Header("X-Kiwi-Email") String serverEmail,
                           @Path("supervisor_graph_id") String supervisorGraphId,
                           @Body QVRSubordinateModel subordinate,
                           Callback<QVRCreateSubordinateResponse> callback);

    /**
     * Updates the subordinate named in the path and returns the raw response, throwing
     * RetrofitError on failure. When the body is written by QVRSubordinateModelSerializer, it
     * still carries graph_id unless ignoreGraphId is set.
     */
    @PUT("/supervisor/{supervisor_graph_id}/subordinate/{subordinate_graph_id}")
    Response updateSubordinate(@Header("X-Kiwi-Token") String serverToken,
                           @Header("X-Kiwi-Email") String serverEmail,
                           @Path("supervisor_graph_id") String supervisorGraphId,
                           @Path("subordinate_graph_id") String subordinateGraphId,
                           @Body QVRSubordinateModel subordinate);

    /**
     * Callback form of the single update; success carries no body.
     */
    @PUT("/supervisor/{supervisor_graph_id}/subordinate/{subordinate_graph_id}")
    void updateSubordinate(@Header("X-Kiwi-Token") String serverToken,
                           @Header("X-Kiwi-Email") String serverEmail,
                           @Path("supervisor_graph_id") String supervisorGraphId,
                           @Path("subordinate_graph_id") String subordinateGraphId,
                           @Body QVRSubordinateModel subordinate,
                           Callback<Void> callback);

    /**
     * Deletes the subordinate named in the path, sending no body and blocking until the raw
     * response arrives.
     */
    @DELETE("/supervisor/{supervisor_graph_id}/subordinate/{subordinate_graph_id}")
    Response deleteSubordinate(@Header("X-Kiwi-Token") String serverToken,
                           @Header("X-Kiwi-Email") String serverEmail,
                           @Path("supervisor_graph_id") String supervisorGraphId,
                           @Path("subordinate_graph_id") String subordinateGraphId);

    /**
     * Callback form of the single delete.
     */
    @DELETE("/supervisor/{supervisor_graph_id}/subordinate/{subordinate_graph_id}")
    void deleteSubordinate(@Header("X-Kiwi-Token") String serverToken,
                           @Header("X-Kiwi-Email") String serverEmail,
                           @Path("supervisor_graph_id") String supervisorGraphId,
                           @Path("subordinate_graph_id") String subordinateGraphId,
                           Callback<Void> callback);

    /**
     * Batch create on the plural path; each model in the list follows the same field rules as a
     * single create, and the reply is a list of created ids.
     */
    @POST("/supervisor/{supervisor_graph_id}/subordinates")
    List<QVRCreateSubordinateResponse> createSubordinatesInBatch(@Header("X-Kiwi-Token") String serverToken,
                                                                 @Header("X-Kiwi-Email") String serverEmail,
                                                                 @Path("supervisor_graph_id") String supervisorGraphId,
                                                                 @Body List<QVRSubordinateModel> subordinateModels);

    /**
     * Callback form of the batch create.
     */
    @POST("/supervisor/{supervisor_graph_id}/subordinates")
    void createSubordinatesInBatch(@Header("X-Kiwi-Token") String serverToken,
                                   @Header("X-Kiwi-Email") String serverEmail,
                                   @Path("supervisor_graph_id") String supervisorGraphId,
                                   @Body List<QVRSubordinateModel> subordinateModels,
                                   Callback<List<QVRCreateSubordinateResponse>> callback);

    /**
     * Batch update with no subordinate id in the path. When QVRSubordinateModelSerializer writes
     * the list, each entry carries graph_id only if its ignoreGraphId is false.
     */
    @PUT("/supervisor/{supervisor_graph_id}/subordinates")
    Response updateSubordinatesInBatch(@Header("X-Kiwi-Token") String serverToken,
                                   @Header("X-Kiwi-Email") String serverEmail,
                                   @Path("supervisor_graph_id") String supervisorGraphId,
                                   @Body List<QVRSubordinateModel> subordinateModels);

    /**
     * Callback form of the batch update; success carries no body.
     */
    @PUT("/supervisor/{supervisor_graph_id}/subordinates")
    void updateSubordinatesInBatch(@Header("X-Kiwi-Token") String serverToken,
                                   @Header("X-Kiwi-Email") String serverEmail,
                                   @Path("supervisor_graph_id") String supervisorGraphId,
                                   @Body List<QVRSubordinateModel> subordinateModels,
                                   Callback<Void> callback);

    /**
     * Batch delete sends no body; Retrofit writes one graph_id query parameter per list element,
     * so ids a and b give ?graph_id=a&graph_id=b.
     */
    @DELETE("/supervisor/{supervisor_graph_id}/subordinates")
    Response deleteSubordinatesInBatch(@Header("X-Kiwi-Token") String serverToken,
                                   @Header("X-Kiwi-Email") String serverEmail,
                                   @Path("supervisor_graph_id") String supervisorGraphId,
                                   @Query("graph_id") List<String> graphIds);

    /**
     * Callback form of the batch delete.
     */
    @DELETE("/supervisor/{supervisor_graph_id}/subordinates")
    void deleteSubordinatesInBatch(@Header("X-Kiwi-Token") String serverToken,
                                   @Header("X-Kiwi-Email") String serverEmail,
                                   @Path("supervisor_graph_id") String supervisorGraphId,
                                   @Query("graph_id") List<String> graphIds,
                                   Callback<Void> callback);
}
