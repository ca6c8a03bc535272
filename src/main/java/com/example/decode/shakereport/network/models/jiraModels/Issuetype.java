/*
 * Wraps the issue type name so it serializes as {"name": ...}; the tests expect the name Bug.
 */
package com.example.decode.shakereport.network.models.jiraModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Issuetype {
    @SerializedName("name")
    @Expose
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
