/*
 * Builds Retrofit clients for JiraAPI from the base class builders, either plain or with basic
 * auth from a username and password.
 */
package com.example.decode.shakereport.network;

import com.example.decode.shakereport.network.api.JiraAPI;

public class JiraServiceGenerator extends BaseServiceGenerator {

    /**
     * Empty until a constructor runs, and static, so each new generator replaces the host for all
     * instances.
     */
    private static String JIRA_API_BASE_URL = "";

    public JiraServiceGenerator(String host) {
        JIRA_API_BASE_URL = host;
    }

    public JiraAPI get() {
        return getBuilder()
                .build()
                .create(JiraAPI.class);
    }

    public JiraAPI getBasicAuth(String username, String password) {
        return getBasicAuthBuilder(username, password)
                .build()
                .create(JiraAPI.class);
    }

    @Override
    protected String getEndpoint() {
        return JIRA_API_BASE_URL;
    }
}
