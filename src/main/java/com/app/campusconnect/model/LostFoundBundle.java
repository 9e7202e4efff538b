/*
 * Carries one lost-and-found response parsed by Gson: the posts, id strings under my_posts and a
 * notifications count. Setters allow code to replace any of these after parsing.
 */
package com.app.campusconnect.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LostFoundBundle {

    @SerializedName("posts")
    private List<LostFoundPost> posts;

    /**
     * Holds ids only, not post objects, and is null when my_posts is absent from the JSON.
     */
    @SerializedName("my_posts")
    private List<String> myPosts;

    @SerializedName("notifications_count")
    private int notificationsCount;

    public List<LostFoundPost> getPosts() { return posts; }
    public void setPosts(List<LostFoundPost> posts) { this.posts = posts; }

    public List<String> getMyPosts() { return myPosts; }
    public void setMyPosts(List<String> myPosts) { this.myPosts = myPosts; }

    public int getNotificationsCount() { return notificationsCount; }
    public void setNotificationsCount(int notificationsCount) { this.notificationsCount = notificationsCount; }
}
