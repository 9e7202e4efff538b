package com.app.campusconnect.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the get_conversations RPC: the other user, the last message and the unread count.
 */
public class Conversation {
    @SerializedName("conversation_id")
    private String conversationId;

    @SerializedName("other_user_id")
    private String otherUserId;

    @SerializedName("other_user_name")
    private String otherUserName;

    @SerializedName("other_user_avatar")
    private String otherUserAvatar;

    @SerializedName("last_message")
    private String lastMessage;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("unread_count")
    private int unreadCount;

    public String getConversationId() { return conversationId; }
    public String getOtherUserId() { return otherUserId; }
    public String getOtherUserName() { return otherUserName; }
    public String getOtherUserAvatar() { return otherUserAvatar; }
    public String getLastMessage() { return lastMessage; }
    public String getUpdatedAt() { return updatedAt; }
    public int getUnreadCount() { return unreadCount; }
}
