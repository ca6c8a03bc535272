/*
 * Gson target for Slack's API replies; a reply without ok reads as false, because a missing JSON
 * key leaves the field at its Java default.
 */
package com.example.decode.shakereport.network.models.slackModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Slack's reply to an API call: ok, or the error that says why not.
 */
public class SlackResponse {
    @SerializedName("ok")
    @Expose
    private boolean ok;
    @SerializedName("error")
    @Expose
    private String error;

    public boolean getOk() {
        return ok;
    }

    /**
     * The message to show the user for a reply that is not ok.
     */
    public static String getResponseMessage(SlackResponse slackResponse) {
        // Null when no error key came back, as in an ok reply.
        return slackResponse.error;
    }
}
