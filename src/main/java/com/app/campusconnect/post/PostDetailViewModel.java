/*
 * Keeps the detail screen's state across configuration changes: the post and a loaded flag as
 * LiveData, plus the viewer's liked, saved and followed ids. Liked and saved ids are plain sets
 * that the screen reads and changes without any notification. Followed ids are LiveData, so follow
 * changes reach observers. The setters copy incoming sets, so later changes by the caller do not
 * leak in.
 */
package com.app.campusconnect.post;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.app.campusconnect.post.model.Post;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the post shown by PostDetailActivity and the user's liked, saved and followed ids. The
 * LiveData setters use setValue, so calls must run on the main thread.
 */
public class PostDetailViewModel extends ViewModel {
    private final MutableLiveData<Post> post = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isStateLoaded = new MutableLiveData<>(false);
    /**
     * Starts as an empty set, so isUserFollowing has a set to check before the first load.
     */
    private final MutableLiveData<Set<String>> followingUserIds = new MutableLiveData<>(new HashSet<>());
    private Set<String> likedPostIds = new HashSet<>();
    private Set<String> savedPostIds = new HashSet<>();

    public LiveData<Post> getPost() { return post; }
    public void setPost(Post p) { post.setValue(p); }

    public LiveData<Boolean> getIsStateLoaded() { return isStateLoaded; }
    public void setStateLoaded(boolean loaded) { isStateLoaded.setValue(loaded); }

    public Set<String> getLikedPostIds() { return likedPostIds; }
    public Set<String> getSavedPostIds() { return savedPostIds; }
    public Set<String> getFollowingUserIds() { return followingUserIds.getValue(); }
    public LiveData<Set<String>> getFollowingUserIdsLiveData() { return followingUserIds; }

    public void setLikedPostIds(Set<String> ids) { likedPostIds = new HashSet<>(ids); }
    public void setSavedPostIds(Set<String> ids) { savedPostIds = new HashSet<>(ids); }
    public void setFollowingUserIds(Set<String> ids) { followingUserIds.setValue(new HashSet<>(ids)); }

    public boolean isPostLiked(String postId) { return likedPostIds.contains(postId); }
    public boolean isUserFollowing(String userId) { return getFollowingUserIds().contains(userId); }

    /**
     * Despite its name, this sets the state to the given value rather than flipping it.
     * toggleLike(id, true) called twice leaves id liked once.
     */
    public void toggleLike(String postId, boolean liked) {
        if (liked) likedPostIds.add(postId);
        else likedPostIds.remove(postId);
    }

    public void toggleSave(String postId, boolean saved) {
        if (saved) savedPostIds.add(postId);
        else savedPostIds.remove(postId);
    }

    /** Publishes a new set, so the screen redraws the follow button. */
    public void toggleFollow(String userId, boolean following) {
        // Works on a copy, so the set an observer already received is not changed under it, and
        // observers get a new instance.
        Set<String> ids = new HashSet<>(getFollowingUserIds());
        if (following) ids.add(userId);
        else ids.remove(userId);
        followingUserIds.setValue(ids);
    }
}
