package com.example.decode.shakereport.connectors.connectorsImpl;

import com.example.decode.shakereport.connectors.ServiceConnector;
import com.example.decode.shakereport.network.SlackServiceGenerator;
import com.example.decode.shakereport.network.api.SlackAPI;
import com.example.decode.shakereport.network.models.slackModels.AccessTokenResponse;
import com.example.decode.shakereport.util.FileUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Posts reports to Slack as file uploads, using either a fixed token or one obtained through the
 * OAuth code exchange.
 */
public class SlackConnector extends BaseConnector implements ServiceConnector {

    /**
     * Despite its name this is the authorize page, not the API host; getOAuthAuthUrl appends its
     * query to it.
     */
    public static String API_BASE_URL = "https://slack.com/oauth/authorize";

    private SlackAPI slackAPI;
    private String token;
    private String clientId;
    private String clientSecret;
    private String scope;
    private String redirectUri;
    private String room;

    /**
     * Creates a connector for attaching an issue using a token
     *
     * @param token    the token generated from slack to allow this [to be provided externally]
     * @param room     The slack room to post to, e.g. #yourSlackRoomName for a public room
     * @param slackURL The server address to post to. eg. https://your-domain.slack.com [to be provided externally]
     */
    public SlackConnector(String token, String room, String slackURL) {
        if (checkNull(token)) {
            throw new NullPointerException("Token not provided.");
        }

        if (checkNull(room)) {
            throw new NullPointerException("No room provided, can't send to slack.");
        }

        this.token = token;
        this.room = room;
        this.url = slackURL;
        // Building the generator replaces the Slack endpoint shared by all SlackServiceGenerator
        // instances.
        slackAPI = new SlackServiceGenerator(url).get();
    }

    /**
     * Creates a connector for attaching an issue using oauth token
     *
     * @param clientId     The client id for the app
     * @param clientSecret The client secret for the app
     * @param scope        The OAuth scope to request [to be provided externally]
     * @param redirectUri  URI to redirect to after auth
     * @param room         The slack room to post to, e.g. #yourSlackRoomName for a public room
     * @param slackURL     The server address to post to. eg. https://your-domain.slack.com [to be provided externally]
     */
    public SlackConnector(String clientId, String clientSecret, String scope, String redirectUri, String room, String slackURL) {
        if (checkNull(clientId)) {
            throw new NullPointerException("Client Id not provided.");
        }

        if (checkNull(clientSecret)) {
            throw new NullPointerException("Client Secret not provided.");
        }

        if (checkNull(scope)) {
            throw new NullPointerException("Scope not provided.");
        }

        if (checkNull(redirectUri)) {
            throw new NullPointerException("Redirect Uri not provided.");
        }

        if (checkNull(room)) {
            throw new NullPointerException("No room provided, can't send to slack.");
        }

        if (checkNull(slackURL)) {
            throw new NullPointerException("No URL provided, can't send to slack.");
        }

        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.redirectUri = redirectUri;
        this.room = room;
        this.url = slackURL;
        // Only this constructor sets the OAuth flag; token stays unset until setToken or a
        // successful code exchange.
        isOAuth = true;

        slackAPI = new SlackServiceGenerator(url).get();
    }

    @Override
    public void createTask(String taskName, String taskDescription) {
        sendTask(taskName, taskDescription);
    }

    @Override
    public void createTaskWithImage(File imageFile, String taskName, String taskDescription) {
        // sendTask reads the file from the field, so it must be assigned before the call.
        this.imageFile = imageFile;
        this.shouldAttachImage = true;
        sendTask(taskName, taskDescription);
    }

    @Override
    public void createTaskWithImage(String imageFileLocation, String taskName, String taskDescription) {
        this.imageFile = FileUtils.loadFileFromStorage(imageFileLocation);
        this.shouldAttachImage = true;
        sendTask(taskName, taskDescription);
    }

    @Override
    public void setCallback(ServiceConnectorCallback callback) {
        serviceConnectorCallback = callback;
    }

    @Override
    public boolean isOAuth() {
        return isOAuth;
    }

    @Override
    public String getOAuthAuthUrl() {
        // Values are appended as given, e.g. client_id=abc and scope=files:write give
        // "...authorize?client_id=abc&scope=files:write".
        String param = "?client_id=" + clientId +
                "&scope=" + scope;
        return API_BASE_URL + param;

    }

    @Override
    public String getRedirectUri() {
        return this.redirectUri;
    }

    @Override
    public void setOauthToken(String code) {
        // oAuthAccess has an absolute URL, so Retrofit sends this request to slack.com whatever
        // host the generator holds; results arrive on the Android main thread.
        SlackAPI slackBasicAPI = new SlackServiceGenerator(url).get();
        slackBasicAPI.oAuthAccess(clientId, clientSecret, code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::getToken, this::error);
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Success handler for the code exchange; stores the token first so later uploads use it, then
     * hands it to the callback if one is set.
     */
    final void getToken(AccessTokenResponse accessTokenResponse) {
        this.token = accessTokenResponse.getAccessToken();

        // Pass the new token to the callback
        if (serviceConnectorCallback != null) {
            serviceConnectorCallback.saveToken(this.token);
        }

        Timber.d("accessTokenResponse: " + accessTokenResponse.toString());
        Timber.d("accessTokenResponse getScope: " + accessTokenResponse.getScope());
    }

    private void sendTask(String taskName, String description) {
        // Without an image or a token that part is left out (Retrofit skips null parts), and Slack's
        // reply reaches the callback.
        RequestBody requestFile = imageFile == null ? null : RequestBody.create(MediaType.parse("image/jpeg"), imageFile);
        MultipartBody.Part body = imageFile == null ? null : MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);
        // The token travels as a form field of the upload, not as a header; each text value is its
        // own multipart body.
        RequestBody token = this.token == null ? null : RequestBody.create(MediaType.parse("multipart/form-data"), this.token);
        RequestBody title = RequestBody.create(MediaType.parse("multipart/form-data"), taskName);
        RequestBody initialComment = RequestBody.create(MediaType.parse("multipart/form-data"), description);
        RequestBody channels = RequestBody.create(MediaType.parse("multipart/form-data"), this.room);
        // Both the response and error handlers run on the main thread.
        slackAPI.sendAttachment(token, title, initialComment, channels, body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::response, this::error);
    }
}
