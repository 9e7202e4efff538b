/*
 * Compares two post lists for RecyclerView's DiffUtil: posts are the same item when their ids
 * match, and the same content when engagement counts and flags, follow state, expanded state,
 * text, URLs and comments all match. getChangePayload returns a list of "payload_engagement"
 * and/or "payload_follow" when only those parts differ, so the adapter can redraw just them. Any
 * other difference makes it return null, which asks for a full rebind. A null entry matches only
 * another null.
 */
package com.app.campusconnect.main.adapter;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.app.campusconnect.post.model.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PostDiffCallback extends DiffUtil.Callback {

    /**
     * Both lists are kept by reference and read by index, so changing either one during a diff
     * changes the result.
     */
    private final List<Post> oldList;
    private final List<Post> newList;

    public PostDiffCallback(List<Post> oldList,
                            List<Post> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(
            int oldItemPosition,
            int newItemPosition) {

        Post oldPost = oldList.get(oldItemPosition);
        Post newPost = newList.get(newItemPosition);

        // Null entries → fall back to identity
        if (oldPost == null || newPost == null) {
            // Two nulls count as the same item; a null and a post never do.
            return oldPost == newPost;
        }

        // Objects.equals also lets two posts with null ids match.
        return Objects.equals(
                oldPost.getId(),
                newPost.getId()
        );
    }

    @Override
    public boolean areContentsTheSame(
            int oldItemPosition,
            int newItemPosition) {

        Post oldPost = oldList.get(oldItemPosition);
        Post newPost = newList.get(newItemPosition);

        if (oldPost == null || newPost == null) {
            return oldPost == newPost;
        }

        // 🔒 Safety: identity check
        if (!Objects.equals(oldPost.getId(), newPost.getId())) {
            return false;
        }

        // 🔴 Engagement
        if (oldPost.getLikeCount() != newPost.getLikeCount() ||
                oldPost.getSaveCount() != newPost.getSaveCount() ||
                oldPost.getCommentCount() != newPost.getCommentCount() ||
                oldPost.getDownloadCount() != newPost.getDownloadCount() ||
                oldPost.isLiked() != newPost.isLiked() ||
                oldPost.isSaved() != newPost.isSaved() ||
                oldPost.isFollowing() != newPost.isFollowing()) {
            return false;
        }

        // 🟡 Content / UI state
        if (oldPost.isExpanded() != newPost.isExpanded() ||
                !Objects.equals(oldPost.getTitle(), newPost.getTitle()) ||
                !Objects.equals(oldPost.getContent(), newPost.getContent()) ||
                !Objects.equals(oldPost.getUserAvatarUrl(), newPost.getUserAvatarUrl()) ||
                !Objects.equals(oldPost.getPostPreviewUrl(), newPost.getPostPreviewUrl()) ||
                !Objects.equals(oldPost.getFileUrl(), newPost.getFileUrl())) {
            return false;
        }

        // 🟢 Comments
        if (!Objects.equals(
                oldPost.getComments(),
                newPost.getComments()
        )) {
            return false;
        }

        // ✅ Fully identical
        return true;
    }

    @Nullable
    @Override
    public Object getChangePayload(
            int oldItemPosition,
            int newItemPosition) {

        Post oldPost = oldList.get(oldItemPosition);
        Post newPost = newList.get(newItemPosition);

        if (oldPost == null || newPost == null) {
            return null;
        }

        // A change to anything a payload does not redraw needs the full rebind that null asks
        // for, even when the engagement or follow state changed as well.
        if (oldPost.isExpanded() != newPost.isExpanded() ||
                oldPost.getDownloadCount() != newPost.getDownloadCount() ||
                !Objects.equals(oldPost.getTitle(), newPost.getTitle()) ||
                !Objects.equals(oldPost.getContent(), newPost.getContent()) ||
                !Objects.equals(oldPost.getUserAvatarUrl(), newPost.getUserAvatarUrl()) ||
                !Objects.equals(oldPost.getPostPreviewUrl(), newPost.getPostPreviewUrl()) ||
                !Objects.equals(oldPost.getFileUrl(), newPost.getFileUrl())) {
            return null;
        }

        // The capacity is 2 because at most two markers can be added.
        List<String> payloads =
                new ArrayList<>(2);

        // 🔴 Engagement payload (contains comment updates)
        if (oldPost.getLikeCount() != newPost.getLikeCount() ||
                oldPost.getSaveCount() != newPost.getSaveCount() ||
                oldPost.getCommentCount() != newPost.getCommentCount() ||
                oldPost.isLiked() != newPost.isLiked() ||
                oldPost.isSaved() != newPost.isSaved() ||
                !Objects.equals(
                        oldPost.getComments(),
                        newPost.getComments()
                )) {

            // Changes to the comment list are carried by the engagement marker, since no separate
            // comment payload exists.
            payloads.add("payload_engagement");
        }

        // 🟡 Follow payload
        if (oldPost.isFollowing() != newPost.isFollowing()) {
            payloads.add("payload_follow");
        }

        // An empty list is turned into null, so the adapter gets either a full rebind or at least
        // one marker, never an empty payload.
        return payloads.isEmpty() ? null : payloads;
    }
}
