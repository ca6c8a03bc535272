/*
 * Gson target for Jira's create-issue reply, holding id, key and self as strings, with only the
 * key readable.
 */
package com.example.decode.shakereport.network.models.jiraModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Jira's reply to a created issue; the key addresses the attachment upload.
 */
public class IssueResponse {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("self")
    @Expose
    private String self;

    /**
     * Null when the reply has no key; the test's BUG-1 becomes issue/BUG-1/attachments.
     */
    public String getKey() {
        return key;
    }
}
