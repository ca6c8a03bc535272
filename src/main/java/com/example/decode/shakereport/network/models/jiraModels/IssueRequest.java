/*
 * Holds one Field that Gson maps to the JSON key "fields", read through getFields and replaced
 * through setField.
 */
package com.example.decode.shakereport.network.models.jiraModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IssueRequest {

    @SerializedName("fields")
    @Expose
    private Field field;

    public Field getFields() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }
}
