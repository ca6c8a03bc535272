/*
 * Gson target for Asana's create-task reply; everything but data.id is dropped, so extra keys such
 * as name are ignored.
 */
package com.example.decode.shakereport.network.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Asana's reply to a created task; its data's id addresses the attachment upload.
 */
public class TaskResponse {
    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("id")
        @Expose
        private Long id;

        public Long getId() {
            return id;
        }
    }
}
