/*
 * Gson target for Slack's token exchange reply: the access token, which getOAuthBuilder sends as a
 * Bearer value, and the scope that was granted.
 */
package com.example.decode.shakereport.network.models.slackModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Slack's reply to the OAuth code exchange.
 */
public class AccessTokenResponse {
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("scope")
    @Expose
    private String scope;

    /**
     * Null when the reply has no access_token key.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public String getScope() {
        return scope;
    }

    @Override
    public String toString() {
        return "AccessTokenResponse{accessToken='" + accessToken + "', scope='" + scope + "'}";
    }
}
