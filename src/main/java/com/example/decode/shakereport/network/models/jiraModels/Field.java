/*
 * Issue fields for a Jira create call, filled through setters; the nested Project and Issuetype
 * objects give the {"key":...} and {"name":...} shapes inside "fields".
 */
package com.example.decode.shakereport.network.models.jiraModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Field {
    @SerializedName("project")
    @Expose
    private Project project;
    @SerializedName("summary")
    @Expose
    private String summary;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("issuetype")
    @Expose
    private Issuetype issuetype;

    public void setProject(Project project) {
        this.project = project;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIssuetype(Issuetype issuetype) {
        this.issuetype = issuetype;
    }
}
