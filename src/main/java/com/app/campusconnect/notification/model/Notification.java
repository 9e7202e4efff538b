package com.app.campusconnect.notification.model;

import com.app.campusconnect.profile.model.UserProfile;
import com.google.gson.annotations.SerializedName;

/**
 * A notifications row, read from the table and from realtime INSERT records, and sent as the
 * insert body (null fields are left out of it).
 */
public class Notification {
    @SerializedName("id")
    private String id;

    @SerializedName("receiver_id")
    private String receiverId;

    @SerializedName("sender_id")
    private String senderId;

    @SerializedName("post_id")
    private String postId;

    @SerializedName("conversation_id")
    private String conversationId;

    @SerializedName("type")
    private String type;

    @SerializedName("message")
    private String message;

    @SerializedName("is_read")
    private boolean read;

    @SerializedName("created_at")
    private String createdAt;

    /** The sender's profile, looked up on the client; never sent or parsed. */
    private transient UserProfile sender;

    public Notification() {}

    public Notification(String receiverId, String senderId, String postId, String type, String message) {
        this.receiverId = receiverId;
        this.senderId = senderId;
        this.postId = postId;
        this.type = type;
        this.message = message;
    }

    public String getId() { return id; }
    public String getSenderId() { return senderId; }
    public String getPostId() { return postId; }
    public String getConversationId() { return conversationId; }
    public String getType() { return type; }
    public String getMessage() { return message; }

    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }

    public String getCreatedAt() { return createdAt; }

    public UserProfile getSender() { return sender; }
    public void setSender(UserProfile sender) { this.sender = sender; }
}
