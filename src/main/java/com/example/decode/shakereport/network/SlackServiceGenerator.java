/*
 * Builds Retrofit clients for SlackAPI from the base class builders: plain, with basic auth, or
 * from an AccessTokenResponse. SlackConnector uses only the plain one, built from its slackURL.
 */
package com.example.decode.shakereport.network;

import com.example.decode.shakereport.network.api.SlackAPI;
import com.example.decode.shakereport.network.models.slackModels.AccessTokenResponse;

public class SlackServiceGenerator extends BaseServiceGenerator {

    private static String SLACK_API_BASE_URL = "https://slack.com/api/";

    /**
     * Replaces the shared static host, so the default is lost once any generator is built and the
     * latest host applies to all instances.
     */
    public SlackServiceGenerator(String host) {
        SLACK_API_BASE_URL = host;
    }

    public SlackAPI get() {
        return getBuilder()
                .build()
                .create(SlackAPI.class);
    }

    public SlackAPI getBasicAuth(String username, String password) {
        return getBasicAuthBuilder(username, password)
                .build()
                .create(SlackAPI.class);
    }

    public SlackAPI getOAuth(AccessTokenResponse token) {
        return getOAuthBuilder(token)
                .build()
                .create(SlackAPI.class);
    }

    @Override
    protected String getEndpoint() {
        return SLACK_API_BASE_URL;
    }
}
