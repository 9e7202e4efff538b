/*
 * Gson-mapped exam item that can be a question, a file or a video, plus session-only fields the
 * screen sets while the user works through it. Boxed numeric and Boolean fields stay null when
 * their key is absent, unlike primitives.
 */
package com.app.campusconnect.exam.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExamContent {
    public String id;
    public String department;
    public Integer semester;
    public String subject;
    public String unit;
    public String topic;
    
    @SerializedName("exam_type")
    public String examType;
    
    @SerializedName("file_type")
    public String fileType;
    
    public String title;
    public String type;
    
    @SerializedName("file_url")
    public String fileUrl;
    
    @SerializedName("thumbnail_url")
    public String thumbnailUrl;
    
    @SerializedName("video_url")
    public String videoUrl;
    
    public String content;
    /**
     * Both options and correctAnswer are typed as Object, so Gson fills them with whatever JSON
     * shape arrives: strings, Doubles for numbers, Booleans, lists or maps.
     */
    public List<Object> options;
    public String explanation;
    public String difficulty;
    public Integer marks;
    
    @SerializedName("correct_answer")
    public Object correctAnswer;
    
    @SerializedName("expected_answer")
    public String expectedAnswer;
    
    @SerializedName("question_number")
    public Integer questionNumber;
    
    @SerializedName("display_order")
    public Integer displayOrder;
    
    @SerializedName("is_active")
    public Boolean isActive;

    // Session local state
    public boolean isExpanded = false;
    /**
     * Null means no option is picked yet, and isCorrect below likewise stays null until something
     * sets it.
     */
    public Integer selectedOptionIndex = null;
    public boolean isAnswerRevealed = false;
    public boolean isAttempted = false;
    public boolean isPlaying = false;
    public boolean isViewed = false;
    public Boolean isCorrect = null;
}
