package com.app.campusconnect.comment.model;

import com.app.campusconnect.profile.model.UserProfile;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A comments row with its author embedded as "profiles" (select "*,profiles(*)"). The
 * three-argument constructor builds the insert body. Serializable because posts carry comments.
 */
public class Comment implements Serializable {
    @SerializedName("id")
    private String id;

    @SerializedName("post_id")
    private String postId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("comment")
    private String comment;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("profiles")
    private UserProfile profiles;

    public Comment() {}

    public Comment(String postId, String userId, String comment) {
        this.postId = postId;
        this.userId = userId;
        this.comment = comment;
    }

    public String getId() { return id; }
    public String getComment() { return comment; }
    public String getCreatedAt() { return createdAt; }
    public UserProfile getProfiles() { return profiles; }
}
