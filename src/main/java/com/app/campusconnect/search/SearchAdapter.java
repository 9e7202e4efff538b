/*
 * Renders a flat list of search results (section headers, user rows and post rows) in a
 * RecyclerView, choosing a layout for each item from its result type. New lists are diffed by
 * DIFF_CALLBACK, which matches items by type plus user id, post id or header title, and always
 * treats a match as changed. getItemViewType maps each result to a view-type constant,
 * onCreateViewHolder inflates the layout for that constant, and onBindViewHolder dispatches on the
 * holder class to its bind method. User and post rows load circular avatars with Glide and pass
 * taps to the listener given at construction, while user names are cut to at most 20 characters by
 * formatName.
 */
package com.app.campusconnect.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.TimeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.imageview.ShapeableImageView;

public class SearchAdapter extends ListAdapter<SearchResult, RecyclerView.ViewHolder> {
    /**
     * View-type ids that getItemViewType returns and onCreateViewHolder reads back to pick a
     * layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_USER = 1;
    private static final int TYPE_POST = 2;

    /**
     * Shared by every user and post holder, which hand it the bound item on a tap.
     */
    private final OnSearchResultClickListener listener;

    public interface OnSearchResultClickListener {
        void onUserClick(UserProfile user);

        void onPostClick(Post post);
    }

    public SearchAdapter(OnSearchResultClickListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    /**
     * Static, so all adapters share one callback, and it is set before any constructor passes it
     * to super.
     */
    private static final DiffUtil.ItemCallback<SearchResult> DIFF_CALLBACK = new DiffUtil.ItemCallback<SearchResult>() {
        @Override
        public boolean areItemsTheSame(@NonNull SearchResult oldItem, @NonNull SearchResult newItem) {
            // Items of different types are never the same, so a header and a user row are never
            // diffed against each other. Header identity depends on a non-null title.
            if (oldItem.getType() != newItem.getType())
                return false;
            if (oldItem.getType() == SearchResult.Type.USER)
                return oldItem.getUserProfile().getId().equals(newItem.getUserProfile().getId());
            if (oldItem.getType() == SearchResult.Type.POST)
                return oldItem.getPost().getId().equals(newItem.getPost().getId());
            return oldItem.getHeaderTitle().equals(newItem.getHeaderTitle());
        }

        // Because this is always false, every item kept across a submitted list is rebound, not
        // just those whose fields changed.
        @Override
        public boolean areContentsTheSame(@NonNull SearchResult oldItem, @NonNull SearchResult newItem) {
            // Always rebind
            return false;
        }
    };

    @Override
    public int getItemViewType(int position) {
        SearchResult result = getItem(position);
        // Each of the three enum values has its own case.
        switch (result.getType()) {
            case SECTION_HEADER:
                return TYPE_HEADER;
            case USER:
                return TYPE_USER;
            case POST:
                return TYPE_POST;
            default:
                throw new IllegalArgumentException("Invalid type");
        }
    }

    /**
     * Shortens a display name to at most 20 characters. For example, "Alexandria Montgomery Smith"
     * (27 chars) becomes "Alexandria S.", and a single 25-letter word becomes its first 17 letters
     * plus "...". A null name gives an empty string.
     */
    private String formatName(String fullName) {
        if (fullName == null)
            return "";
        String trimmed = fullName.trim();
        if (trimmed.length() <= 20)
            return trimmed;

        // The name is trimmed before the split, so the first and last parts are never empty,
        // though runs of inner spaces give empty middle parts.
        String[] parts = trimmed.split(" ");
        if (parts.length < 2) {
            return trimmed.substring(0, 17) + "...";
        }

        String firstName = parts[0];
        String surname = parts[parts.length - 1]; // Take the last part as surname
        String lastInitial = surname.substring(0, 1).toUpperCase() + ".";

        String candidate = firstName + " " + lastInitial;
        if (candidate.length() <= 20) {
            return candidate;
        }

        // If too long, truncate first name with ...
        // Target: firstName... + " " + lastInitial = 20
        // (lastInitial.length() = 2)
        int maxFirstNameLen = 20 - (lastInitial.length() + 1); // space
        // lastInitial is always two characters, so maxFirstNameLen is 17. A 25-letter first name
        // keeps 14 letters plus "..." plus " S.", which is exactly 20.
        if (maxFirstNameLen > 3) {
            String shortFirst = firstName.substring(0, maxFirstNameLen - 3) + "...";
            return shortFirst + " " + lastInitial;
        } else {
            return trimmed.substring(0, 17) + "...";
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than header or user falls through to the post layout.
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_search_header, parent, false));
        } else if (viewType == TYPE_USER) {
            return new UserViewHolder(inflater.inflate(R.layout.item_search_user, parent, false));
        } else {
            return new PostViewHolder(inflater.inflate(R.layout.item_search_post, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SearchResult result = getItem(position);
        // Dispatches on the holder class rather than the view type. This relies on
        // onCreateViewHolder having built the holder that matches getItemViewType for this
        // position.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(result.getHeaderTitle());
        } else if (holder instanceof UserViewHolder) {
            ((UserViewHolder) holder).bind(result.getUserProfile(), listener, this);
        } else if (holder instanceof PostViewHolder) {
            ((PostViewHolder) holder).bind(result.getPost(), listener);
        }
    }

    /**
     * Holds only the title view, filled from the header result's title.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvHeaderTitle);
        }

        void bind(String title) {
            tvTitle.setText(title);
        }
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        ShapeableImageView ivProfile;
        TextView tvUsername;
        TextView tvSecondaryInfo;

        UserViewHolder(@NonNull View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.ivProfile);
            tvUsername = itemView.findViewById(R.id.tvUsername);
            tvSecondaryInfo = itemView.findViewById(R.id.tvSecondaryInfo);
        }

        void bind(UserProfile user, OnSearchResultClickListener listener, SearchAdapter adapter) {
            // The adapter is passed in because this holder is a static nested class and formatName
            // is an instance method.
            tvUsername.setText(adapter.formatName(user.getName()));

            tvSecondaryInfo.setVisibility(View.VISIBLE);
            String info = user.getDepartment() + " • " + user.getYear();
            tvSecondaryInfo.setText(info);

            if (user.getAvatarUrl() != null && !user.getAvatarUrl().isEmpty()) {
                // The application context ties the request to the app rather than to the screen.
                // override decodes the image to 100x100 pixels before the circle crop.
                Glide.with(itemView.getContext().getApplicationContext())
                        .load(user.getAvatarUrl())
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .override(100, 100)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(ivProfile);
            } else {
                // With no URL, the placeholder is set directly instead of leaving whatever image
                // the recycled view last showed.
                ivProfile.setImageResource(R.drawable.ic_profile_placeholder);
            }

            // The listener is replaced on every bind and captures the user for this position, so a
            // recycled row never reports its old item.
            itemView.setOnClickListener(v -> listener.onUserClick(user));
        }
    }

    static class PostViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvMetadata;
        TextView tvDescription;
        ShapeableImageView ivUserAvatar;

        PostViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvPostTitle);
            tvMetadata = itemView.findViewById(R.id.tvMetadata);
            tvDescription = itemView.findViewById(R.id.tvPostDescription);
            ivUserAvatar = itemView.findViewById(R.id.ivUserAvatar);
        }

        void bind(Post post, OnSearchResultClickListener listener) {
            tvTitle.setText(post.getTitle());
            tvDescription.setText(post.getContent());

            // The metadata line shows only the relative creation time.
            String time = TimeUtils.getRelativeTime(post.getCreatedAt());
            tvMetadata.setText(time);

            if (post.getUserAvatarUrl() != null && !post.getUserAvatarUrl().isEmpty()) {
                // The same loading chain as user rows, but decoded at 80x80 for the smaller
                // avatar.
                Glide.with(itemView.getContext().getApplicationContext())
                        .load(post.getUserAvatarUrl())
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .override(80, 80)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(ivUserAvatar);
            } else {
                ivUserAvatar.setImageResource(R.drawable.ic_profile_placeholder);
            }

            // Rebound each time, so a tap reports the post currently shown in this row.
            itemView.setOnClickListener(v -> listener.onPostClick(post));
        }
    }
}
