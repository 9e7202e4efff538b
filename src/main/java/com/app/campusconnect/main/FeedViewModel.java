/*
 * Holds the feed's list of posts together with sets of liked, saved and followed ids, and keeps
 * each Post's liked, saved and following flags in line with those sets. Every id goes through
 * normalize before it is stored or compared, so ids that differ only in case or surrounding spaces
 * still match. Posts that arrive through setPosts, addPosts or updatePost are stamped from the
 * sets by syncPostStates. Replacing a whole set, or recording one engagement or follow change,
 * restamps the current list and publishes a new list reference so LiveData observers rerun. The
 * paging cursor, last-page and loading flags and the offline flag are plain values that callers
 * read and set themselves.
 */
package com.app.campusconnect.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.app.campusconnect.post.model.Post;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedViewModel extends ViewModel {
    /**
     * Starts as an empty list rather than null, so readers see an empty feed before any load; most
     * updates below publish a new list so observers fire.
     */
    private final MutableLiveData<List<Post>> postList = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> isNetworkAvailable = new MutableLiveData<>(true);
    /**
     * Starts false, is changed only through setStateLoaded, and is reset to false by clearState.
     */
    private final MutableLiveData<Boolean> isStateLoaded = new MutableLiveData<>(false);

    /**
     * Stores normalized post ids only; the capacity of 256 only presizes the table.
     */
    private final Set<String> likedPostIds = new HashSet<>(256);
    private final Set<String> followingUserIds = new HashSet<>(256);
    private final Set<String> savedPostIds = new HashSet<>(256);

    private boolean isLastPage = false;
    private boolean isLoading = false;
    private boolean wasOffline = false;
    /**
     * Paging cursor, null until callers store one and again after clear; this class never reads or
     * parses it.
     */
    private String lastCreatedAt = null;

    /**
     * Trims and lower-cases an id, e.g. " AbC " becomes "abc"; null stays null, and every caller
     * treats null as no id.
     */
    private String normalize(String id) {
        return id != null ? id.trim().toLowerCase() : null;
    }

    public LiveData<List<Post>> getPostList() {
        return postList;
    }

    /**
     * A null argument becomes an empty list; the posts are stamped from the sets before being
     * published, so observers never see flags older than the sets.
     */
    public void setPosts(List<Post> newPosts) {
        if (newPosts == null) {
            newPosts = new ArrayList<>();
        }
        syncPostStates(newPosts);
        postList.setValue(newPosts);
    }

    /**
     * Appends a page: the new posts are stamped, added after a copy of the current entries, and
     * the copy is published in place of the old list.
     */
    public void addPosts(List<Post> newPosts) {
        if (newPosts == null) {
            newPosts = new ArrayList<>();
        }
        // Create a copy of the current list to trigger LiveData observer
        List<Post> currentPosts = new ArrayList<>(postList.getValue() != null ? postList.getValue() : new ArrayList<>());
        syncPostStates(newPosts);
        currentPosts.addAll(newPosts);
        postList.setValue(currentPosts);
    }

    /**
     * Mutates the given Post objects in place; posts with a null id are skipped, and a null author
     * id leaves that post's following flag as it was.
     */
    public void syncPostStates(List<Post> posts) {
        if (posts == null) return;
        for (Post p : posts) {
            if (p != null && p.getId() != null) {
                String pid = normalize(p.getId());
                p.setLiked(likedPostIds.contains(pid));
                p.setSaved(savedPostIds.contains(pid));
                if (p.getUserId() != null) {
                    p.setFollowing(followingUserIds.contains(normalize(p.getUserId())));
                }
            }
        }
    }

    /**
     * Restamps every post in the current list in place, then publishes a list holding the same
     * Post objects; each set replacement calls this so visible posts pick up the new flags.
     */
    public void refreshAllPostStates() {
        List<Post> current = postList.getValue();
        if (current != null) {
            syncPostStates(current);
            // We notify the observer of the change explicitly via a new list reference 
            // but minimal data update
            postList.setValue(new ArrayList<>(current));
        }
    }

    public LiveData<Boolean> getIsStateLoaded() {
        return isStateLoaded;
    }

    public void setStateLoaded(boolean loaded) {
        isStateLoaded.setValue(loaded);
    }

    /**
     * Each getter returns a copy, so callers can change the result without touching this model's
     * sets.
     */
    public Set<String> getLikedPostIds() { return new HashSet<>(likedPostIds); }
    public Set<String> getFollowingUserIds() { return new HashSet<>(followingUserIds); }
    public Set<String> getSavedPostIds() { return new HashSet<>(savedPostIds); }

    /**
     * Clears first, so ids absent from the argument become unliked and a null argument empties the
     * set; null entries are dropped and the list is restamped afterwards.
     */
    public void setLikedPostIds(Set<String> ids) {
        likedPostIds.clear();
        if (ids != null) {
            for (String id : ids) {
                String normalized = normalize(id);
                if (normalized != null) likedPostIds.add(normalized);
            }
        }
        refreshAllPostStates();
    }
    /**
     * Same clear, normalize and restamp steps as setLikedPostIds, for the authors the user
     * follows.
     */
    public void setFollowingUserIds(Set<String> ids) {
        followingUserIds.clear();
        if (ids != null) {
            for (String id : ids) {
                String normalized = normalize(id);
                if (normalized != null) followingUserIds.add(normalized);
            }
        }
        refreshAllPostStates();
    }

    /**
     * Same clear, normalize and restamp steps, for saved posts.
     */
    public void setSavedPostIds(Set<String> ids) {
        savedPostIds.clear();
        if (ids != null) {
            for (String id : ids) {
                String normalized = normalize(id);
                if (normalized != null) savedPostIds.add(normalized);
            }
        }
        refreshAllPostStates();
    }

    /**
     * Sets are updated first so later pages stamp correctly; then only the first post with a
     * matching id gets the new flags and counts. A new list is published only when such a post was
     * found, and a null id changes nothing at all.
     */
    public void updatePostEngagement(String postId, boolean isLiked, boolean isSaved, int likeCount, int saveCount) {
        String normalizedId = normalize(postId);
        if (normalizedId == null) return;
        if (isLiked) likedPostIds.add(normalizedId); else likedPostIds.remove(normalizedId);
        if (isSaved) savedPostIds.add(normalizedId); else savedPostIds.remove(normalizedId);
        List<Post> current = postList.getValue();
        if (current != null) {
            boolean updated = false;
            for (Post p : current) {
                if (p != null && normalizedId.equals(normalize(p.getId()))) {
                    p.setLiked(isLiked);
                    p.setSaved(isSaved);
                    p.setLikeCount(likeCount);
                    p.setSaveCount(saveCount);
                    updated = true;
                    break;
                }
            }
            if (updated) postList.setValue(new ArrayList<>(current));
        }
    }

    /**
     * Does not stop at the first match: every post by the same author gets the new flag, e.g.
     * three posts by one user all flip together.
     */
    public void updateFollowStatus(String userId, boolean isFollowing) {
        String normalizedId = normalize(userId);
        if (normalizedId == null) return;
        if (isFollowing) followingUserIds.add(normalizedId); else followingUserIds.remove(normalizedId);
        List<Post> current = postList.getValue();
        if (current != null) {
            boolean updated = false;
            for (Post p : current) {
                if (p != null && normalizedId.equals(normalize(p.getUserId()))) {
                    p.setFollowing(isFollowing);
                    updated = true;
                }
            }
            if (updated) postList.setValue(new ArrayList<>(current));
        }
    }

    /**
     * A null or blank-normalizing-to-null id is never reported as liked; the two checks below
     * follow the same rule.
     */
    public boolean isPostLiked(String postId) {
        String normalized = normalize(postId);
        return normalized != null && likedPostIds.contains(normalized);
    }

    public boolean isUserFollowing(String userId) {
        String normalized = normalize(userId);
        return normalized != null && followingUserIds.contains(normalized);
    }

    public boolean isPostSaved(String postId) {
        String normalized = normalize(postId);
        return normalized != null && savedPostIds.contains(normalized);
    }

    /**
     * Updates the set and the first matching post in place but publishes no new list value, so
     * observers are not rerun by this call.
     */
    public void toggleLike(String postId, boolean isLiked) {
        String normalized = normalize(postId);
        if (normalized == null) return;
        if (isLiked) likedPostIds.add(normalized); else likedPostIds.remove(normalized);
        List<Post> currentPosts = postList.getValue();
        if (currentPosts != null) {
            for (Post p : currentPosts) {
                if (p != null && normalized.equals(normalize(p.getId()))) {
                    p.setLiked(isLiked);
                    break;
                }
            }
        }
    }

    /**
     * Updates every post by the author in place, as updateFollowStatus does, but without
     * publishing a new list.
     */
    public void toggleFollow(String userId, boolean isFollowing) {
        String normalized = normalize(userId);
        if (normalized == null) return;
        if (isFollowing) followingUserIds.add(normalized); else followingUserIds.remove(normalized);
        List<Post> currentPosts = postList.getValue();
        if (currentPosts != null) {
            for (Post p : currentPosts) {
                if (p != null && normalized.equals(normalize(p.getUserId()))) {
                    p.setFollowing(isFollowing);
                }
            }
        }
    }

    /**
     * Same in-place update as toggleLike, applied to the saved flag.
     */
    public void toggleSave(String postId, boolean isSaved) {
        String normalized = normalize(postId);
        if (normalized == null) return;
        if (isSaved) savedPostIds.add(normalized); else savedPostIds.remove(normalized);
        List<Post> currentPosts = postList.getValue();
        if (currentPosts != null) {
            for (Post p : currentPosts) {
                if (p != null && normalized.equals(normalize(p.getId()))) {
                    p.setSaved(isSaved);
                    break;
                }
            }
        }
    }

    public String getLastCreatedAt() { return lastCreatedAt; }
    public void setLastCreatedAt(String lastCreatedAt) { this.lastCreatedAt = lastCreatedAt; }
    public boolean isLastPage() { return isLastPage; }
    public void setLastPage(boolean lastPage) { this.isLastPage = lastPage; }
    public boolean isLoading() { return isLoading; }
    public void setLoading(boolean loading) { this.isLoading = loading; }
    public LiveData<Boolean> getIsNetworkAvailable() { return isNetworkAvailable; }
    public void setNetworkAvailable(boolean available) { this.isNetworkAvailable.setValue(available); }
    public boolean wasOffline() { return wasOffline; }
    public void setWasOffline(boolean wasOffline) { this.wasOffline = wasOffline; }

    /**
     * Empties the feed and resets paging to the first page but keeps the engagement sets;
     * clearState resets those.
     */
    public void clear() {
        postList.setValue(new ArrayList<>());
        lastCreatedAt = null;
        isLastPage = false;
    }

    /**
     * Empties all three sets and marks state as not loaded; posts already in the list keep their
     * flags until they are restamped.
     */
    public void clearState() {
        likedPostIds.clear();
        followingUserIds.clear();
        savedPostIds.clear();
        isStateLoaded.setValue(false);
    }

    // Replaces a single post in the list, keeping the other entries unchanged
    public void updatePost(Post updatedPost) {
        // Works on a copy so the published list changes only when a match is found; with no match
        // nothing is published.
        List<Post> currentPosts = new ArrayList<>(postList.getValue() != null ? postList.getValue() : new ArrayList<>());
        String normalizedTargetId = normalize(updatedPost.getId());
        
        for (int i = 0; i < currentPosts.size(); i++) {
            Post post = currentPosts.get(i);
            if (post != null && post.getId() != null && normalize(post.getId()).equals(normalizedTargetId)) {
                // Sync engagement states before replacing
                syncPostStates(Collections.singletonList(updatedPost));
                // Only the first entry with the same normalized id is replaced.
                currentPosts.set(i, updatedPost);
                postList.setValue(currentPosts);
                break;
            }
        }
    }
}
