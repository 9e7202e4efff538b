/*
 * Wraps one Gson-parsed response: a complaint list, complaint id strings from user_complaints, a
 * pending count and per-category counts, all read-only.
 */
package com.app.campusconnect.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ComplaintsBundle {
    @SerializedName("complaints")
    private List<Complaint> complaints;

    /**
     * List fields are null rather than empty when their key is missing from the JSON, so check for
     * null before iterating.
     */
    @SerializedName("user_complaints")
    private List<String> userComplaintIds;

    @SerializedName("pending_count")
    private int pendingCount;

    @SerializedName("category_stats")
    private List<CategoryStat> categoryStats;

    public List<Complaint> getComplaints() { return complaints; }
    public List<String> getUserComplaintIds() { return userComplaintIds; }
    public int getPendingCount() { return pendingCount; }
    public List<CategoryStat> getCategoryStats() { return categoryStats; }
}
