/*
 * Holds one user profile as read from the backend's JSON, with Gson mapping each field to its
 * snake_case key through @SerializedName. Only username and bannerUrl have setters, so every other
 * field is set only when Gson fills the object. A profile built by hand has nulls, zeros and false
 * in all other fields.
 */
package com.app.campusconnect.profile.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A profiles row. Serializable because posts and comments embed their author's profile.
 */
public class UserProfile implements Serializable {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("username")
    private String username;

    @SerializedName("avatar_url")
    private String avatarUrl;

    @SerializedName("banner_url")
    private String bannerUrl;

    @SerializedName("department")
    private String department;

    /**
     * Integer rather than int, so a missing or null year stays null instead of becoming 0, and
     * getYear hands that null on to callers.
     */
    @SerializedName("year")
    private Integer year;

    @SerializedName("role")
    private String role;

    /**
     * The primitive counters and flags default to 0 or false when the JSON omits them, so a
     * missing value cannot be told apart from a real zero or false.
     */
    @SerializedName("total_uploads")
    private int totalUploads;

    @SerializedName("contributor_level")
    private String contributorLevel;

    @SerializedName("contribution_points")
    private int contributionPoints;

    @SerializedName("teacher_verified")
    private boolean teacherVerified;

    @SerializedName("student_verified")
    private boolean studentVerified;

    /**
     * The status strings are read separately from the teacherVerified and studentVerified
     * booleans, and nothing in this class keeps the two in step.
     */
    @SerializedName("teacher_verification_status")
    private String teacherVerificationStatus;

    @SerializedName("student_verification_status")
    private String studentVerificationStatus;

    public String getId() { return id; }
    public String getName() { return name; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getAvatarUrl() { return avatarUrl; }

    public String getBannerUrl() { return bannerUrl; }
    public void setBannerUrl(String bannerUrl) { this.bannerUrl = bannerUrl; }

    public String getDepartment() { return department; }
    public Integer getYear() { return year; }
    public String getRole() { return role; }
    public int getTotalUploads() { return totalUploads; }
    public String getContributorLevel() { return contributorLevel; }
    public int getContributionPoints() { return contributionPoints; }
    /**
     * The boolean getters are named get… rather than is…, so callers use getTeacherVerified and
     * getStudentVerified.
     */
    public boolean getTeacherVerified() { return teacherVerified; }
    public boolean getStudentVerified() { return studentVerified; }
    public String getTeacherVerificationStatus() { return teacherVerificationStatus; }
    public String getStudentVerificationStatus() { return studentVerificationStatus; }
}
