/*
 * Gson-mapped exam setting that holds scheduling fields and optional dialog text, with snake_case
 * keys bound through @SerializedName.
 */
package com.app.campusconnect.exam.model;

import com.google.gson.annotations.SerializedName;

public class ExamConfig {
    public String id;
    @SerializedName("exam_type")
    public String examType;
    /**
     * The schedule and date values stay raw strings, and nothing here parses them.
     */
    @SerializedName("schedule_at")
    public String scheduleAt;
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("show_dialog")
    public boolean showDialog;
    @SerializedName("dialog_title")
    public String dialogTitle;
    @SerializedName("dialog_message")
    public String dialogMessage;
    public String department;
    /**
     * Primitive, so a missing semester reads as 0 and missing flags read as false.
     */
    public int semester;
    @SerializedName("start_date")
    public String startDate;
    @SerializedName("end_date")
    public String endDate;
}
