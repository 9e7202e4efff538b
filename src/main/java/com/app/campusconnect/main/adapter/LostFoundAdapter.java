/*
 * Binds lost-and-found posts into a RecyclerView, one row per post, showing the poster, time,
 * lost/found tag, reward, first image and action buttons. setPosts replaces the list and redraws;
 * onCreateViewHolder inflates a row, and onBindViewHolder passes the post at that position to
 * ViewHolder.bind. Rows are reused, so bind shows or hides each conditional view on every call
 * rather than relying on layout defaults. Owner-only views (status badge, resolve and delete
 * buttons) follow post.isOwner(), and the owner's avatar comes from setCurrentUserAvatar or a
 * cached file. Clicks are reported through OnPostActionListener.
 */
package com.app.campusconnect.main.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.model.LostFoundPost;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LostFoundAdapter extends RecyclerView.Adapter<LostFoundAdapter.ViewHolder> {

    /**
     * Starts as an empty list so getItemCount returns 0 before setPosts is called.
     */
    private List<LostFoundPost> posts = new ArrayList<>();
    private final String currentUserId;
    private final OnPostActionListener listener;
    /**
     * Consulted only when binding the owner's own posts; when it is null or empty, bind falls back
     * to the cached profile file.
     */
    private String currentUserAvatar;

    /**
     * Callbacks for the row buttons; onProfileClick receives the post's user id rather than the
     * post.
     */
    public interface OnPostActionListener {
        void onContact(LostFoundPost post);
        void onResolve(LostFoundPost post);
        void onDelete(LostFoundPost post);
        void onProfileClick(String userId);
    }

    public LostFoundAdapter(String currentUserId, OnPostActionListener listener) {
        this.currentUserId = currentUserId;
        this.listener = listener;
    }

    public void setPosts(List<LostFoundPost> posts) {
        // The adapter keeps the caller's list itself, not a copy, so a null list would fail in
        // getItemCount.
        this.posts = posts;
        // Redraws every row because the adapter has no per-item diff.
        notifyDataSetChanged();
    }

    public void setCurrentUserAvatar(String avatarUrl) {
        // Takes effect only when rows are next bound; rows already on screen keep the avatar they
        // were bound with.
        this.currentUserAvatar = avatarUrl;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lost_found, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LostFoundPost post = posts.get(position);
        holder.bind(post);
    }

    @Override
    public int getItemCount() { return posts.size(); }

    /**
     * Inner (non-static) class so bind can read the adapter's listener and currentUserAvatar.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ShapeableImageView ivUserProfile;
        ImageView ivPostImage;
        ImageView ivRewardIcon;
        ImageView ivVerificationIcon;
        TextView tvUserName, tvTimeAgo, tvTag, tvUrgent, tvTitle, tvDescription, tvLocation, tvReward, tvPostStatus;
        MaterialButton btnContact, btnResolve, btnDelete;
        View mediaContainer;
        ShimmerFrameLayout shimmerLoading;

        ViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per row here, so bind does no lookups when a row is
            // recycled.
            ivUserProfile = itemView.findViewById(R.id.ivUserProfile);
            ivPostImage = itemView.findViewById(R.id.ivPostImage);
            ivRewardIcon = itemView.findViewById(R.id.ivRewardIcon);
            ivVerificationIcon = itemView.findViewById(R.id.ivVerificationIcon);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvTimeAgo = itemView.findViewById(R.id.tvTimeAgo);
            tvTag = itemView.findViewById(R.id.tvTag);
            tvUrgent = itemView.findViewById(R.id.tvUrgent);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvReward = itemView.findViewById(R.id.tvReward);
            tvPostStatus = itemView.findViewById(R.id.tvPostStatus);
            btnContact = itemView.findViewById(R.id.btnContact);
            btnResolve = itemView.findViewById(R.id.btnResolve);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            mediaContainer = itemView.findViewById(R.id.media_container);
            shimmerLoading = itemView.findViewById(R.id.shimmerLoading);
        }

        /**
         * Shortens names longer than 17 characters to first name plus last initial, e.g.
         * "Aaaaaaaaa Bbbbbbbbb Ccccc" (25 chars) becomes "Aaaaaaaaa C."; a result still over 17 is
         * cut to 14 characters plus "...".
         */
        private String formatName(String fullName) {
            if (fullName == null) return "";
            String cleanName = fullName.trim();
            if (cleanName.length() <= 17) return cleanName;
            String[] parts = cleanName.split(" ");
            // A single long word has no last name to abbreviate, so it is cut to 14 characters and
            // "..".
            if (parts.length < 2) return cleanName.substring(0, Math.min(14, cleanName.length())) + "..";
            String first = parts[0];
            String lastPart = parts[parts.length - 1];
            // The last part cannot be empty because the name was trimmed and split drops trailing
            // empty strings.
            String lastInitial = lastPart.substring(0, 1).toUpperCase() + ".";
            String result = first + " " + lastInitial;
            return result.length() > 17 ? result.substring(0, 14) + "..." : result;
        }

        void bind(LostFoundPost post) {
            Context context = itemView.getContext();

            // Handle Profile Navigation
            View.OnClickListener profileClickListener = v -> {
                // The listener is null-checked here, so profile taps do nothing when no listener
                // was supplied.
                if (listener != null) listener.onProfileClick(post.getUserId());
            };
            ivUserProfile.setOnClickListener(profileClickListener);
            tvUserName.setOnClickListener(profileClickListener);

            // Profile Loading
            boolean isOwner = post.isOwner();
            // Declared as Object because Glide accepts both the URL string and the File chosen
            // below.
            Object profileLoadSource = post.getUserAvatar();

            if (isOwner) {
                // Use current live avatar if available, otherwise cached file
                if (currentUserAvatar != null && !currentUserAvatar.isEmpty()) {
                    profileLoadSource = currentUserAvatar;
                } else {
                    // The cached file is used only if it exists and is non-empty, so a zero-byte
                    // file never replaces the post's avatar URL.
                    File cacheFile = new File(context.getFilesDir(), "profile_cache.jpg");
                    if (cacheFile.exists() && cacheFile.length() > 0) {
                        profileLoadSource = cacheFile;
                    }
                }
            }

            // A failed load also shows the profile placeholder, and circleCrop makes the avatar
            // round regardless of its source shape.
            Glide.with(context)
                    .load(profileLoadSource)
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .error(R.drawable.ic_profile_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .circleCrop()
                    .into(ivUserProfile);

            tvUserName.setText(formatName(post.getUserName()));

            // --- Verification Badge Logic ---
            if ("campusconnect".equals(post.getUserRole())) {
                // Checks run in order: the "campusconnect" role gets a badge with no verification
                // flag, while teacher and student badges also need their verified flag.
                ivVerificationIcon.setImageResource(R.drawable.ic_double_check_3);
                ivVerificationIcon.setVisibility(View.VISIBLE);
            } else if ("teacher".equals(post.getUserRole()) && post.isTeacherVerified()) {
                ivVerificationIcon.setImageResource(R.drawable.ic_double_check_1);
                ivVerificationIcon.setVisibility(View.VISIBLE);
            } else if ("student".equals(post.getUserRole()) && post.isStudentVerified()) {
                ivVerificationIcon.setImageResource(R.drawable.ic_double_check_2);
                ivVerificationIcon.setVisibility(View.VISIBLE);
            } else {
                // Hiding the badge here clears one left over from a previously bound row.
                ivVerificationIcon.setVisibility(View.GONE);
            }

            tvTimeAgo.setText(formatTimeAgo(post.getCreatedAt()));
            tvTitle.setText(post.getTitle());
            tvDescription.setText(post.getDescription());
            tvLocation.setText(post.getLocationName());

            // Tags
            boolean isFound = "found".equalsIgnoreCase(post.getPostType());
            // Any post type other than "found", including null, is shown as LOST.
            if (!isFound) {
                tvTag.setText("LOST");
                tvTag.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF2F2")));
                tvTag.setTextColor(Color.parseColor("#B91C1C"));
            } else {
                tvTag.setText("FOUND");
                tvTag.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ECFDF5")));
                tvTag.setTextColor(Color.parseColor("#047857"));
            }
            tvUrgent.setVisibility(post.isUrgent() ? View.VISIBLE : View.GONE);

            // Status Badge for Owner only
            if (isOwner && tvPostStatus != null) {
                // tvPostStatus is null-checked, so a layout without the view still binds.
                tvPostStatus.setVisibility(View.VISIBLE);
                String modStatus = post.getModerationStatus();
                String actualStatus = post.getStatus();

                // Status is tested before moderation status, so a post with status "rejected"
                // shows REJECTED even if its moderation status is "approved".
                if ("rejected".equalsIgnoreCase(actualStatus)) {
                    tvPostStatus.setText("REJECTED");
                    tvPostStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEE2E2")));
                    tvPostStatus.setTextColor(Color.parseColor("#991B1B"));
                } else if ("pending_moderator".equalsIgnoreCase(modStatus)) {
                    tvPostStatus.setText("IN MODERATION");
                    tvPostStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#DBEAFE")));
                    tvPostStatus.setTextColor(Color.parseColor("#1E40AF"));
                } else if ("pending".equalsIgnoreCase(modStatus)) {
                    tvPostStatus.setText("PENDING REVIEW");
                    tvPostStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF3C7")));
                    tvPostStatus.setTextColor(Color.parseColor("#92400E"));
                } else if ("approved".equalsIgnoreCase(modStatus)) {
                    tvPostStatus.setText("APPROVED");
                    tvPostStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ECFDF5")));
                    tvPostStatus.setTextColor(Color.parseColor("#15803D"));
                } else {
                    // Fallback for other possible statuses
                    tvPostStatus.setText("ACTIVE");
                    // Reached for any other moderation status, including null.
                    tvPostStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F3F4F6")));
                    tvPostStatus.setTextColor(Color.parseColor("#374151"));
                }
            } else if (tvPostStatus != null) {
                tvPostStatus.setVisibility(View.GONE);
            }

            // Reward Logic
            if (post.getRewardAmount() != null && post.getRewardAmount() > 0) {
                // The reward row is shown only for a non-null amount above zero; the icon is
                // optional in the layout, hence its null checks.
                tvReward.setVisibility(View.VISIBLE);
                if (ivRewardIcon != null) ivRewardIcon.setVisibility(View.VISIBLE);

                // On found posts the amount is something asked in exchange, so it gets red text
                // and a search icon; lost posts show a green reward with a tick.
                if (isFound) {
                    tvReward.setText("In Exchange: ₹" + post.getRewardAmount());
                    tvReward.setTextColor(Color.parseColor("#B91C1C"));
                    if (ivRewardIcon != null) {
                        ivRewardIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#B91C1C")));
                        ivRewardIcon.setImageResource(R.drawable.ic_search);
                    }
                } else {
                    tvReward.setText("Reward: ₹" + post.getRewardAmount());
                    tvReward.setTextColor(Color.parseColor("#059669"));
                    if (ivRewardIcon != null) {
                        ivRewardIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#059669")));
                        ivRewardIcon.setImageResource(R.drawable.ic_tick);
                    }
                }
            } else {
                tvReward.setVisibility(View.GONE);
                if (ivRewardIcon != null) ivRewardIcon.setVisibility(View.GONE);
            }

            // Image
            if (post.getImageUrls() != null && !post.getImageUrls().isEmpty()) {
                mediaContainer.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the image's space while the shimmer plays over
                // it.
                ivPostImage.setVisibility(View.INVISIBLE);
                shimmerLoading.setVisibility(View.VISIBLE);
                shimmerLoading.startShimmer();

                // Only the first image URL is shown in the list row.
                Glide.with(context)
                        .load(post.getImageUrls().get(0))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                shimmerLoading.stopShimmer();
                                shimmerLoading.setVisibility(View.GONE);
                                ivPostImage.setVisibility(View.VISIBLE);
                                // Both callbacks stop the shimmer and reveal the image view, so
                                // loading ends on failure as well as success; returning false lets
                                // Glide still apply the result or error to the view.
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                shimmerLoading.stopShimmer();
                                shimmerLoading.setVisibility(View.GONE);
                                ivPostImage.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivPostImage);
            } else {
                // Rows without images hide the whole media container, not just the image.
                mediaContainer.setVisibility(View.GONE);
            }

            // Actions
            if (isOwner) {
                // Owners manage their own post, so they get delete and resolve instead of contact.
                btnContact.setVisibility(View.GONE);
                btnDelete.setVisibility(View.VISIBLE);
                btnResolve.setVisibility(View.VISIBLE);

                // A post counts as resolved if either the flag is set or its status string is
                // "resolved".
                if (post.isResolved() || "resolved".equalsIgnoreCase(post.getStatus())) {
                    btnResolve.setEnabled(false);
                    btnResolve.setText("Resolved");
                    btnResolve.setIconResource(R.drawable.ic_check_circle);
                    btnResolve.setIconTint(ColorStateList.valueOf(Color.parseColor("#065F46")));
                    btnResolve.setTextColor(Color.parseColor("#065F46"));
                    btnResolve.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#065F46")));
                    btnResolve.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D1FAE5")));
                } else {
                    // The enabled state and styling are reset because a recycled row may carry the
                    // resolved style; the label and icon depend on whether the post is a found or
                    // lost item.
                    btnResolve.setEnabled(true);
                    btnResolve.setText(isFound ? "Handed Over" : "I Found It");
                    btnResolve.setIconResource(isFound ? R.drawable.ic_tick : R.drawable.ic_check_circle);
                    btnResolve.setIconTint(ColorStateList.valueOf(Color.parseColor("#4B5563")));
                    btnResolve.setTextColor(Color.parseColor("#4B5563"));
                    btnResolve.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#D1D5DB")));
                    btnResolve.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                }
            } else {
                btnDelete.setVisibility(View.GONE);
                btnResolve.setVisibility(View.GONE);
                // Non-owners see contact only when the poster allows it and the post is not
                // resolved by either test.
                boolean showContact = post.isAllowContact() && !post.isResolved() && !"resolved".equalsIgnoreCase(post.getStatus());
                btnContact.setVisibility(showContact ? View.VISIBLE : View.GONE);
            }

            // Listeners are reassigned on every bind so each lambda captures the post currently in
            // this row.
            btnContact.setOnClickListener(v -> listener.onContact(post));
            btnResolve.setOnClickListener(v -> listener.onResolve(post));
            btnDelete.setOnClickListener(v -> listener.onDelete(post));
        }

        private String formatTimeAgo(String dateStr) {
            // A null timestamp shows no time text.
            if (dateStr == null) return "";
            try {
                // The Z pattern letter parses offsets like +0000, not a literal "Z" or "+00:00", so
                // the suffix is rewritten first. SSS counts milliseconds, so the server's
                // microseconds are cut to three digits.
                dateStr = dateStr.replace("Z", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2")
                        .replaceFirst("(\\.\\d{1,3})\\d*", "$1");
                // Parses using the device's default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                // Timestamps without a fractional part need the pattern without .SSS, or
                // parsing fails.
                if (!dateStr.contains(".")) sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                // Any parse failure here drops to the catch block below.
                Date date = sdf.parse(dateStr);
                // Integer division floors each unit, e.g. a diff of 5,400,000 ms (90 minutes)
                // gives "1h ago"; a timestamp in the future makes diff negative and shows "Just
                // now".
                long diff = System.currentTimeMillis() - date.getTime();
                if (diff < 60000) return "Just now";
                if (diff < 3600000) return (diff / 60000) + "m ago";
                if (diff < 86400000) return (diff / 3600000) + "h ago";
                return (diff / 86400000) + "d ago";
            } catch (Exception e) {
                // A value holding only a year-month-day date is shown as an abbreviated month and
                // day; anything that still fails to parse shows no time text.
                try {
                    SimpleDateFormat simpleSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date date = simpleSdf.parse(dateStr);
                    return new SimpleDateFormat("MMM dd", Locale.getDefault()).format(date);
                } catch (Exception ex) { return ""; }
            }
        }
    }
}
