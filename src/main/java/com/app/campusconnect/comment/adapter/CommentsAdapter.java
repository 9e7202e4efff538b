package com.app.campusconnect.comment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.comment.model.Comment;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.List;

/**
 * Comment rows with the author's avatar, name and time. Edit and delete are offered only on the
 * current user's own comments; the host does the work through OnCommentInteractionListener.
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    public interface OnCommentInteractionListener {
        void onDeleteComment(Comment comment);
        void onEditComment(Comment comment);
    }

    private final List<Comment> comments;
    private String currentUserId;
    private OnCommentInteractionListener listener;

    public CommentsAdapter(List<Comment> comments) {
        this.comments = comments;
    }

    /** The signed-in user's id, lower-cased; "" for a guest. */
    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public void setOnCommentInteractionListener(OnCommentInteractionListener listener) {
        this.listener = listener;
    }

    public void updateComments(List<Comment> newComments) {
        comments.clear();
        comments.addAll(newComments);
        notifyDataSetChanged();
    }

    /** Removes the comment's row; the list's item animator plays the removal. */
    public void removeCommentWithAnimation(String commentId, RecyclerView recyclerView) {
        for (int i = 0; i < comments.size(); i++) {
            if (commentId.equals(comments.get(i).getId())) {
                comments.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Comment comment = comments.get(position);
        // The author comes embedded as "profiles" (select "*,profiles(*)").
        UserProfile author = comment.getProfiles();
        holder.tvCommentUser.setText(author != null && author.getName() != null ? author.getName() : "Anonymous");
        holder.tvCommentText.setText(comment.getComment());
        holder.tvCommentTime.setText(TimeUtils.getRelativeTime(comment.getCreatedAt()));
        Glide.with(holder.itemView)
                .load(author != null ? author.getAvatarUrl() : null)
                .placeholder(R.drawable.ic_profile_placeholder)
                .circleCrop()
                .into(holder.ivCommentUser);

        boolean own = author != null && author.getId() != null && author.getId().equalsIgnoreCase(currentUserId);
        holder.btnEditComment.setVisibility(own ? View.VISIBLE : View.GONE);
        holder.btnDeleteComment.setVisibility(own ? View.VISIBLE : View.GONE);
        holder.btnEditComment.setOnClickListener(v -> listener.onEditComment(comment));
        holder.btnDeleteComment.setOnClickListener(v -> listener.onDeleteComment(comment));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ShapeableImageView ivCommentUser;
        final TextView tvCommentUser, tvCommentText, tvCommentTime, btnEditComment, btnDeleteComment;

        ViewHolder(View itemView) {
            super(itemView);
            ivCommentUser = itemView.findViewById(R.id.ivCommentUser);
            tvCommentUser = itemView.findViewById(R.id.tvCommentUser);
            tvCommentText = itemView.findViewById(R.id.tvCommentText);
            tvCommentTime = itemView.findViewById(R.id.tvCommentTime);
            btnEditComment = itemView.findViewById(R.id.btnEditComment);
            btnDeleteComment = itemView.findViewById(R.id.btnDeleteComment);
        }
    }
}
