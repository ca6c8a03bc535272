/*
 * Contract the task connectors implement: create a task, optionally with an image given as a File
 * or a storage path, register a callback for the outcome, and expose OAuth details and token
 * setters.
 */
package com.example.decode.shakereport.connectors;

import com.example.decode.shakereport.connectors.connectorsImpl.BaseConnector;

import java.io.File;

public interface ServiceConnector {
    void createTask(String taskName, String taskDescription);
    void createTaskWithImage(File imageFile, String taskName, String taskDescription);
    void createTaskWithImage(String imageFileLocation, String taskName, String taskDescription);
    void setCallback(BaseConnector.ServiceConnectorCallback serviceConnectorCallback);

    void setOauthToken(String oauthToken);

    boolean isOAuth();
    String getOAuthAuthUrl();
    String getRedirectUri();

    void setToken(String token);
}
