/*
 * Posts a task to Asana in a given workspace and projects and, when asked, attaches an image to it
 * afterwards. Each create method stores any image in the inherited imageFile, sets the inherited
 * shouldAttachImage flag, then calls sendTask. The create reply lands in taskResponse, which
 * either reports success or starts the upload, whose reply goes to the shared response handler.
 * Errors from either request go to the inherited error handler.
 */
package com.example.decode.shakereport.connectors.connectorsImpl;

import com.example.decode.shakereport.connectors.ServiceConnector;
import com.example.decode.shakereport.network.AsanaServiceGenerator;
import com.example.decode.shakereport.network.api.AsanaAPI;
import com.example.decode.shakereport.network.models.DataRequest;
import com.example.decode.shakereport.network.models.TaskRequest;
import com.example.decode.shakereport.network.models.TaskResponse;
import com.example.decode.shakereport.util.FileUtils;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;

public class AsanaConnector extends BaseConnector implements ServiceConnector {

    private AsanaAPI asanaAPI;

    private String workspaceId;
    private List<String> projects;

    /**
     * Throws NullPointerException for a missing workspace id or token (via checkNull) or a null
     * project list; an empty list passes, and url is not checked here before it reaches the
     * generator.
     */
    public AsanaConnector(String workspaceId, List<String> projects, String token, String url) {
        if (checkNull(workspaceId)) throw new NullPointerException("workspaceId not provided.");
        if (checkNull(token)) throw new NullPointerException("token not provided.");
        if (projects == null) throw new NullPointerException("projects not provided.");

        this.workspaceId = workspaceId;
        this.projects = projects;
        this.url = url;

        AsanaServiceGenerator api = new AsanaServiceGenerator(url);
        // The token goes only to the generated API client; the connector keeps no copy of it.
        asanaAPI = api.getTokenAuth(token);
    }

    public void createTask(String taskName, String taskDescription) {
        sendTask(taskName, taskDescription);
    }

    @Override
    public void createTaskWithImage(File imageFile, String taskName, String taskDescription) {
        this.imageFile = imageFile;
        shouldAttachImage = true;
        sendTask(taskName, taskDescription);
    }

    @Override
    public void createTaskWithImage(String imageFileLocation, String taskName, String taskDescription) {
        // The path is turned into a File once, here; attachImageToTask later reads it from the
        // shared field.
        imageFile = FileUtils.loadFileFromStorage(imageFileLocation);
        shouldAttachImage = true;
        sendTask(taskName, taskDescription);
    }
    @Override
    public void setCallback(ServiceConnectorCallback serviceConnectorCallback) {
        this.serviceConnectorCallback = serviceConnectorCallback;
    }

    /**
     * Auth is fixed by the constructor token, so the OAuth url and redirect uri are null, the
     * setters ignore their input, and this returns the inherited flag, which starts false.
     */
    @Override
    public boolean isOAuth() {
        return isOAuth;
    }

    @Override
    public String getOAuthAuthUrl() {
        return null;
    }

    @Override
    public String getRedirectUri() {
        return null;
    }

    @Override
    public void setOauthToken(String code) {
        //Nothing to do here
    }

    @Override
    public void setToken(String s) {
        //nothing to do here
    }

    /**
     * Replies are observed on the main thread. A plain task without an image reports success from
     * the create reply; failures go through error.
     */
    private void sendTask(String taskName, String taskDescription) {
        DataRequest data = new DataRequest(workspaceId, projects, taskName, taskDescription);
        TaskRequest task = new TaskRequest(data);

        asanaAPI.createTask(task)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::taskResponse, this::error);
    }

    public void taskResponse(TaskResponse taskResponse) {
        // Clearing the flag before the upload means a later create reply on this instance reports
        // success instead of uploading again; for example, createTaskWithImage sets it true, the
        // create reply clears it and uploads, and success then comes only from the attachment
        // reply.
        if (shouldAttachImage) {
            shouldAttachImage = false;
            attachImageToTask(taskResponse);
        } else if (serviceConnectorCallback != null) {
            serviceConnectorCallback.success();
        }
    }

    private void attachImageToTask(TaskResponse taskResponse) {
        // The upload is labelled image/jpeg whatever the file holds, sent as form part "file"
        // under the file's own name, to the id in the create reply's data.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), imageFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);

        asanaAPI.sendAttachment(taskResponse.getData().getId(), body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> response(responseBody), this::error);
    }
}
