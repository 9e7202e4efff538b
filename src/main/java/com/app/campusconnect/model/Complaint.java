/*
 * Gson model of one complaint. Most fields have only getters and keep the values as fetched.
 * upvotes and userHasUpvoted also have setters, so a screen can change the count and the viewer's
 * vote locally without fetching the row again. Fields missing from the response keep Java
 * defaults: null for text, 0 for upvotes, false for the flags.
 */
package com.app.campusconnect.model;

import com.google.gson.annotations.SerializedName;

/**
 * A complaint as the get_complaints_bundle RPC returns it: the row, the author's name and avatar
 * (null when anonymous), the upvote count and the viewer's own upvote and ownership.
 */
public class Complaint {
    @SerializedName("id")
    private String id;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("category")
    private String category;

    @SerializedName("subcategory")
    private String subcategory;

    @SerializedName("department")
    private String department;

    @SerializedName("location")
    private String location;

    @SerializedName("priority")
    private String priority;

    @SerializedName("status")
    private String status;

    @SerializedName("status_label")
    private String statusLabel;

    @SerializedName("admin_notes")
    private String adminNotes;

    @SerializedName("attachment_url")
    private String attachmentUrl;

    @SerializedName("user_name")
    private String userName;

    @SerializedName("user_avatar_url")
    private String userAvatarUrl;

    @SerializedName("created_at")
    private String createdAt;

    /**
     * When the key is absent, the count stays 0.
     */
    @SerializedName("upvotes")
    private int upvotes;

    @SerializedName("user_has_upvoted")
    private boolean userHasUpvoted;

    /**
     * The JSON key is is_owner, but the field is named owner, so the accessor reads isOwner(); the
     * flag has no setter, so it stays as fetched.
     */
    @SerializedName("is_owner")
    private boolean owner;

    public String getId() { return id; }
    public String getUserId() { return userId; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getCategory() { return category; }
    public String getSubcategory() { return subcategory; }
    public String getDepartment() { return department; }
    public String getLocation() { return location; }
    public String getPriority() { return priority; }
    public String getStatus() { return status; }
    public String getStatusLabel() { return statusLabel; }
    public String getAdminNotes() { return adminNotes; }
    public String getAttachmentUrl() { return attachmentUrl; }
    public String getUserName() { return userName; }
    public String getUserAvatarUrl() { return userAvatarUrl; }
    public String getCreatedAt() { return createdAt; }

    public int getUpvotes() { return upvotes; }
    /**
     * Local changes to the count and the vote flag are not sent anywhere by this class.
     */
    public void setUpvotes(int upvotes) { this.upvotes = upvotes; }

    public boolean isUserHasUpvoted() { return userHasUpvoted; }
    public void setUserHasUpvoted(boolean userHasUpvoted) { this.userHasUpvoted = userHasUpvoted; }

    public boolean isOwner() { return owner; }
}
