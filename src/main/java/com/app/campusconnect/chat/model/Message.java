package com.app.campusconnect.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * A messages row of a one-to-one conversation.
 */
public class Message {
    @SerializedName("conversation_id")
    private String conversationId;

    @SerializedName("sender_id")
    private String senderId;

    @SerializedName("message")
    private String message;

    @SerializedName("created_at")
    private String createdAt;

    public String getConversationId() { return conversationId; }
    public String getSenderId() { return senderId; }
    public String getMessage() { return message; }
    public String getCreatedAt() { return createdAt; }
}
