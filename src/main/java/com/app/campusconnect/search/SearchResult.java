/*
 * Wraps one row of the search list as a tagged value. Each constructor fixes the type and sets
 * exactly one payload, leaving the other two null.
 */
package com.app.campusconnect.search;

import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.model.UserProfile;

public class SearchResult {
    /**
     * Decides which getter holds data. The adapter maps each value to a view type.
     */
    public enum Type {
        USER, POST, SECTION_HEADER
    }

    private final Type type;
    private final UserProfile userProfile;
    private final Post post;
    private final String headerTitle;

    public SearchResult(UserProfile userProfile) {
        this.type = Type.USER;
        this.userProfile = userProfile;
        this.post = null;
        this.headerTitle = null;
    }

    public SearchResult(Post post) {
        this.type = Type.POST;
        this.userProfile = null;
        this.post = post;
        this.headerTitle = null;
    }

    public SearchResult(String headerTitle) {
        this.type = Type.SECTION_HEADER;
        this.userProfile = null;
        this.post = null;
        this.headerTitle = headerTitle;
    }

    public Type getType() {
        return type;
    }

    /**
     * This is null unless the type is USER, and likewise post and header title are null outside
     * POST and SECTION_HEADER.
     */
    public UserProfile getUserProfile() {
        return userProfile;
    }

    public Post getPost() {
        return post;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }
}
