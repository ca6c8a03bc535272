/*
 * Holds the state and reply handlers shared by the task connectors: the outcome callback, the
 * image to attach, the attach flag, the base url and the OAuth flag. Subclasses route success
 * replies to response and failures to error. Every handler skips the callback when none is set.
 */
package com.example.decode.shakereport.connectors.connectorsImpl;

import com.example.decode.shakereport.network.models.slackModels.SlackResponse;
import com.example.decode.shakereport.util.StringUtils;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import timber.log.Timber;

public class BaseConnector {

    protected ServiceConnectorCallback serviceConnectorCallback;
    protected File imageFile;
    protected String url;
    protected boolean shouldAttachImage = false;
    protected boolean isOAuth = false;

    protected void response(ResponseBody responseBody) {
        Timber.d("responseBody: " + responseBody.toString());

        Timber.d("responseBody: " + responseBody.toString());

        if (serviceConnectorCallback != null) {
            serviceConnectorCallback.success();
        }
    }

    /**
     * Slack replies report success only when getOk is true; otherwise the failure carries the
     * message from SlackResponse.getResponseMessage, and null is then passed to saveToken.
     */
    protected void response(SlackResponse slackResponse) {
        if (slackResponse.getOk()) {
            if (serviceConnectorCallback != null) {
                serviceConnectorCallback.success();
            }
        } else {
            String responseMessage = SlackResponse.getResponseMessage(slackResponse);
            if (serviceConnectorCallback != null) {
                serviceConnectorCallback.failed(responseMessage);
                serviceConnectorCallback.saveToken(null);
            }
        }
    }

    //Error handler for retrofit calls
    protected void error(Throwable t) {
        //Notify failure of post
        if (serviceConnectorCallback != null) {
            // The callback hears of the failure before any logging; for an HttpException the
            // status code and raw response are logged as well.
            serviceConnectorCallback.failed();
        }

        Timber.d("retrofit Error: " + t);

        if (t instanceof HttpException) {
            HttpException httpException = (HttpException) t;
            int code = httpException.code();
            Response response = httpException.response();
            Timber.d("retrofit HTTP Error: " + code);
            Timber.d("retrofit HTTP Error response: " + response.toString());
        }
    }

    /**
     * True for null or whenever StringUtils.checkStringEqNull accepts the value; the connector
     * constructors throw on true.
     */
    protected boolean checkNull(String val) {
        return (val == null || StringUtils.checkStringEqNull(val));
    }

    public interface ServiceConnectorCallback {
        void success();
        void failed();
        void failed(String responseMessage);

        void saveToken(String s);
    }

}
