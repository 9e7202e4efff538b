/*
 * Gson-mapped progress row that ties one user to one content item, with score, attempt count and
 * completion flags; snake_case keys bind through @SerializedName.
 */
package com.app.campusconnect.exam.model;

import com.google.gson.annotations.SerializedName;

public class ExamProgress {
    @SerializedName("user_id")
    public String userId;
    
    @SerializedName("content_id")
    public String contentId;
    
    public String department;
    public Integer semester;
    public String subject;
    
    @SerializedName("exam_type")
    public String examType;
    
    public String status;
    /**
     * Boxed, so score, maxScore and attempts read as null rather than 0 when the key is absent.
     */
    public Integer score;
    
    @SerializedName("max_score")
    public Integer maxScore;
    
    public Integer attempts;
    
    @SerializedName("is_completed")
    public Boolean isCompleted;
    
    @SerializedName("is_correct")
    public Boolean isCorrect;
    
    @SerializedName("is_viewed")
    public Boolean isViewed;
    
    @SerializedName("last_answer")
    public String lastAnswer;
    
    @SerializedName("updated_at")
    public String updatedAt;
}
