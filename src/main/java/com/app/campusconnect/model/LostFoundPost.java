/*
 * Gson model of one lost or found post. It is parsed both from the bundle RPC and from the row
 * returned after an insert, which is where the creator reads the new id. Every field except owner
 * maps to a JSON key, and values missing from a response keep Java defaults. owner is set only
 * through setOwner, after parsing.
 */
package com.app.campusconnect.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A lost_found_posts row; the get_lost_found_bundle RPC adds the author's name, avatar, role and
 * verification. Ownership is set on the client.
 */
public class LostFoundPost {
    @SerializedName("id")
    private String id;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("post_type")
    private String postType;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("location_name")
    private String locationName;

    /**
     * Public image URLs in the order the photos were uploaded; empty when the report had no
     * photos.
     */
    @SerializedName("image_urls")
    private List<String> imageUrls;

    /**
     * A boxed Integer, so "no reward" stays null and is kept apart from a reward of 0; the creator
     * omits the key when the field is blank.
     */
    @SerializedName("reward_amount")
    private Integer rewardAmount;

    /**
     * Boolean columns with an is_ prefix map to fields without it, so the accessors read
     * isUrgent() and isResolved().
     */
    @SerializedName("is_urgent")
    private boolean urgent;

    @SerializedName("status")
    private String status;

    @SerializedName("moderation_status")
    private String moderationStatus;

    @SerializedName("is_resolved")
    private boolean resolved;

    /**
     * At creation this is true when any one of the four channels below is allowed.
     */
    @SerializedName("allow_contact")
    private boolean allowContact;

    @SerializedName("allow_whatsapp")
    private boolean allowWhatsapp;

    @SerializedName("allow_call")
    private boolean allowCall;

    /**
     * At creation this is true exactly when an email address was given, with no checkbox involved.
     */
    @SerializedName("allow_email")
    private boolean allowEmail;

    @SerializedName("allow_telegram")
    private boolean allowTelegram;

    @SerializedName("contact_phone")
    private String contactPhone;

    @SerializedName("contact_email")
    private String contactEmail;

    @SerializedName("contact_telegram")
    private String contactTelegram;

    @SerializedName("contact_notes")
    private String contactNotes;

    /**
     * Defaults to 0 when the response has no contact_count.
     */
    @SerializedName("contact_count")
    private int contactCount;

    @SerializedName("created_at")
    private String createdAt;

    /**
     * This and the role and verification fields below come from the bundle RPC; when a response
     * lacks them, the strings stay null and the flags false.
     */
    @SerializedName("user_name")
    private String userName;

    @SerializedName("user_avatar")
    private String userAvatar;

    @SerializedName("user_role")
    private String userRole;

    @SerializedName("teacher_verified")
    private boolean teacherVerified;

    @SerializedName("student_verified")
    private boolean studentVerified;

    /**
     * transient keeps Gson from reading or writing the flag, so a parsed post always starts with
     * owner false until setOwner is called.
     */
    private transient boolean owner;

    public String getId() { return id; }
    public String getUserId() { return userId; }
    public String getPostType() { return postType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getLocationName() { return locationName; }
    public List<String> getImageUrls() { return imageUrls; }
    public Integer getRewardAmount() { return rewardAmount; }
    public boolean isUrgent() { return urgent; }
    public String getStatus() { return status; }
    public String getModerationStatus() { return moderationStatus; }
    public boolean isResolved() { return resolved; }
    public boolean isAllowContact() { return allowContact; }
    public boolean isAllowWhatsapp() { return allowWhatsapp; }
    public boolean isAllowCall() { return allowCall; }
    public boolean isAllowEmail() { return allowEmail; }
    public boolean isAllowTelegram() { return allowTelegram; }
    public String getContactPhone() { return contactPhone; }
    public String getContactEmail() { return contactEmail; }
    public String getContactTelegram() { return contactTelegram; }
    public String getContactNotes() { return contactNotes; }
    public int getContactCount() { return contactCount; }
    public String getCreatedAt() { return createdAt; }
    public String getUserName() { return userName; }
    public String getUserAvatar() { return userAvatar; }
    public String getUserRole() { return userRole; }
    public boolean isTeacherVerified() { return teacherVerified; }
    public boolean isStudentVerified() { return studentVerified; }

    public boolean isOwner() { return owner; }
    public void setOwner(boolean owner) { this.owner = owner; }
}
