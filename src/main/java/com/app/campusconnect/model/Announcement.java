/*
 * Holds one announcement record that Gson fills from snake_case JSON keys through the
 * SerializedName annotations, and exposes it read-only through getters. The styling and action
 * getters swap in fallback values when the key was absent or null, so callers always get a color,
 * a button label and an action type. The other text getters and the time strings return null
 * unchanged. The primitive fields read as false or 0 when their key is missing.
 */
package com.app.campusconnect.model;

import com.google.gson.annotations.SerializedName;

public class Announcement {
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("background_color")
    private String backgroundColor;

    @SerializedName("title_color")
    private String titleColor;

    @SerializedName("description_color")
    private String descriptionColor;

    @SerializedName("button_text")
    private String buttonText;

    @SerializedName("button_color")
    private String buttonColor;

    @SerializedName("action_type")
    private String actionType;

    @SerializedName("action_value")
    private String actionValue;

    @SerializedName("is_active")
    private boolean isActive;

    /**
     * Start and end times stay raw strings with no parsing here, so any comparison against the
     * clock is left to the caller.
     */
    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

    @SerializedName("show_interval_minutes")
    private int showIntervalMinutes;

    @SerializedName("target_screen")
    private String targetScreen;

    @SerializedName("target_role")
    private String targetRole;

    @SerializedName("priority")
    private int priority;

    @SerializedName("created_at")
    private String createdAt;

    // Getters
    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    /**
     * Only null triggers a fallback, so an empty string sent by the server is returned as is.
     */
    public String getBackgroundColor() { return backgroundColor != null ? backgroundColor : "#FFFFFF"; }
    public String getTitleColor() { return titleColor != null ? titleColor : "#111827"; }
    public String getDescriptionColor() { return descriptionColor != null ? descriptionColor : "#6B7280"; }
    public String getButtonText() { return buttonText != null ? buttonText : "Learn More"; }
    public String getButtonColor() { return buttonColor != null ? buttonColor : "#2563EB"; }
    /**
     * Returns "none" when unset, so a string comparison against the action type needs no null
     * check.
     */
    public String getActionType() { return actionType != null ? actionType : "none"; }
    public String getActionValue() { return actionValue; }
    public boolean isActive() { return isActive; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }
    public int getShowIntervalMinutes() { return showIntervalMinutes; }
    public String getTargetScreen() { return targetScreen; }
    public String getTargetRole() { return targetRole; }
    public int getPriority() { return priority; }
    public String getCreatedAt() { return createdAt; }
}
