/*
 * Files a Bug issue in a Jira project and, when asked, uploads an image to the new issue. The
 * client is built from the url either plainly or with basic auth from a username and password.
 * Each create method records any image, raises this class's own attach flag and calls sendTask.
 * The create reply goes to taskResponse, which clears the flag and uploads, and the upload reply
 * reaches the inherited response handler, while failures of either request go to error.
 */
package com.example.decode.shakereport.connectors.connectorsImpl;

import com.example.decode.shakereport.connectors.ServiceConnector;
import com.example.decode.shakereport.network.JiraServiceGenerator;
import com.example.decode.shakereport.network.api.JiraAPI;
import com.example.decode.shakereport.network.models.jiraModels.Field;
import com.example.decode.shakereport.network.models.jiraModels.IssueRequest;
import com.example.decode.shakereport.network.models.jiraModels.IssueResponse;
import com.example.decode.shakereport.network.models.jiraModels.Issuetype;
import com.example.decode.shakereport.network.models.jiraModels.Project;
import com.example.decode.shakereport.util.FileUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;

public class JiraConnector extends BaseConnector implements ServiceConnector {

    private String projectKey;
    private JiraAPI jiraAPI;
    /**
     * This private flag hides the inherited shouldAttachImage, so every read and write in this
     * class uses this one and the base flag keeps its initial false.
     */
    private boolean shouldAttachImage = false;

    /**
     * Only the project key is checked; url goes to JiraServiceGenerator without a check, and the
     * client comes from get with no username or password given.
     */
    public JiraConnector(String projectKey, String url) {
        if (checkNull(projectKey)) throw new NullPointerException("Project Key not provided.");

        this.projectKey = projectKey;
        this.url = url;

        JiraServiceGenerator api = new JiraServiceGenerator(url);
        jiraAPI = api.get();
    }

    /**
     * Project key, username and password are checked in that order, and the first to fail
     * checkNull raises a NullPointerException naming it.
     */
    public JiraConnector(String projectKey, String username, String password, String url) {
        if (checkNull(projectKey)) throw new NullPointerException("Project Key not provided.");
        if (checkNull(username)) throw new NullPointerException("username not provided.");
        if (checkNull(password)) throw new NullPointerException("password not provided.");

        this.projectKey = projectKey;
        this.url = url;

        JiraServiceGenerator api = new JiraServiceGenerator(url);
        jiraAPI = api.getBasicAuth(username, password);
    }

    @Override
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
        // The storage path is loaded into a File here, before the flag is raised, so the later
        // upload reads that file.
        imageFile = FileUtils.loadFileFromStorage(imageFileLocation);
        shouldAttachImage = true;
        sendTask(taskName, taskDescription);
    }

    @Override
    public void setCallback(ServiceConnectorCallback serviceConnectorCallback) {
        this.serviceConnectorCallback = serviceConnectorCallback;
    }

    /**
     * Auth comes from the constructor, so the OAuth getters return null, the setters ignore input,
     * and this returns the inherited flag, which starts false.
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
    public void setOauthToken(String s) {
        //nothing to do here
    }

    @Override
    public void setToken(String s) {
        //nothing to do here
    }

    private void sendTask(String taskName, String taskDescription) {
        // The issue body nests the project key, type name Bug, description and summary (the task
        // name) in one Field set on the IssueRequest, so every issue from this class is a Bug.
        Project project = new Project();
        project.setKey(projectKey);
        Issuetype issuetype = new Issuetype();
        issuetype.setName("Bug");
        Field field = new Field();
        field.setDescription(taskDescription);
        field.setIssuetype(issuetype);
        field.setProject(project);
        field.setSummary(taskName);
        IssueRequest issueRequest = new IssueRequest();
        issueRequest.setField(field);

        jiraAPI.createTask(issueRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::taskResponse, this::error);
    }

    /**
     * Continues to the attachment, whose reply reports success; an issue without an image reports
     * success here.
     */
    public void taskResponse(IssueResponse issueResponse) {
        if (shouldAttachImage) {
            shouldAttachImage = false;
            attachImageToTask(issueResponse);
        } else if (serviceConnectorCallback != null) {
            serviceConnectorCallback.success();
        }
    }

    private void attachImageToTask(IssueResponse taskResponse) {
        // The upload is labelled image/jpeg whatever the file holds, sent as form part "file"
        // under the file's own name, and addressed by the issue key from the create reply.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), imageFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);

        jiraAPI.sendAttachment(taskResponse.getKey(), body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> response(responseBody), this::error);
    }

}
