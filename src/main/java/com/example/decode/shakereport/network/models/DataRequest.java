/*
 * Gson body fields for an Asana task; the four values are fixed by the constructor and have no
 * getters.
 */
package com.example.decode.shakereport.network.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The task an Asana create request carries under "data".
 */
public class DataRequest implements Serializable {
    @SerializedName("workspace")
    @Expose
    private String workspace;
    @SerializedName("projects")
    @Expose
    private List<String> projects;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("notes")
    @Expose
    private String notes;

    /**
     * A null argument is left out of the JSON, since a default Gson skips null fields; the test
     * expects workspace, projects, name and notes in that order.
     */
    public DataRequest(String workspace, List<String> projects, String name, String notes) {
        this.workspace = workspace;
        this.projects = projects;
        this.name = name;
        this.notes = notes;
    }
}
