/*
 * Retrofit interface for Jira: createTask posts an IssueRequest, and sendAttachment uploads one
 * multipart file to the issue whose key fills the path.
 */
package com.example.decode.shakereport.network.api;

import com.example.decode.shakereport.network.models.jiraModels.IssueRequest;
import com.example.decode.shakereport.network.models.jiraModels.IssueResponse;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

public interface JiraAPI {

    /**
     * Creates a task in JIRA
     */
    @POST("issue")
    Observable<IssueResponse> createTask(@Body IssueRequest data);

    /**
     * Jira refuses attachment uploads without this header, which turns off its XSRF token check.
     */
    @Headers("X-Atlassian-Token: nocheck")
    @Multipart
    @POST("issue/{key}/attachments")
    Observable<ResponseBody> sendAttachment(@Path("key") String key, @Part MultipartBody.Part file);
}
