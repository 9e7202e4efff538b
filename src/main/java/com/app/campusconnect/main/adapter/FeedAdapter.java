/*
 * Drives the home feed list. Two fixed header rows, a knowledge-hub card and a
 * lost-and-found/complaints row, sit above one row per post, and a null entry in the post list
 * shows a pagination spinner. FeedAdapter owns a private copy of the posts and maps adapter
 * positions to it by subtracting two. FeedViewHolder binds each post and sends likes, saves,
 * follows, deletes and downloads to the database API with optimistic updates, reading and writing
 * like/save/follow state through FeedViewModel. It also loads image and first-page PDF previews
 * through a memory cache, a disk cache and a shared render pool.
 */
package com.app.campusconnect.main.adapter;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.main.ComingSoonActivity;
import com.app.campusconnect.main.FeedViewModel;
import com.app.campusconnect.main.KnowledgeHubActivity;
import com.app.campusconnect.main.LostFoundActivity;
import com.app.campusconnect.notification.model.Notification;
import com.app.campusconnect.post.PostDetailActivity;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.ui.activity.AboutCampusConnectActivity;
import com.app.campusconnect.utils.PostUIUtils;
import com.app.campusconnect.utils.TimeUtils;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every adapter position is the post index plus two. Any method that notifies the RecyclerView
 * about a post must add 2 to its index in postList, and any method that reads a post at an adapter
 * position must subtract 2.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Partial-bind payload: it re-reads like/save state from the view model and redraws only the
     * counters and icons, so the row's media and text are not reloaded.
     */
    public static final String PAYLOAD_ENGAGEMENT = "payload_engagement";
    /**
     * Partial-bind payload that only redraws the follow button from the view model's following
     * set.
     */
    public static final String PAYLOAD_FOLLOW = "payload_follow";

    /**
     * The adapter's own copy, filled in the constructor and replaced in place by updateList.
     * FeedViewHolder reads it directly through its adapter reference when it looks up rows for
     * deletes and follow changes.
     */
    private List<Post> postList;
    /**
     * Passed to every FeedViewHolder.bind call. When true, the like, save, follow, menu, share and
     * download taps open the guest sign-in dialog instead of calling the API.
     */
    private boolean isGuest = false;
    private final FeedViewModel viewModel;
    /**
     * View types are chosen by position: 0 and 1 are the two header rows, and any later position
     * is a post row unless its list entry is null, which makes it a loading row.
     */
    private static final int VIEW_TYPE_KNOWLEDGE_HUB = 0;
    private static final int VIEW_TYPE_LOST_FOUND_COMPLAINTS = 1;
    private static final int VIEW_TYPE_ITEM = 2;
    private static final int VIEW_TYPE_LOADING = 3;

    /**
     * Sent as the first argument of every database API call made from the view holders.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";

    // Adaptive thread pool based on device capabilities
    private static final ExecutorService sharedRenderExecutor = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2)
    );

    /**
     * Shared by every holder for PDF preview downloads, so connections are pooled across rows. A
     * download that stalls longer than 30 seconds to connect or between reads fails and shows the
     * error state.
     */
    private static final OkHttpClient sharedOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * The budget is in kilobytes: one eighth of the maximum heap. With a 256 MB heap that is
     * 262144 KB / 8 = 32768 KB for rendered PDF previews.
     */
    private static final int CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    /**
     * Static, so rendered first pages survive across holders and adapter instances for the life of
     * the process. Keys are the MD5 hex of the PDF URL.
     */
    private static final LruCache<String, Bitmap> pdfBitmapCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Sized in kilobytes to match CACHE_SIZE. A 1224×1584 ARGB_8888 bitmap is 1224×1584×4
            // = 7,755,264 bytes, or 7573 KB, so about four such previews fill a 32 MB budget.
            return bitmap.getByteCount() / 1024;
        }
    };

    /**
     * The incoming list is copied, so later changes to the caller's list do not reach the adapter
     * until updateList is called.
     */
    public FeedAdapter(List<Post> postList, FeedViewModel viewModel) {
        this.postList = new ArrayList<>(postList);
        this.viewModel = viewModel;
        // Stable ids let the RecyclerView keep each row's view across the notify calls made by
        // updateList, so a changed post is rebound in place instead of being swapped for a new
        // view.
        setHasStableIds(true);
    }

    public void setGuest(boolean guest) {
        this.isGuest = guest;
    }

    /**
     * Updates the list using DiffUtil
     */
    public void updateList(List<Post> newList) {
        // Ignore updates that pass the same list instance
        if (newList == postList) {
            return;
        }

        // The diff must be computed before postList is cleared, because the callback is given this
        // same list object as the old side.
        PostDiffCallback diffCallback = new PostDiffCallback(postList, newList);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        
        // The contents are replaced in place rather than the field being reassigned, so the
        // holders, which read adapter.postList, keep seeing the current list.
        postList.clear();
        postList.addAll(newList);

        // The diff counts positions in postList, so each one is moved past the two header rows.
        diffResult.dispatchUpdatesTo(new ListUpdateCallback() {
            @Override public void onInserted(int position, int count) { notifyItemRangeInserted(position + 2, count); }
            @Override public void onRemoved(int position, int count) { notifyItemRangeRemoved(position + 2, count); }
            @Override public void onMoved(int fromPosition, int toPosition) { notifyItemMoved(fromPosition + 2, toPosition + 2); }
            @Override public void onChanged(int position, int count, @Nullable Object payload) { notifyItemRangeChanged(position + 2, count, payload); }
        });
    }

    @Override
    public long getItemId(int position) {
        // Header rows get fixed negative ids. Post ids are masked to the unsigned 32-bit range
        // below, so they never fall below zero and cannot clash with these.
        if (position == 0) return -1L;
        if (position == 1) return -2L;
        Post post = postList.get(position - 2);
        if (post == null || post.getId() == null) return -1L;
        // Masking keeps the low 32 bits of the hash as a non-negative long. A hash of -5
        // (0xFFFFFFFB) becomes 4294967291.
        return post.getId().hashCode() & 0xffffffffL;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is chosen from getItemViewType. Any type other than the three named ones, in
        // practice VIEW_TYPE_LOADING, inflates the pagination spinner.
        if (viewType == VIEW_TYPE_KNOWLEDGE_HUB) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_knowledge_hub_card, parent, false);
            return new KnowledgeHubViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOST_FOUND_COMPLAINTS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lost_found_complaints_row, parent, false);
            return new ActionCardsViewHolder(view);
        } else if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
            return new FeedViewHolder(view, this, viewModel);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pagination_loader, parent, false);
            return new PaginationLoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only post rows need data. The header and loading holders wire their click handlers in
        // their constructors and show no per-post content.
        if (holder instanceof FeedViewHolder) {
            Post post = postList.get(position - 2);
            ((FeedViewHolder) holder).bind(post, isGuest);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payload this falls back to the full bind above. With payloads it only touches
        // engagement or follow views, so images are not reloaded.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            if (holder instanceof FeedViewHolder) {
                // The range check guards against a payload arriving for a header position or a
                // position past the current end of postList after removals.
                if (position >= 2 && position < postList.size() + 2) {
                    Post post = postList.get(position - 2);
                    FeedViewHolder fvh = (FeedViewHolder) holder;
                    for (Object payload : payloads) {
                        // Payloads may come one per notify call or grouped in a List, as a diff
                        // callback can return. Both shapes are unpacked into single payloads for
                        // handlePayload.
                        if (payload instanceof List) {
                            for (Object p : (List<?>) payload) {
                                handlePayload(fvh, post, p);
                            }
                        } else {
                            handlePayload(fvh, post, payload);
                        }
                    }
                }
            }
        }
    }

    private void handlePayload(FeedViewHolder holder, Post post, Object payload) {
        // Unknown payloads are ignored, so a payload type added elsewhere does nothing here until
        // a branch is added for it.
        if (payload.equals(PAYLOAD_ENGAGEMENT)) {
            // Re-fetch engagement state from ViewModel source of truth
            post.setLiked(viewModel.isPostLiked(post.getId()));
            post.setSaved(viewModel.isPostSaved(post.getId()));
            holder.updateEngagementViews(post);
        } else if (payload.equals(PAYLOAD_FOLLOW)) {
            holder.refreshFollowStatus(post);
        }
    }

    @Override
    public int getItemCount() {
        return postList.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return VIEW_TYPE_KNOWLEDGE_HUB;
        if (position == 1) return VIEW_TYPE_LOST_FOUND_COMPLAINTS;
        Post post = postList.get(position - 2);
        // A null entry stands for the pagination placeholder. Non-null entries always become full
        // post rows.
        return post == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancelling on recycle stops Glide loads, the PDF download call and the render task, so
        // their late results cannot land on a holder that now shows another post.
        if (holder instanceof FeedViewHolder) {
            ((FeedViewHolder) holder).cancelLoading();
        }
    }

    /**
     * Only the first post with this id is updated. The row then gets an engagement payload, which
     * re-reads like/save flags from the view model and overwrites the flags set here.
     */
    public void updatePostEngagement(String postId, boolean liked, boolean saved, int likeCount, int saveCount) {
        for (int i = 0; i < postList.size(); i++) {
            Post p = postList.get(i);
            if (p != null && postId.equals(p.getId())) {
                p.setLiked(liked);
                p.setSaved(saved);
                p.setLikeCount(likeCount);
                p.setSaveCount(saveCount);
                notifyItemChanged(i + 2, PAYLOAD_ENGAGEMENT);
                break;
            }
        }
    }

    /**
     * Unlike the engagement update, this does not stop at the first match. Every post by the same
     * author is flagged and redrawn, so all of that author's rows show the same follow button.
     */
    public void updateFollowState(String userId, boolean following) {
        for (int i = 0; i < postList.size(); i++) {
            Post p = postList.get(i);
            if (p != null && userId.equals(p.getUserId())) {
                p.setFollowing(following);
                notifyItemChanged(i + 2, PAYLOAD_FOLLOW);
            }
        }
    }

    /** Takes the comment count and poll of the post as the detail screen left it, and redraws its row. */
    public void updateCommentsAndPoll(Post shown) {
        // Only the comment count and poll are copied. Other fields of the post in the list stay as
        // they were, and the row gets a full rebind because no payload is passed.
        for (int i = 0; i < postList.size(); i++) {
            Post p = postList.get(i);
            if (p != null && shown.getId().equals(p.getId())) {
                p.setCommentCount(shown.getCommentCount());
                p.setPoll(shown.getPoll());
                notifyItemChanged(i + 2);
                break;
            }
        }
    }

    /**
     * Takes an adapter position, not a list index. Positions 0 and 1 are the headers and are
     * refused, so a post at index 3 is removed by calling removePost(5).
     */
    public void removePost(int position) {
        if (position > 1 && position < postList.size() + 2) {
            postList.remove(position - 2);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, postList.size() + 2);
        }
    }

    static class PaginationLoadingViewHolder extends RecyclerView.ViewHolder {
        PaginationLoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Whole-card and visit-button taps open the knowledge hub, while the icon and the name open
     * the about screen. Because those child views handle their own clicks, a tap on them does not
     * reach the card's listener.
     */
    static class KnowledgeHubViewHolder extends RecyclerView.ViewHolder {
        private final View llVisitButton;
        private final View ivHubIcon;
        private final View tvHubName;

        KnowledgeHubViewHolder(@NonNull View itemView) {
            super(itemView);
            llVisitButton = itemView.findViewById(R.id.llVisitButton);
            ivHubIcon = itemView.findViewById(R.id.ivHubIcon);
            tvHubName = itemView.findViewById(R.id.tvHubName);

            // The activity is started from the tapped view's context, so this works whether the
            // holder is in an activity or a dialog-hosted list.
            View.OnClickListener onHubClickListener = v -> {
                Context context = v.getContext();
                Intent intent = new Intent(context, KnowledgeHubActivity.class);
                context.startActivity(intent);
            };

            View.OnClickListener onAboutClickListener = v -> {
                Context context = v.getContext();
                Intent intent = new Intent(context, AboutCampusConnectActivity.class);
                context.startActivity(intent);
            };

            // Each child lookup may return null when the inflated layout lacks that id, so only
            // the card itself is wired unconditionally.
            itemView.setOnClickListener(onHubClickListener);
            if (llVisitButton != null) {
                llVisitButton.setOnClickListener(onHubClickListener);
            }
            if (ivHubIcon != null) {
                ivHubIcon.setOnClickListener(onAboutClickListener);
            }
            if (tvHubName != null) {
                tvHubName.setOnClickListener(onAboutClickListener);
            }
        }
    }

    /**
     * Holds one post row. bind fills it in, the toggle methods change engagement optimistically
     * and roll back on failure, and the media methods load previews guarded by currentMediaUrl.
     * Any callback that finds the URL changed or cleared by cancelLoading leaves the row
     * untouched.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvUserName, tvTimeAgo, tvAcademicMetadata, tvTitle, tvContent, tvShowMore, tvLikeCount, tvCommentCount, tvSaveCount, tvFollowText;
        private final ImageView ivVerificationIcon, ivMediaPreview, ivFollowIcon;
        private final ShapeableImageView ivUserProfile;
        private final ImageButton btnLike, btnComment, btnShare, btnSave, btnMenu, btnDownload, btnDeletePostAdmin;
        private final FrameLayout mediaContainer;
        private final View llPdfOverlay;
        private final ProgressBar pbProfileLoading;
        private final FeedAdapter adapter;
        private final FeedViewModel viewModel;
        /**
         * OkHttp callbacks and the render pool run off the main thread, so every view change they
         * cause is posted through this handler.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * The URL of the preview this row is waiting for, or null after cancelLoading. Each load
         * callback compares its own URL against it and drops its result when they differ, so a
         * recycled row never shows an older post's image.
         */
        private String currentMediaUrl;
        /**
         * Read once when the holder is created. The holder keeps these values for every post it
         * later binds, while downloads read a fresh token at tap time.
         */
        private final String userId;
        private final String authHeader;

        /**
         * Handles to the in-flight PDF render and download, kept so cancelLoading can stop them.
         * Both are replaced each time a new PDF preview starts.
         */
        private Future<?> renderFuture;
        private Call mediaDownloadCall;
        /**
         * Created lazily the first time a poll post is bound, then reused for later poll posts
         * shown by this holder.
         */
        private PollViewHolder pollViewHolder;
        private final android.widget.LinearLayout pollContainer;

        public FeedViewHolder(@NonNull View itemView, FeedAdapter adapter, FeedViewModel viewModel) {
            super(itemView);
            this.adapter = adapter;
            this.viewModel = viewModel;

            ivUserProfile = itemView.findViewById(R.id.ivUserProfile);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            ivVerificationIcon = itemView.findViewById(R.id.ivVerificationIcon);
            tvTimeAgo = itemView.findViewById(R.id.tvTimeAgo);
            tvAcademicMetadata = itemView.findViewById(R.id.tvAcademicMetadata);
            tvTitle = itemView.findViewById(R.id.tvPostTitle);

            // The current user's id decides whether the row shows the follow button or the owner's
            // menu, and the header is sent with every API call from this holder.
            TokenManager tm = new TokenManager(itemView.getContext());
            userId = tm.getUserId();
            authHeader = "Bearer " + tm.getAccessToken();

            tvContent = itemView.findViewById(R.id.tvPostContent);
            tvShowMore = itemView.findViewById(R.id.tvShowMore);
            btnLike = itemView.findViewById(R.id.btnLike);
            btnComment = itemView.findViewById(R.id.btnComment);
            btnShare = itemView.findViewById(R.id.btnShare);
            btnSave = itemView.findViewById(R.id.btnSave);
            btnMenu = itemView.findViewById(R.id.btnMenu);
            btnDownload = itemView.findViewById(R.id.btnDownload);
            btnDeletePostAdmin = itemView.findViewById(R.id.btnDeletePostAdmin);

            tvLikeCount = itemView.findViewById(R.id.tvLikeCount);
            tvCommentCount = itemView.findViewById(R.id.tvCommentCount);
            tvSaveCount = itemView.findViewById(R.id.tvSaveCount);

            mediaContainer = itemView.findViewById(R.id.media_container);
            ivMediaPreview = itemView.findViewById(R.id.ivMediaPreview);
            llPdfOverlay = itemView.findViewById(R.id.llPdfOverlay);
            shimmerLoading = itemView.findViewById(R.id.shimmerLoading);
            pbProfileLoading = itemView.findViewById(R.id.pbProfileLoading);

            // Follow-related views
            llFollowButton = itemView.findViewById(R.id.llFollowButton);
            ivFollowIcon = itemView.findViewById(R.id.ivFollowIcon);
            tvFollowText = itemView.findViewById(R.id.tvFollowText);

            pollContainer = itemView.findViewById(R.id.poll_container);
        }

        /**
         * Names of 17 characters or fewer are shown as is. Longer names become first name plus
         * surname initial: a 9-letter first name and any surname give 9 + 3 = 12 characters. A
         * single long word is cut to 14 characters plus "..".
         */
        private String formatName(String fullName) {
            if (fullName == null) return "";
            String name = fullName.trim();
            if (name.length() <= 17) {
                return name;
            }
            
            // Splitting on single spaces means middle names are dropped: only the first and last
            // parts are used.
            String[] parts = name.split(" ");
            if (parts.length < 2) {
                return name.substring(0, Math.min(14, name.length())) + "..";
            }
            
            String firstName = parts[0];
            String surname = parts[parts.length - 1];
            String surnameInitial = surname.substring(0, 1).toUpperCase() + ".";
            
            String result = firstName + " " + surnameInitial;
            // A first name of 15 or more letters still overflows. A 16-letter first name gives 16
            // + 3 = 19 characters, so it is cut to 14 and "..." is added.
            if (result.length() > 17) {
                return result.substring(0, 14) + "...";
            }
            return result;
        }

        /**
         * Order matters: cancelLoading runs first so results from the post this holder showed
         * before cannot overwrite this one. Engagement views are drawn before the click listeners
         * that change them are set.
         */
        public void bind(Post post, boolean isGuest) {
            android.util.Log.d("LIKE_DEBUG", "Feed bind → id=" + post.getId()
                    + " liked=" + post.isLiked()
                    + " likeCount=" + post.getLikeCount());
            cancelLoading();

            loadUserProfileImage(post.getUserAvatarUrl());

            // formatName is only reached for non-null names. A missing name shows the anonymous
            // label instead.
            tvUserName.setText(post.getUserName() != null ? formatName(post.getUserName()) : "Anonymous");

            // Role-based verification icon
            if ("campusconnect".equals(post.getUserRole())) {
                // The three badge icons are checked in order, so a post whose role is
                // campusconnect always gets the first badge regardless of its verified flags.
                ivVerificationIcon.setImageResource(R.drawable.ic_double_check_3);
                ivVerificationIcon.setVisibility(View.VISIBLE);
            } else if ("teacher".equals(post.getUserRole()) && post.isTeacherVerified()) {
                ivVerificationIcon.setImageResource(R.drawable.ic_double_check_1);
                ivVerificationIcon.setVisibility(View.VISIBLE);
            } else if ("student".equals(post.getUserRole()) && post.isStudentVerified()) {
                ivVerificationIcon.setImageResource(R.drawable.ic_double_check_2);
                ivVerificationIcon.setVisibility(View.VISIBLE);
            } else {
                ivVerificationIcon.setVisibility(View.GONE);
            }

            // Relative time and metadata text are built by the shared utilities, so the feed and
            // the other screens that use them format posts the same way.
            tvTimeAgo.setText(TimeUtils.getRelativeTime(post.getCreatedAt()));

            tvAcademicMetadata.setText(PostUIUtils.buildMetadataForPost(post));

            // An empty title hides the view rather than leaving a blank line, so the content moves
            // up.
            if (post.getTitle() != null && !post.getTitle().isEmpty()) {
                tvTitle.setText(post.getTitle());
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }

            // The expanded or collapsed state is stored on the Post, so a row scrolled away and
            // back keeps the state the user chose.
            setupExpandableContent(post);

            // Synchronize global follow state with the post's follow flag
            if (!viewModel.getFollowingUserIds().contains(post.getUserId()) && post.isFollowing()) {
                viewModel.toggleFollow(post.getUserId(), true);
            }

            // This reads the view model's like/save/follow sets and writes them onto the post, so
            // the row agrees with other rows and screens even if this Post object is stale.
            updateEngagementViews(post);

            // Show follow button or 3-dot menu depending on whether this post belongs to the current user
            if (userId != null && userId.equals(post.getUserId())) {
                // The user's own posts swap the follow button for the edit/delete menu. Following
                // oneself is not offered.
                llFollowButton.setVisibility(View.GONE);
                btnMenu.setVisibility(View.VISIBLE);
            } else {
                llFollowButton.setVisibility(View.VISIBLE);
                btnMenu.setVisibility(View.GONE);
            }

            // Show/hide teacher/admin delete button
            TokenManager tm = new TokenManager(itemView.getContext());
            String currentUserRole = tm.getUserRole();
            // The role check is case-insensitive here and in showDeleteConfirmation, so both
            // places agree on who counts as an admin.
            boolean isAdmin = "teacher".equalsIgnoreCase(currentUserRole) || "campusconnect".equalsIgnoreCase(currentUserRole);
            // The admin button is only offered on other users' posts. Owners delete through the
            // bottom-sheet menu, which skips the reason prompt.
            boolean isAdminDeletingOther = isAdmin && post.getUserId() != null && !post.getUserId().equals(userId);
            if (isAdminDeletingOther) {
                btnDeletePostAdmin.setVisibility(View.VISIBLE);
                btnDeletePostAdmin.setOnClickListener(v -> showDeleteConfirmation(post, authHeader));
            } else {
                btnDeletePostAdmin.setVisibility(View.GONE);
            }

            setupClickListeners(post, userId, authHeader, isGuest);

            // Media is set up last, after text and buttons, because it starts asynchronous loads
            // that check currentMediaUrl as set by this call.
            setupMedia(post, isGuest);
        }

        private void loadUserProfileImage(String avatarUrl) {
            // A null or empty avatar clears any pending Glide request for the view before the
            // placeholder is set, so an older avatar load cannot finish into this row later.
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                pbProfileLoading.setVisibility(View.VISIBLE);
                // Avatars are decoded at 100×100 and circle-cropped by Glide. The spinner is
                // hidden by whichever listener callback fires, success or failure.
                Glide.with(itemView.getContext())
                        .load(avatarUrl)
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .error(R.drawable.ic_profile_placeholder)
                        .circleCrop()
                        .override(100, 100)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                pbProfileLoading.setVisibility(View.GONE);
                                // Returning false lets Glide go on and apply the error or loaded
                                // drawable itself. The listener only hides the spinner.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                pbProfileLoading.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(ivUserProfile);
            } else {
                Glide.with(itemView.getContext()).clear(ivUserProfile);
                ivUserProfile.setImageResource(R.drawable.ic_profile_placeholder);
                pbProfileLoading.setVisibility(View.GONE);
            }
        }

        /**
         * The parameters are captured by the lambdas, so each listener acts on the post bound at
         * this call. Rebinding replaces every listener.
         */
        private void setupClickListeners(Post post, String userId, String authHeader, boolean isGuest) {
            // Opening a profile first checks connectivity. When offline, MainActivity shows a
            // failure overlay and other hosts simply ignore the tap.
            View.OnClickListener onProfileClick = v -> {
                if (!com.app.campusconnect.utils.NetworkStateManager.getInstance(v.getContext()).isCurrentlyConnected()) {
                    if (v.getContext() instanceof com.app.campusconnect.main.MainActivity) {
                        ((com.app.campusconnect.main.MainActivity) v.getContext()).showRefreshFailureOverlay("Unable to Visit");
                    }
                    return;
                }
                Intent intent = new Intent(v.getContext(), UserProfileActivity.class);
                intent.putExtra("user_id", post.getUserId());
                v.getContext().startActivity(intent);
            };
            ivUserProfile.setOnClickListener(onProfileClick);
            tvUserName.setOnClickListener(onProfileClick);

            // Like, save, follow, menu, share and download ask guests to sign in. Opening the post
            // detail and profiles is allowed for guests.
            btnLike.setOnClickListener(v -> {
                if (isGuest) showGuestAuthDialog(v.getContext());
                else toggleLike(post, userId, authHeader);
            });

            btnSave.setOnClickListener(v -> {
                if (isGuest) showGuestAuthDialog(v.getContext());
                else toggleSave(post, userId, authHeader);
            });

            llFollowButton.setOnClickListener(v -> {
                if (isGuest) showGuestAuthDialog(v.getContext());
                else toggleFollow(post, userId, authHeader);
            });
            
            btnMenu.setOnClickListener(v -> {
                if (isGuest) {
                    showGuestAuthDialog(v.getContext());
                } else {
                    showPostOptionsBottomSheet(post, userId, authHeader);
                }
            });

            // The comment button, title, content and the whole row all open the detail screen,
            // with the same connectivity check as profile taps.
            View.OnClickListener onPostDetailClick = v -> {
                if (!com.app.campusconnect.utils.NetworkStateManager.getInstance(v.getContext()).isCurrentlyConnected()) {
                    if (v.getContext() instanceof com.app.campusconnect.main.MainActivity) {
                        ((com.app.campusconnect.main.MainActivity) v.getContext()).showRefreshFailureOverlay("Unable to Open");
                    }
                    return;
                }
                openPostDetail(v.getContext(), post);
            };
            btnComment.setOnClickListener(onPostDetailClick);
            tvTitle.setOnClickListener(onPostDetailClick);
            tvContent.setOnClickListener(onPostDetailClick);
            itemView.setOnClickListener(onPostDetailClick);

            // Sharing builds a plain-text message of the title and a link made from the post id,
            // then lets the system chooser pick the app.
            btnShare.setOnClickListener(v -> {
                if (isGuest) {
                    showGuestAuthDialog(v.getContext());
                    return;
                }

                String postLink = "https://share.example/p/" + post.getId();
                String shareMessage = "Check out this post on Campus Connect:\n\n" +
                        (post.getTitle() != null ? post.getTitle() : "") + "\n\n" +
                        postLink;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                v.getContext().startActivity(Intent.createChooser(shareIntent, "Share post via"));
            });
        }

        /**
         * A download button appears only for study material that has a file URL. A poll block
         * appears for poll posts that carry a poll, and one media preview is shown based on the
         * URLs.
         */
        private void setupMedia(Post post, boolean isGuest) {
            String previewUrl = post.getPostPreviewUrl();
            String fileUrl = post.getFileUrl();

            if (btnDownload != null) {
                // The token is read when the button is tapped, not when the holder was built, so a
                // download uses the latest access token.
                if ("study_material".equals(post.getCategory()) && fileUrl != null && !fileUrl.isEmpty()) {
                    btnDownload.setVisibility(View.VISIBLE);
                    TokenManager tm = new TokenManager(itemView.getContext());
                    btnDownload.setOnClickListener(v -> {
                        if (isGuest) {
                            showGuestAuthDialog(v.getContext());
                        } else {
                            downloadFile(v.getContext(), post, tm.getUserId(), "Bearer " + tm.getAccessToken());
                        }
                    });
                } else {
                    btnDownload.setVisibility(View.GONE);
                }
            }

            // Handle Poll
            if ("poll".equals(post.getCategory()) && post.getPoll() != null) {
                // The poll view is created once and reused. Its root is attached only when it has
                // no parent, so rebinding does not add it twice.
                pollContainer.setVisibility(View.VISIBLE);
                if (pollViewHolder == null) {
                    pollViewHolder = new PollViewHolder(pollContainer);
                }
                if (pollViewHolder.getRootView().getParent() == null) {
                    pollContainer.removeAllViews();
                    pollContainer.addView(pollViewHolder.getRootView());
                }
                pollViewHolder.bind(post, isGuest);
            } else {
                pollContainer.setVisibility(View.GONE);
            }

            // The overlay is hidden on every bind so a previous PDF row's overlay does not carry
            // over.
            if (llPdfOverlay != null) llPdfOverlay.setVisibility(View.GONE);

            // A preview URL wins over the file URL. The file URL is used only when no preview
            // exists, and only for images or PDFs. Any other file type, such as a document with no
            // preview, hides the media area.
            if (previewUrl != null && !previewUrl.trim().isEmpty()) {
                mediaContainer.setVisibility(View.VISIBLE);
                reserveMediaSpace(true);
                loadImage(previewUrl);
            } else if (fileUrl != null && !fileUrl.trim().isEmpty()) {
                String mimeType = getMimeType(fileUrl);
                // The MIME type comes from the file extension in the URL. A URL without a
                // recognised extension gets null and hides the media area.
                if (mimeType != null && (mimeType.startsWith("image") || mimeType.equals("application/pdf"))) {
                    mediaContainer.setVisibility(View.VISIBLE);
                    reserveMediaSpace(true);
                    if (mimeType.startsWith("image")) loadImage(fileUrl);
                    else loadPdfPreview(fileUrl);
                } else {
                    mediaContainer.setVisibility(View.GONE);
                }
            } else {
                mediaContainer.setVisibility(View.GONE);
            }
        }

        // Fixed 200dp height for all media to prevent layout shifts
        private void reserveMediaSpace(boolean show) {
            // The container is held at 200 dp while loading so rows below do not jump. At a
            // density of 2.75 that is 550 px. The false branch resets to the idle state.
            if (show) {
                shimmerLoading.setVisibility(View.VISIBLE);
                shimmerLoading.startShimmer();
                ivMediaPreview.setVisibility(View.INVISIBLE);
                
                // Fixed highly stable height of 200dp
                ViewGroup.LayoutParams lp = mediaContainer.getLayoutParams();
                lp.height = (int) (200 * itemView.getContext().getResources().getDisplayMetrics().density);
                mediaContainer.setLayoutParams(lp);
            } else {
                setMediaState(MediaState.IDLE);
            }
        }

        /**
         * Starts a system download to the public Downloads folder and then bumps the post's
         * download count on the server. The visible metadata changes only after the server calls
         * succeed.
         */
        private void downloadFile(Context context, Post p, String userId, String authHeader) {
            String fileUrl = p.getFileUrl();
            if (fileUrl == null || fileUrl.isEmpty()) return;
            // Every character outside letters and digits becomes an underscore, so a title such as
            // "Unit 3: Notes" yields "Unit_3__Notes". A missing title falls back to "file".
            String fileName = (p.getTitle() != null ? p.getTitle() : "file").replaceAll("[^a-zA-Z0-9]", "_");
            // The extension comes from the URL. When none is found the file is saved with ".file"
            // so it still has an extension.
            String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(fileUrl);
            if (extension == null || extension.isEmpty()) extension = "file";
            fileName = fileName + "." + extension;
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(android.net.Uri.parse(fileUrl));
            request.setTitle(p.getTitle() != null ? p.getTitle() : "Downloading File");
            request.setDescription("Downloading " + fileName);
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Files go into a subfolder of the public Downloads directory, named by the sanitised
            // title, so two posts with the same title write to the same name.
            request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "CampusConnect/" + fileName);
            android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.enqueue(request);
                showCustomToast(context, "Download started...");

                // The download is recorded with the post and user ids. The count update is only
                // attempted when this insert succeeds.
                java.util.Map<String, String> body = new java.util.HashMap<>();
                body.put("post_id", p.getId());
                body.put("user_id", userId);

                com.app.campusconnect.api.SupabaseDatabaseApi api = com.app.campusconnect.api.RetrofitClient.getDatabaseApi();
                // All three failure callbacks are empty, so a failed record or count update leaves
                // the count shown in the row unchanged and gives no message.
                api.recordDownload(SUPABASE_KEY, authHeader, body).enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
                    @Override
                    public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, retrofit2.Response<okhttp3.ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // The new download_count is the stored count plus one, read now, so
                            // downloads by others since the feed loaded are kept.
                            api.getPostById(SUPABASE_KEY, authHeader, "eq." + p.getId(), "download_count").enqueue(new retrofit2.Callback<List<Post>>() {
                                @Override
                                public void onResponse(retrofit2.Call<List<Post>> call, retrofit2.Response<List<Post>> response) {
                                    if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) return;
                                    int downloads = response.body().get(0).getDownloadCount() + 1;
                                    java.util.Map<String, Object> updates = new java.util.HashMap<>();
                                    updates.put("download_count", downloads);
                                    api.updatePost(SUPABASE_KEY, authHeader, "application/json", "eq." + p.getId(), updates).enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
                                        @Override
                                        public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call, retrofit2.Response<okhttp3.ResponseBody> response) {
                                            if (response.isSuccessful()) {
                                                // The local count and metadata change only after the
                                                // download record and the count update succeed.
                                                // Failures leave the UI unchanged.
                                                p.setDownloadCount(downloads);
                                                tvAcademicMetadata.setText(PostUIUtils.buildMetadataForPost(p));
                                            }
                                        }
                                        @Override public void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {}
                                    });
                                }
                                @Override public void onFailure(retrofit2.Call<List<Post>> call, Throwable t) {}
                            });
                        }
                    }
                    @Override public void onFailure(retrofit2.Call<okhttp3.ResponseBody> call, Throwable t) {}
                });
            }
        }

        /**
         * The detail screen gets the like, saved and following flags both as separate extras and
         * on the Post itself, all taken from the view model at tap time.
         */
        private void openPostDetail(Context context, Post post) {
            // Ensure the post object has the latest state from ViewModel source of truth
            boolean liked = viewModel.isPostLiked(post.getId());
            boolean saved = viewModel.isPostSaved(post.getId());
            boolean following = viewModel.isUserFollowing(post.getUserId());
            android.util.Log.d("LIKE_DEBUG", "Opening detail → id=" + post.getId() + " liked=" + liked + " saved=" + saved + " likeCount=" + post.getLikeCount());
            Intent intent = new Intent(context, PostDetailActivity.class);
            // Set latest state on the post object as well
            post.setLiked(viewModel.isPostLiked(post.getId()));
            post.setSaved(viewModel.isPostSaved(post.getId()));
            intent.putExtra("post", post);
            intent.putExtra("feed_liked", liked);
            intent.putExtra("feed_saved", saved);
            intent.putExtra("feed_following", following);
            
            // Inside MainActivity the launch goes through its launchPostDetail method. Other hosts
            // start the activity directly.
            if (context instanceof com.app.campusconnect.main.MainActivity) {
                ((com.app.campusconnect.main.MainActivity) context).launchPostDetail(intent);
            } else {
                context.startActivity(intent);
            }
        }

        /**
         * Pulls like/save state from the view model and writes it onto the post before drawing, so
         * the PAYLOAD_ENGAGEMENT path and full binds end up identical.
         */
        public void updateEngagementViews(Post post) {
            // Always sync with ViewModel before updating UI
            boolean liked = viewModel.isPostLiked(post.getId());
            boolean saved = viewModel.isPostSaved(post.getId());
            post.setLiked(liked);
            post.setSaved(saved);
            // A post the view model marks as liked but whose count is still 0 is shown with a
            // count of 1, so a filled icon never sits next to zero. The same rule applies to
            // saves.
            if (liked && post.getLikeCount() == 0) {
                post.setLikeCount(1);
            }
            if (saved && post.getSaveCount() == 0) {
                post.setSaveCount(1);
            }

            boolean isLiked = post.isLiked();
            boolean isSaved = post.isSaved();

            tvLikeCount.setText(String.valueOf(post.getLikeCount()));
            tvCommentCount.setText(String.valueOf(post.getCommentCount()));
            tvSaveCount.setText(String.valueOf(post.getSaveCount()));

            updateLikeStatus(isLiked, post.getLikeCount(), false);
            updateSaveStatus(isSaved, post.getSaveCount(), false);
            
            refreshFollowStatus(post);
        }

        public void refreshFollowStatus(Post post) {
            boolean isFollowing = viewModel.isUserFollowing(post.getUserId());
            updateFollowStatus(isFollowing, false);
        }

        /**
         * Collapsed content longer than 110 characters shows the plain first 110 characters plus
         * "...", for 113 in all. The rich description from PostUIUtils is shown only when the post
         * is expanded or short enough to fit.
         */
        private void setupExpandableContent(Post post) {
            SpannableStringBuilder fullDescription = PostUIUtils.buildRichDescription(itemView.getContext(), post);
            String rawContent = post.getContent() != null ? post.getContent() : "";

            // Link handling is set in both branches so links in the rich description can be tapped
            // whether expanded or not.
            if (post.isExpanded()) {
                tvContent.setText(fullDescription);
                tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                tvShowMore.setVisibility(View.VISIBLE);
                tvShowMore.setText("show less");
            } else {
                if (rawContent.length() > 110) {
                    String preview = rawContent.substring(0, 110) + "...";
                    tvContent.setText(preview);
                    tvShowMore.setVisibility(View.VISIBLE);
                    tvShowMore.setText("show more");
                } else {
                    tvContent.setText(fullDescription);
                    tvShowMore.setVisibility(View.GONE);
                }
                tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // The toggle listener is set on every call, so it always refers to the post currently
            // bound.
            tvShowMore.setOnClickListener(v -> toggleContent(post));
        }

        private void toggleContent(Post post) {
            // The transition must begin before the text changes, so the size change of the row is
            // animated.
            TransitionManager.beginDelayedTransition((ViewGroup) itemView);
            post.setExpanded(!post.isExpanded());
            setupExpandableContent(post);
        }

        /**
         * The owner's menu. Edit opens the create screen filled with the post's fields, and delete
         * goes through the same confirmation dialog as admin deletion.
         */
        private void showPostOptionsBottomSheet(Post post, String userId, String authHeader) {
            com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(itemView.getContext());
            View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.bottom_sheet_post_options, null);
            bottomSheetDialog.setContentView(view);

            view.findViewById(R.id.btnEditPost).setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                Intent intent = new Intent(itemView.getContext(), com.app.campusconnect.post.CreatePostActivity.class);
                intent.putExtra("post_id", post.getId());
                intent.putExtra("title", post.getTitle());
                intent.putExtra("content", post.getContent());
                intent.putExtra("department", post.getDepartment());
                intent.putExtra("year", post.getYear());
                intent.putExtra("semester", post.getSemester());
                intent.putExtra("subject", post.getSubject());
                intent.putExtra("type", post.getType());
                intent.putExtra("file_url", post.getFileUrl());
                intent.putExtra("category", post.getCategory());
                // At most four poll options are sent, one extra per option. A poll with more
                // options loses the rest in the edit screen.
                if ("poll".equals(post.getCategory()) && post.getPoll() != null) {
                    intent.putExtra("poll_question", post.getPoll().question);
                    List<PollHelper.PollOption> options = post.getPoll().options;
                    if (options != null) {
                        if (options.size() > 0) intent.putExtra("poll_option_1", options.get(0).option_text);
                        if (options.size() > 1) intent.putExtra("poll_option_2", options.get(1).option_text);
                        if (options.size() > 2) intent.putExtra("poll_option_3", options.get(2).option_text);
                        if (options.size() > 3) intent.putExtra("poll_option_4", options.get(3).option_text);
                    }
                }
                itemView.getContext().startActivity(intent);
            });
            view.findViewById(R.id.btnDeletePost).setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                showDeleteConfirmation(post, authHeader);
            });

            bottomSheetDialog.show();
        }

        /**
         * One dialog for both owner and admin deletion. The reason field is shown only when an
         * admin deletes someone else's post, and then it must be filled.
         */
        private void showDeleteConfirmation(Post post, String authHeader) {
            Dialog dialog = new Dialog(itemView.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete_post);
            
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // The dialog is 85% of the screen width. On a screen 1080 px wide that is 918 px.
                layoutParams.width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
                dialog.getWindow().setAttributes(layoutParams);
            }

            com.google.android.material.textfield.TextInputLayout tilReason = dialog.findViewById(R.id.til_reason);
            com.google.android.material.textfield.TextInputEditText etReason = dialog.findViewById(R.id.et_reason);
            
            TokenManager tm = new TokenManager(itemView.getContext());
            String currentUserRole = tm.getUserRole();
            // The same admin test as in bind, using the holder's userId, so the reason is required
            // exactly when the admin delete button was the way in.
            boolean isAdminDeletingOther = ("teacher".equalsIgnoreCase(currentUserRole) || "campusconnect".equalsIgnoreCase(currentUserRole)) && 
                                           post.getUserId() != null && !post.getUserId().equals(userId);
            if (isAdminDeletingOther) {
                tilReason.setVisibility(View.VISIBLE);
            }

            dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
            dialog.findViewById(R.id.btn_delete).setOnClickListener(v -> {
                String reason = etReason.getText() != null ? etReason.getText().toString().trim() : "";
                // An empty reason keeps the dialog open and shows an error on the field. Only
                // admin deletes pass a non-null reason on to deletePost.
                if (isAdminDeletingOther && reason.isEmpty()) {
                    tilReason.setError("Please provide a reason for deletion");
                    return;
                }
                dialog.dismiss();
                deletePost(post, authHeader, isAdminDeletingOther ? reason : null);
            });

            dialog.show();
        }

        /**
         * Removes the post on the server. Only after a successful response is it removed from the
         * adapter and the view model list, and the owner is notified when a reason was given.
         */
        private void deletePost(Post post, String authHeader, String deletionReason) {
            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            api.deletePost(SUPABASE_KEY, authHeader, "eq." + post.getId()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        // The deleted post's row is looked up when the response arrives, because
                        // rows may have moved, and this holder may show another post, since the
                        // delete was tapped.
                        int index = adapter.postList.indexOf(post);
                        if (index >= 0) {
                            adapter.removePost(index + 2);
                        }
                        // The view model's list drops it as well, so the next page, merged into
                        // that list, does not bring it back.
                        List<Post> shown = viewModel.getPostList().getValue();
                        if (shown != null) shown.remove(post);
                        showCustomToast(itemView.getContext(), "Post deleted");
                        
                        // If deletion reason was provided, insert notification to the owner
                        if (deletionReason != null) {
                            insertDeletionNotification(post.getUserId(), deletionReason);
                        }
                    } else {
                        showCustomToast(itemView.getContext(), "Failed to delete post");
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    showCustomToast(itemView.getContext(), "Error: " + t.getMessage());
                }
            });
        }
        
        /**
         * Tells the post's owner why an admin removed the post. The sender name falls back to a
         * generic label when the token manager has none.
         */
        private void insertDeletionNotification(String receiverId, String reason) {
            TokenManager tm = new TokenManager(itemView.getContext());
            String senderId = tm.getUserId();
            String senderName = tm.getUserName() != null ? tm.getUserName() : "A teacher";
            String message = senderName + " deleted your post. Reason: " + reason;
            
            // The notification has no post id because the post no longer exists, and it is sent
            // with type "message". Failures are ignored.
            com.app.campusconnect.notification.model.Notification notification = 
                    new com.app.campusconnect.notification.model.Notification(
                            receiverId, senderId, null, "message", message);
                            
            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            api.insertNotification(SUPABASE_KEY, authHeader, "application/json", "return=minimal", notification).enqueue(new Callback<ResponseBody>() {
                @Override public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {}
                @Override public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {}
            });
        }

        /**
         * Preview states: IDLE clears the image and lets the container wrap, LOADING keeps the
         * reserved height, SUCCESS shows the image at its natural height, and ERROR shows a
         * fallback at a fixed 150 dp.
         */
        private enum MediaState { IDLE, LOADING, SUCCESS, ERROR }
        private com.facebook.shimmer.ShimmerFrameLayout shimmerLoading;

        /**
         * Called on the main thread only. Background callbacks reach it through mainHandler or
         * through Glide's main-thread callbacks.
         */
        private void setMediaState(MediaState state) {
            switch (state) {
                // Dropping the drawable in IDLE means a recycled row never flashes the previous
                // post's image before its new one loads.
                case IDLE:
                    shimmerLoading.stopShimmer();
                    shimmerLoading.setVisibility(View.GONE);
                    ivMediaPreview.setVisibility(View.INVISIBLE);
                    ivMediaPreview.setImageDrawable(null);
                    ViewGroup.LayoutParams lpIdle = mediaContainer.getLayoutParams();
                    lpIdle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mediaContainer.setLayoutParams(lpIdle);
                    break;
                case LOADING:
                    shimmerLoading.setVisibility(View.VISIBLE);
                    shimmerLoading.startShimmer();
                    ivMediaPreview.setVisibility(View.INVISIBLE);
                    // Keep height fixed to prevent shifts
                    break;
                // Switching back to wrap_content lets the image take its full height. The 200 dp
                // reservation only covers the loading time.
                case SUCCESS:
                    shimmerLoading.stopShimmer();
                    shimmerLoading.setVisibility(View.GONE);
                    ivMediaPreview.setVisibility(View.VISIBLE);
                    // Reset height to wrap_content to show full uncropped image
                    ViewGroup.LayoutParams lpSuccess = mediaContainer.getLayoutParams();
                    lpSuccess.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mediaContainer.setLayoutParams(lpSuccess);
                    break;
                // On error the container is held at 150 dp. With a density of 2 that is 300 px,
                // smaller than the 200 dp loading space.
                case ERROR:
                    shimmerLoading.stopShimmer();
                    shimmerLoading.setVisibility(View.GONE);
                    ivMediaPreview.setVisibility(View.VISIBLE);
                    ivMediaPreview.setImageResource(R.drawable.ic_fallback_placeholder);
                    
                    // Collapse container height on error
                    ViewGroup.LayoutParams lpError = mediaContainer.getLayoutParams();
                    lpError.height = (int) (150 * itemView.getContext().getResources().getDisplayMetrics().density);
                    mediaContainer.setLayoutParams(lpError);
                    break;
            }
        }

        /**
         * Records the URL before starting so the listener can tell whether the row still wants
         * this image. A tenth-size thumbnail appears first while the full bitmap loads.
         */
        private void loadImage(String url) {
            currentMediaUrl = url;
            Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(url)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<Bitmap>() {
                        // Returning false in both callbacks lets Glide put the bitmap or error
                        // drawable into the view itself. The listener only changes the surrounding
                        // state.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (url.equals(currentMediaUrl)) {
                                setMediaState(MediaState.ERROR);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            if (url.equals(currentMediaUrl)) {
                                setMediaState(MediaState.SUCCESS);
                            }
                            return false;
                        }
                    })
                    .into(ivMediaPreview);
        }

        /**
         * Looks up the first-page preview in three places in turn: the memory cache, a JPEG in the
         * app cache directory, and finally a fresh download of the PDF followed by a render.
         */
        private void loadPdfPreview(String url) {
            currentMediaUrl = url;
            // Hashing gives a fixed-length file name that is safe for any URL. The same key names
            // both the memory entry and the JPEG on disk.
            String cacheKey = getMd5(url);
            // A memory hit is shown at once and skips all I/O, so rows revisiting the same PDF are
            // instant.
            Bitmap cachedBitmap = pdfBitmapCache.get(cacheKey);
            if (cachedBitmap != null) {
                ivMediaPreview.setImageBitmap(cachedBitmap);
                setMediaState(MediaState.SUCCESS);
                return;
            }

            // A JPEG left by an earlier render lets later sessions skip both the download and
            // PdfRenderer.
            File cacheFile = new File(getPdfCacheDir(), cacheKey + ".jpg");
            if (cacheFile.exists()) {
                loadBitmapFromFile(cacheFile, cacheKey);
            } else {
                // The call is stored so cancelLoading can stop it when the row is recycled.
                Request request = new Request.Builder().url(url).build();
                mediaDownloadCall = sharedOkHttpClient.newCall(request);
                // OkHttp runs these callbacks on its own threads, so every UI change below is
                // posted to the main thread and checked against currentMediaUrl first.
                mediaDownloadCall.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        mainHandler.post(() -> {
                            if (url.equals(currentMediaUrl)) {
                                setMediaState(MediaState.ERROR);
                            }
                        });
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) throws IOException {
                        // An HTTP error status closes the response right away, since it is
                        // returned before reaching the try block that would close the body.
                        if (!response.isSuccessful()) {
                            response.close();
                            mainHandler.post(() -> {
                                if (url.equals(currentMediaUrl)) {
                                    setMediaState(MediaState.ERROR);
                                }
                            });
                            return;
                        }
                        // try-with-resources closes the body even when the copy throws, so the
                        // connection is released.
                        try (ResponseBody body = response.body()) {
                            if (body == null) {
                                mainHandler.post(() -> {
                                    if (url.equals(currentMediaUrl)) {
                                        setMediaState(MediaState.ERROR);
                                    }
                                });
                                return;
                            }

                            // The PDF must sit in a real file because PdfRenderer needs a seekable
                            // file descriptor, not a stream.
                            File tempFile = File.createTempFile("pdf_temp_", ".pdf", itemView.getContext().getCacheDir());
                            try (InputStream in = body.byteStream();
                                 OutputStream out = new FileOutputStream(tempFile)) {
                                byte[] buf = new byte[8192];
                                int len;
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }
                            } catch (IOException e) {
                                // A copy cut short, e.g. by a recycle cancelling the call, never
                                // reaches renderPdfPage, so the temp file is deleted here.
                                tempFile.delete();
                                throw e;
                            }

                            // The render runs on the shared pool, not on OkHttp's thread.
                            // renderPdfPage deletes the temp file when it finishes.
                            renderPdfPage(tempFile, cacheFile, cacheKey, url);
                        }
                    }
                });
            }
        }

        /**
         * Renders page 0 on the shared pool, whose size is half the processor count but at least 2
         * (8 cores give 4 threads). It saves a JPEG and the bitmap for later and shows it if the
         * row still wants this URL.
         */
        private void renderPdfPage(File pdfFile, File cacheFile, String cacheKey, String originalUrl) {
            // cancelLoading calls cancel(true) on this future, which interrupts the task or stops
            // it from starting if it is still queued.
            renderFuture = sharedRenderExecutor.submit(() -> {
                try {
                    final int MAX_DIMENSION = 500; // Reference dimension for scaling

                    try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                         PdfRenderer renderer = new PdfRenderer(pfd)) {
                        // A PDF with no pages gives the error state rather than an empty bitmap.
                        if (renderer.getPageCount() > 0) {
                            PdfRenderer.Page page = renderer.openPage(0);
                            int scaledHeight = (int) (page.getHeight() * (MAX_DIMENSION / (float) page.getWidth()));

                            // Limit bitmap size to avoid OOM even on lower end devices
                            Bitmap bitmap = Bitmap.createBitmap(Math.min(page.getWidth() * 2, 2048),
                                    Math.min(page.getHeight() * 2, 2048), Bitmap.Config.ARGB_8888);

                            // The page is drawn over white, because PDF pages may have no
                            // background and the JPEG written below has no alpha channel.
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawColor(Color.WHITE);
                            // With null rectangles the renderer scales the page to fill the whole
                            // bitmap. The bitmap is twice the page size, each side capped at 2048:
                            // a 612×792 page gives 1224×1584.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            page.close();

                            // JPEG at quality 70 keeps the disk copy small. The full-quality
                            // bitmap is still what goes into the memory cache and the view.
                            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            }

                            // The memory cache is filled even when the row has moved on, so the
                            // next row showing this PDF gets a hit.
                            pdfBitmapCache.put(cacheKey, bitmap);
                            mainHandler.post(() -> {
                                if (originalUrl.equals(currentMediaUrl)) {
                                    ivMediaPreview.setImageBitmap(bitmap);
                                    setMediaState(MediaState.SUCCESS);
                                }
                            });
                        } else {
                            mainHandler.post(() -> {
                                if (originalUrl.equals(currentMediaUrl)) {
                                    setMediaState(MediaState.ERROR);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    mainHandler.post(() -> {
                        if (originalUrl.equals(currentMediaUrl)) {
                            setMediaState(MediaState.ERROR);
                        }
                    });
                } finally {
                    // The downloaded temporary PDF is no longer needed
                    pdfFile.delete();
                }
            });
        }

        /**
         * Decodes a JPEG already cached on disk. Glide's own disk cache is skipped because the
         * file is already a local cache.
         */
        private void loadBitmapFromFile(File file, String cacheKey) {
            // Captured now because a CustomTarget is not tied to the view, so the callback must
            // check by hand that the row still wants this URL.
            String url = currentMediaUrl;
            Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new CustomTarget<Bitmap>() {
                        // The decoded bitmap is put in memory whether or not it is shown, matching
                        // the render path.
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            pdfBitmapCache.put(cacheKey, resource);
                            // Like the other loads, the preview lands only if the row still shows
                            // the same URL.
                            if (url.equals(currentMediaUrl)) {
                                ivMediaPreview.setImageBitmap(resource);
                                setMediaState(MediaState.SUCCESS);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            if (url.equals(currentMediaUrl)) {
                                setMediaState(MediaState.ERROR);
                            }
                        }
                    });
        }

        /**
         * mkdirs runs only when the folder is missing, so calls after the first just return the
         * same path.
         */
        private File getPdfCacheDir() {
            File cacheDir = new File(itemView.getContext().getCacheDir(), "pdf_previews");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            return cacheDir;
        }

        /**
         * Produces 32 lowercase hex characters from the 16-byte MD5 digest. The fallback key is
         * the decimal string hashCode, which can be negative, such as "-12345".
         */
        private String getMd5(String s) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(s.getBytes());
                byte[] messageDigest = digest.digest();
                StringBuilder hexString = new StringBuilder();
                for (byte b : messageDigest) {
                    hexString.append(String.format("%02x", b));
                }
                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                return String.valueOf(s.hashCode());
            }
        }

        /**
         * Returns null when the URL has no extension or the extension is not known. setupMedia
         * treats null as not previewable.
         */
        private String getMimeType(String url) {
            String type = null;
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && !extension.isEmpty()) {
                // The extension is lowercased before lookup, so "PDF" and "pdf" both map to
                // application/pdf.
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
            return type;
        }

        /**
         * Clearing currentMediaUrl first makes any pending callback's url.equals check fail, so
         * cancelled work that still completes cannot touch this row.
         */
        public void cancelLoading() {
            currentMediaUrl = null;
            Context context = itemView.getContext();
            Glide.with(context).clear(ivMediaPreview);
            Glide.with(context).clear(ivUserProfile);
            // Both handles may refer to work that has already finished. Cancelling a finished call
            // or future has no effect.
            if (mediaDownloadCall != null) {
                mediaDownloadCall.cancel();
            }
            if (renderFuture != null) {
                renderFuture.cancel(true);
            }
            // Going to IDLE resets the container to wrap_content, so a row without media does not
            // keep the previous post's 200 dp space.
            setMediaState(MediaState.IDLE);
            pbProfileLoading.setVisibility(View.GONE);
        }

        private LinearLayout llFollowButton;

        /**
         * Sends a follow payload to every other row by the same author. Passing -1 as currentPos
         * leaves no row out, as the rollback paths do. A real position skips that row because it
         * already animated.
         */
        private void notifyAffectedPositions(String userId, int currentPos) {
            for (int i = 0; i < adapter.postList.size(); i++) {
                // Positions compare adapter positions, hence index plus two.
                if (i + 2 != currentPos) {
                    Post p = adapter.postList.get(i);
                    if (p != null && userId.equals(p.getUserId())) {
                        adapter.notifyItemChanged(i + 2, PAYLOAD_FOLLOW);
                    }
                }
            }
        }

        private void refreshFromServer(Post post, String auth) {
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                adapter.notifyItemChanged(pos, PAYLOAD_ENGAGEMENT);

                // Update active fragments
                if (itemView.getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
                    androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) itemView.getContext();
                    com.app.campusconnect.comment.CommentsFragment fragment = (com.app.campusconnect.comment.CommentsFragment)
                            activity.getSupportFragmentManager().findFragmentByTag("CommentsFragment_" + post.getId());

                    if (fragment != null && fragment.isVisible()) {
                        fragment.updateComments(post.getComments());
                    }
                }
            }
        }

        /**
         * Flips the like state in the view model and on the row at once, then calls like or unlike
         * on the server. On any error the view model, count and icon go back to the values
         * captured before the tap.
         */
        private void toggleLike(Post post, String userId, String auth) {
            if (userId == null) return;
            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();

            // ViewModel holds the like state
            boolean isCurrentlyLiked = viewModel.isPostLiked(post.getId());
            // Captured before the change so a rollback restores exactly this count, not one
            // recomputed from the changed post.
            int currentLikeCount = post.getLikeCount();
            
            // 1. OPTIMISTIC LOCAL UPDATE (Trigger state change immediately)
            viewModel.toggleLike(post.getId(), !isCurrentlyLiked);
            // Liking adds one and unliking takes one, never below zero. 5 becomes 6 on like; a
            // count of 0 on unlike stays 0.
            post.setLikeCount(!isCurrentlyLiked ? currentLikeCount + 1 : Math.max(0, currentLikeCount - 1));
            updateLikeStatus(!isCurrentlyLiked, post.getLikeCount(), true);
            post.setLiked(!isCurrentlyLiked);

            // On success the row is redrawn through the engagement payload, so the counters are
            // re-read from the view model.
            Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            adapter.notifyItemChanged(pos, PAYLOAD_ENGAGEMENT);
                        }
                        // Only a new like notifies the author. insertNotification also skips it
                        // when the author is the current user.
                        if (!isCurrentlyLiked) insertNotification(post.getUserId(), "like", post.getId());
                    } else {
                        // ROLLBACK on error
                        viewModel.toggleLike(post.getId(), isCurrentlyLiked);
                        post.setLikeCount(currentLikeCount);
                        updateLikeStatus(isCurrentlyLiked, currentLikeCount, false);
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    // ROLLBACK on failure
                    viewModel.toggleLike(post.getId(), isCurrentlyLiked);
                    post.setLikeCount(currentLikeCount);
                    updateLikeStatus(isCurrentlyLiked, currentLikeCount, false);
                }
            };

            // The choice of call uses the state before the tap: an already-liked post is unliked
            // with id filters, otherwise a like row is inserted.
            if (isCurrentlyLiked) {
                api.unlikePost(SUPABASE_KEY, auth, "eq." + post.getId(), "eq." + userId).enqueue(callback);
            } else {
                Map<String, String> body = new HashMap<>();
                body.put("post_id", post.getId());
                body.put("user_id", userId);
                api.likePost(SUPABASE_KEY, auth, body).enqueue(callback);
            }
        }

        /**
         * Same optimistic update and rollback as toggleLike, applied to saves, with the save API
         * calls and a "save" notification.
         */
        private void toggleSave(Post post, String userId, String auth) {
            if (userId == null) return;
            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            
            // The view model's saved set decides the starting state, not the Post flag, so all
            // rows for the same post stay in agreement.
            boolean isCurrentlySaved = viewModel.isPostSaved(post.getId());
            int currentSaveCount = post.getSaveCount();
            
            // OPTIMISTIC LOCAL UPDATE
            viewModel.toggleSave(post.getId(), !isCurrentlySaved);
            post.setSaveCount(!isCurrentlySaved ? currentSaveCount + 1 : Math.max(0, currentSaveCount - 1));
            updateSaveStatus(!isCurrentlySaved, post.getSaveCount(), true);
            post.setSaved(!isCurrentlySaved);

            Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            adapter.notifyItemChanged(pos, PAYLOAD_ENGAGEMENT);
                        }
                        if (!isCurrentlySaved) insertNotification(post.getUserId(), "save", post.getId());
                    } else {
                        // ROLLBACK
                        viewModel.toggleSave(post.getId(), isCurrentlySaved);
                        post.setSaveCount(currentSaveCount);
                        updateSaveStatus(isCurrentlySaved, currentSaveCount, false);
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    viewModel.toggleSave(post.getId(), isCurrentlySaved);
                    post.setSaveCount(currentSaveCount);
                    updateSaveStatus(isCurrentlySaved, currentSaveCount, false);
                }
            };

            if (isCurrentlySaved) {
                api.unsavePost(SUPABASE_KEY, auth, "eq." + post.getId(), "eq." + userId).enqueue(callback);
            } else {
                Map<String, String> body = new HashMap<>();
                body.put("post_id", post.getId());
                body.put("user_id", userId);
                api.savePost(SUPABASE_KEY, auth, body).enqueue(callback);
            }
        }

        /**
         * Flips the follow state in the view model, animates this row and redraws every other row
         * by the same author, then calls follow or unfollow. Failure restores the old state on all
         * those rows.
         */
        private void toggleFollow(Post post, String userId, String auth) {
            if (userId == null) return;
            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            
            boolean isCurrentlyFollowing = viewModel.isUserFollowing(post.getUserId());
            
            // OPTIMISTIC LOCAL UPDATE
            viewModel.toggleFollow(post.getUserId(), !isCurrentlyFollowing);
            // The tapped row animates itself, so notifyAffectedPositions leaves it out by being
            // given this row's position.
            updateFollowStatus(!isCurrentlyFollowing, true);
            // If the holder has been detached, getAdapterPosition returns NO_POSITION (-1), so no
            // row is left out and all of that author's rows are redrawn.
            notifyAffectedPositions(post.getUserId(), getAdapterPosition());

            Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            adapter.notifyItemChanged(pos, PAYLOAD_FOLLOW);
                        }
                        if (!isCurrentlyFollowing) insertNotification(post.getUserId(), "follow", null);
                    } else if (!response.isSuccessful()) {
                        // ROLLBACK on error
                        viewModel.toggleFollow(post.getUserId(), isCurrentlyFollowing);
                        updateFollowStatus(isCurrentlyFollowing, false);
                        notifyAffectedPositions(post.getUserId(), -1);
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    viewModel.toggleFollow(post.getUserId(), isCurrentlyFollowing);
                    updateFollowStatus(isCurrentlyFollowing, false);
                    notifyAffectedPositions(post.getUserId(), -1);
                }
            };

            // Unfollowing filters by follower and followed ids. Following inserts a row with the
            // same two ids.
            if (isCurrentlyFollowing) {
                api.unfollowUser(SUPABASE_KEY, auth, "eq." + userId, "eq." + post.getUserId()).enqueue(callback);
            } else {
                Map<String, String> body = new HashMap<>();
                body.put("follower_id", userId);
                body.put("following_id", post.getUserId());
                api.followUser(SUPABASE_KEY, auth, body).enqueue(callback);
            }
        }

        /**
         * Sends a fire-and-forget notification to a post's author for a like, save, comment or
         * follow. Results and failures are ignored.
         */
        private void insertNotification(String receiverId, String type, String postId) {
            TokenManager tokenManager = new TokenManager(itemView.getContext());
            String senderId = tokenManager.getUserId();
            // No notification is sent when no user is signed in or when users act on their own
            // posts.
            if (senderId == null || senderId.equals(receiverId)) return;
            String senderName = tokenManager.getUserName() != null ? tokenManager.getUserName() : "Someone";
            String message;
            // Types not listed return without sending, so a new type needs its message added here
            // first.
            switch (type) {
                case "like": message = senderName + " liked your post."; break;
                case "save": message = senderName + " saved your post."; break;
                case "comment": message = senderName + " commented on your post."; break;
                case "follow": message = senderName + " started following you."; break;
                default: return;
            }
            Notification notification = new Notification(receiverId, senderId, postId, type, message);
            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            String token = tokenManager.getAccessToken();
            String authHeader = "Bearer " + token;
            api.insertNotification(
                    SUPABASE_KEY,
                    authHeader,
                    "application/json",
                    "return=minimal",
                    notification
            ).enqueue(new Callback<ResponseBody>() {
                @Override public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {}
                @Override public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {}
            });
        }

        /**
         * Animated calls pulse the button to 1.3× and swap the icon at the peak while the tint
         * fades over 100 ms. Plain calls set the final icon and tint at once. Both update the
         * count text.
         */
        private void updateLikeStatus(boolean isLiked, int count, boolean animate) {
            if (animate) {
                btnLike.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100)
                        .setInterpolator(new OvershootInterpolator())
                        .withEndAction(() -> {
                            btnLike.setImageResource(isLiked ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);
                            btnLike.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        }).start();
                // The tint animates between the grey and red used by the plain branch, so the
                // animated and plain end states match.
                int colorFrom = isLiked ? Color.parseColor("#424242") : Color.RED;
                int colorTo = isLiked ? Color.RED : Color.parseColor("#424242");
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(100);
                colorAnimation.addUpdateListener(animator -> btnLike.setColorFilter((int) animator.getAnimatedValue()));
                colorAnimation.start();
            } else {
                btnLike.setImageResource(isLiked ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);
                btnLike.setColorFilter(isLiked ? Color.RED : Color.parseColor("#424242"));
            }
            tvLikeCount.setText(String.valueOf(count));
        }

        /**
         * Same pattern as updateLikeStatus. The bookmark tilts 15° one way when saving and the
         * other way when unsaving, and the tint uses the app's green.
         */
        private void updateSaveStatus(boolean isSaved, int count, boolean animate) {
            if (animate) {
                btnSave.animate().scaleX(1.2f).scaleY(1.2f).rotation(isSaved ? 15f : -15f).setDuration(150)
                        .withEndAction(() -> {
                            btnSave.setImageResource(isSaved ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark_border);
                            btnSave.animate().scaleX(1f).scaleY(1f).rotation(0f).setDuration(100).start();
                        }).start();
                int colorFrom = isSaved ? Color.parseColor("#424242") : ContextCompat.getColor(itemView.getContext(), R.color.app_green);
                int colorTo = isSaved ? ContextCompat.getColor(itemView.getContext(), R.color.app_green) : Color.parseColor("#424242");
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(100);
                colorAnimation.addUpdateListener(animator -> btnSave.setColorFilter((int) animator.getAnimatedValue()));
                colorAnimation.start();
            } else {
                btnSave.setImageResource(isSaved ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark_border);
                btnSave.setColorFilter(isSaved ? ContextCompat.getColor(itemView.getContext(), R.color.app_green) : Color.parseColor("#424242"));
            }
            tvSaveCount.setText(String.valueOf(count));
        }

        /**
         * The animated path fades the icon and text out, swaps them, and fades back in while the
         * background colour animates. The plain path sets the final drawables and colours
         * directly, which are the ones a later rebind shows.
         */
        private void updateFollowStatus(boolean isFollowing, boolean animate) {
            if (animate) {
                // The button shrinks to 0.9× over 300 ms and then springs back with an overshoot
                // over 400 ms.
                llFollowButton.animate().scaleX(0.9f).scaleY(0.9f).setDuration(300)
                        .withEndAction(() -> llFollowButton.animate().scaleX(1f).scaleY(1f).setDuration(400).setInterpolator(new OvershootInterpolator()).start()).start();
                ivFollowIcon.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                    ivFollowIcon.setImageResource(isFollowing ? R.drawable.ic_tick : R.drawable.ic_plus);
                    ivFollowIcon.setColorFilter(isFollowing ? Color.BLACK : Color.WHITE); // Icon matches text
                    ivFollowIcon.animate().alpha(1f).setDuration(200).start();
                }).start();
                tvFollowText.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                    tvFollowText.setText(isFollowing ? "Following" : "Follow");
                    tvFollowText.setTextColor(isFollowing ? Color.BLACK : Color.WHITE); // Text matches with Following status
                    tvFollowText.animate().alpha(1f).setDuration(200).start();
                }).start();
                int cFrom = isFollowing ? Color.parseColor("#0074CC") : Color.parseColor("#DBDBDB"); // From Available Follow -> Following is Border
                int cTo = isFollowing ? Color.parseColor("#DBDBDB") : Color.parseColor("#0074CC"); // From Following -> Available is Background
                // The background animates between a blue and a light grey in 300 ms. At the end it
                // is a plain colour, not the bordered drawable the plain branch uses, until the
                // next non-animated update.
                ValueAnimator bgAnim = ValueAnimator.ofObject(new android.animation.ArgbEvaluator(), cFrom, cTo);
                bgAnim.setDuration(300);
                // A new rounded drawable with an 8 dp corner radius is built on every animation
                // frame, since only the colour changes.
                bgAnim.addUpdateListener(animation -> {
                    android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
                    gd.setCornerRadius(itemView.getContext().getResources().getDisplayMetrics().density * 8f);
                    gd.setColor((int) animation.getAnimatedValue());
                    llFollowButton.setBackground(gd);
                });
                bgAnim.start();
            } else {
                tvFollowText.setText(isFollowing ? "Following" : "Follow");
                ivFollowIcon.setImageResource(isFollowing ? R.drawable.ic_tick : R.drawable.ic_plus);
                llFollowButton.setBackgroundResource(isFollowing ? R.drawable.bg_following_button : R.drawable.bg_follow_button);
                tvFollowText.setTextColor(isFollowing ? Color.BLACK : Color.WHITE); // Final state icon matches text
                ivFollowIcon.setColorFilter(isFollowing ? Color.BLACK : Color.WHITE);
            }
        }

        /**
         * Only MainActivity can show the sign-in dialog. In any other host, guest taps on gated
         * buttons do nothing.
         */
        private void showGuestAuthDialog(Context context) {
            if (context instanceof com.app.campusconnect.main.MainActivity) {
                ((com.app.campusconnect.main.MainActivity) context).showGuestAuthDialog();
            }
        }

        /**
         * MainActivity shows its own toast. Elsewhere a centred long toast with the app's custom
         * layout is built, using the application context so it does not hold on to the activity.
         */
        private void showCustomToast(Context context, String message) {
            if (context instanceof com.app.campusconnect.main.MainActivity) {
                ((com.app.campusconnect.main.MainActivity) context).showCustomToast(message);
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                View layout = inflater.inflate(R.layout.layout_custom_toast, null);
                TextView text = layout.findViewById(R.id.text);
                text.setText(message);
                Toast toast = new Toast(context.getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }
        }
    }

    /**
     * The second header row. The lost-and-found card opens its screen and the complaints card
     * opens the coming-soon screen. Both views are looked up without null checks, so the layout
     * must contain both ids.
     */
    static class ActionCardsViewHolder extends RecyclerView.ViewHolder {
        private final View cardLostFound;
        private final View cardComplaints;

        ActionCardsViewHolder(@NonNull View itemView) {
            super(itemView);
            cardLostFound = itemView.findViewById(R.id.cardLostFound);
            cardComplaints = itemView.findViewById(R.id.cardComplaints);

            cardLostFound.setOnClickListener(v -> {
                Context context = v.getContext();
                Intent intent = new Intent(context, LostFoundActivity.class);
                context.startActivity(intent);
            });

            cardComplaints.setOnClickListener(v -> {
                Context context = v.getContext();
                Intent intent = new Intent(context, ComingSoonActivity.class);
                context.startActivity(intent);
            });
        }
    }
}
