package com.app.campusconnect.model;

import com.google.gson.annotations.SerializedName;

/**
 * A resources row: a shared Drive link in a Knowledge Hub folder.
 */
public class Resource {
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("drive_link")
    private String driveLink;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getDriveLink() { return driveLink; }
}
