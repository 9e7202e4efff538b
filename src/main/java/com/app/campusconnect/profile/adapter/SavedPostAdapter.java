/*
 * Shows saved posts in a RecyclerView grid, with each cell either a poll card or an image preview
 * depending on the post's type. The adapter keeps a reference to the caller's post list. Counting,
 * binding and both click handlers all index into that same list, so replacing it through
 * updateList or shrinking it through removeItem changes every later lookup. Taps and long presses
 * go to the optional listener, along with the post at the holder's current position.
 */
package com.app.campusconnect.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.post.model.Post;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class SavedPostAdapter extends RecyclerView.Adapter<SavedPostAdapter.SavedPostViewHolder> {

    public interface OnPostClickListener {
        void onPostClick(Post post);

        void onPostLongClick(Post post, View view);
    }

    private Context context;
    /**
     * This is the caller's list object itself, not a copy, so removeItem also shortens the list
     * the caller holds.
     */
    private List<Post> savedPosts;
    private OnPostClickListener listener;

    public SavedPostAdapter(Context context, List<Post> savedPosts, OnPostClickListener listener) {
        this.context = context;
        this.savedPosts = savedPosts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SavedPostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_saved_post_grid, parent, false);
        return new SavedPostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SavedPostViewHolder holder, int position) {
        Post post = savedPosts.get(position);
        holder.bind(post);
    }

    @Override
    public int getItemCount() {
        return savedPosts.size();
    }

    /**
     * Swaps in the new list reference and redraws every row, because no per-item change
     * information is available.
     */
    public void updateList(List<Post> newList) {
        this.savedPosts = newList;
        notifyDataSetChanged();
    }

    /**
     * Scans linearly for the first post whose id equals the given post's id, then removes it and
     * notifies only that position so later rows shift with an animation. If no id matches, nothing
     * changes and no notification is sent.
     */
    public void removeItem(Post post) {
        int pos = -1;
        for (int i = 0; i < savedPosts.size(); i++) {
            if (savedPosts.get(i).getId().equals(post.getId())) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            savedPosts.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    class SavedPostViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPostPreview;
        TextView tvPostTitle;
        TextView tvPostDescription;

        LinearLayout llPollPreview;
        TextView tvPollQuestion;

        public SavedPostViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPostPreview = itemView.findViewById(R.id.ivPostPreview);
            tvPostTitle = itemView.findViewById(R.id.tvPostTitle);
            tvPostDescription = itemView.findViewById(R.id.tvPostDescription);

            llPollPreview = itemView.findViewById(R.id.llPollPreview);
            tvPollQuestion = itemView.findViewById(R.id.tvPollQuestion);

            // The position is read at click time rather than captured at bind, so it stays correct
            // after removals shift rows. It is NO_POSITION while a change is still waiting for
            // layout, and such clicks are dropped.
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onPostClick(savedPosts.get(pos));
                }
            });

            // Returns true only when the long press was handed to the listener; otherwise the
            // event is left unconsumed.
            itemView.setOnLongClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onPostLongClick(savedPosts.get(pos), itemView);
                    return true;
                }
                return false;
            });
        }

        /**
         * Both branches set the visibility of the image and of the poll block, because holders are
         * recycled between poll and non-poll posts. Skipping either call would leave the previous
         * post's layout showing. The type check ignores case, so "Poll" and "POLL" also take the
         * poll branch.
         */
        public void bind(Post post) {
            // Common Titles
            tvPostTitle.setText(post.getTitle());
            tvPostDescription.setText(post.getContent());

            // Check Type
            if ("poll".equalsIgnoreCase(post.getType())) {
                // Poll View
                ivPostPreview.setVisibility(View.GONE);
                llPollPreview.setVisibility(View.VISIBLE);

                // When the post has no poll object, or its poll has no question, the title is
                // shown in its place.
                if (post.getPoll() != null && post.getPoll().question != null) {
                    tvPollQuestion.setText(post.getPoll().question);
                } else {
                    tvPollQuestion.setText(post.getTitle());
                }
            } else {
                // Image View
                ivPostPreview.setVisibility(View.VISIBLE);
                llPollPreview.setVisibility(View.GONE);

                // A null or empty preview URL falls back to the file URL, so a post without a
                // preview image still shows its file.
                String url = post.getPostPreviewUrl();
                if (url == null || url.isEmpty()) {
                    url = post.getFileUrl();
                }

                // The same icon serves as the loading placeholder and as the error image.
                // DiskCacheStrategy.ALL stores both the fetched data and the center-cropped result
                // on disk, so scrolling back reuses them.
                Glide.with(context)
                        .load(url)
                        .placeholder(R.drawable.ic_post_24)
                        .error(R.drawable.ic_post_24)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(ivPostPreview);
            }
        }
    }
}
