/*
 * Gson-mapped record of one course, where snake_case JSON keys bind through @SerializedName and
 * the other fields bind by their own names.
 */
package com.app.campusconnect.exam.model;

import com.google.gson.annotations.SerializedName;

public class CourseContent {
    public String id;
    @SerializedName("subject_name")
    public String subjectName;
    @SerializedName("course_code")
    public String courseCode;
    /**
     * Primitive, so a missing semester key leaves it at 0.
     */
    public int semester;
    public String department;
    @SerializedName("thumbnail_url")
    public String thumbnailUrl;
    public String description;
    @SerializedName("is_active")
    public boolean isActive;
}
