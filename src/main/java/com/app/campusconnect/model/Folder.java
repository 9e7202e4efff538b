package com.app.campusconnect.model;

import com.google.gson.annotations.SerializedName;

/**
 * A folders row of the Knowledge Hub tree.
 */
public class Folder {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    public String getId() { return id; }
    public String getName() { return name; }
}
