/*
 * Retrofit interface for Asana: createTask posts a TaskRequest as the body, and sendAttachment
 * uploads one multipart file to the task whose id fills the path.
 */
package com.example.decode.shakereport.network.api;

import com.example.decode.shakereport.network.models.TaskRequest;
import com.example.decode.shakereport.network.models.TaskResponse;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

public interface AsanaAPI {

    /**
     * Creates a task.
     *
     * @param data the task request
     */
    @POST("tasks")
    Observable<TaskResponse> createTask(@Body TaskRequest data);

    /**
     * Returns the raw ResponseBody, so the reply reaches the caller unparsed.
     */
    @Multipart
    @POST("tasks/{taskId}/attachments")
    Observable<ResponseBody> sendAttachment(@Path("taskId") Long taskId, @Part MultipartBody.Part file);
}
