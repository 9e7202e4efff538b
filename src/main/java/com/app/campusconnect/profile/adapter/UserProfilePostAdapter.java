/*
 * Shows a user's posts in a RecyclerView, with one row layout per post and a loader row for each
 * null entry in the list. Binding a row fills in the author, the collapsible text, the engagement
 * counts, the follow state, an optional poll and a media preview. The preview is either an image
 * loaded by Glide or the first page of a PDF, which is downloaded with OkHttp, rendered on a
 * shared executor and cached as a JPEG. Like, save and follow taps first change the view model and
 * the row, then call the database API, and restore the old state if the call fails. Rows read and
 * change the adapter's own list by position, so cancelLoading runs at the start of every bind to
 * stop work left over from the post the row showed before.
 */
package com.app.campusconnect.profile.adapter;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.SpannableStringBuilder;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.main.adapter.PollViewHolder;
import com.app.campusconnect.main.adapter.PostDiffCallback;
import com.app.campusconnect.notification.model.Notification;
import com.app.campusconnect.post.CreatePostActivity;
import com.app.campusconnect.post.PostDetailActivity;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.profile.UserProfileViewModel;
import com.app.campusconnect.utils.PostUIUtils;
import com.app.campusconnect.utils.TimeUtils;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * The item type depends only on whether the list entry is null, so a caller can append null to get
 * a pagination loader row at that position.
 */
public class UserProfilePostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type returned for a non-null post; any other value passed to onCreateViewHolder
     * gets the loader layout.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private final UserProfileViewModel viewModel;
    /**
     * This is the adapter's own copy of the posts. The inner ViewHolder reads it and replaces
     * entries by position, and removePost and updateList change it in place.
     */
    private List<Post> postList;
    /**
     * Read once per bind and captured by that row's click listeners, so a change made through
     * setGuest reaches rows that are already shown only when they are bound again.
     */
    private boolean isGuest = false;
    /**
     * Sent as the first argument of every database call in this file, next to the bearer header
     * built from the stored access token.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";

    /**
     * Static, so every adapter instance queues its PDF renders on the same pool. The pool has half
     * the processor count as its thread count, with a floor of two: 8 cores give 4 threads, and 2
     * or 3 cores give 2.
     */
    private static final ExecutorService sharedRenderExecutor = Executors.newFixedThreadPool(
        Math.max(2, Runtime.getRuntime().availableProcessors() / 2));

    /**
     * One client shared by all rows for PDF preview downloads, so they reuse its connection pool.
     * A connect or read step that takes longer than 30 seconds fails the call and takes onFailure.
     */
    private static final OkHttpClient sharedOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build();

    /**
     * Partial-bind payloads, handled by the three-argument onBindViewHolder: ENGAGEMENT redraws
     * counts, the like and save icons and the follow button, while FOLLOW redraws only the follow
     * button.
     */
    public static final String PAYLOAD_ENGAGEMENT = "payload_engagement";
    public static final String PAYLOAD_FOLLOW = "payload_follow";

    public UserProfilePostAdapter(Context context, List<Post> postList, UserProfileViewModel viewModel) {
        // The posts are copied into a new list, so updateList can clear and refill it without
        // touching the list the caller passed in.
        this.postList = new ArrayList<>(postList);
        this.viewModel = viewModel;
    }

    public void setGuest(boolean guest) {
        this.isGuest = guest;
    }

    /**
     * The diff is computed while postList still holds the old items. The contents are then
     * replaced and the updates dispatched last, so the insert, remove and change notifications
     * describe data that is already in place. The diff runs on the calling thread.
     */
    public void updateList(List<Post> newList) {
        PostDiffCallback diffCallback = new PostDiffCallback(this.postList, newList);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        this.postList.clear();
        this.postList.addAll(newList);
        diffResult.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_profile, parent, false);
            // Each post row gets this adapter and the shared view model, which keeps the liked,
            // saved and followed state across rows.
            return new ViewHolder(view, this, viewModel);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pagination_loader, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    /**
     * A full bind. Loader rows have no data, so only post rows are bound, with the guest flag as
     * it stands at this moment.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            Post post = postList.get(position);
            if (post != null) {
                ((ViewHolder) holder).bind(post, isGuest);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payload, the base class falls back to the two-argument onBindViewHolder, which
        // does a full bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            if (!(holder instanceof ViewHolder)) return;
            Post post = postList.get(position);

            // Each payload is applied in the order given, so one notification can carry both
            // kinds. Any other payload object is ignored and leaves the row as it is.
            for (Object payload : payloads) {
                if (payload.equals(PAYLOAD_ENGAGEMENT)) {
                    ((ViewHolder) holder).updateEngagementViews(post);
                } else if (payload.equals(PAYLOAD_FOLLOW)) {
                    ((ViewHolder) holder).refreshFollowStatus(post);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return postList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return postList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Only the poll views are released here. Media requests, downloads and renders are stopped by
     * cancelLoading when the holder is bound again.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            if (vh.pollContainer != null) {
                vh.pollContainer.removeAllViews();
            }
            vh.pollViewHolder = null;
        }
    }

    /**
     * Inner class that also keeps an explicit adapter reference, used to reach postList,
     * removePost and the notify calls. It holds the media work in flight for its row so that a
     * rebind can cancel it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final UserProfilePostAdapter adapter;
        /**
         * May be null if the inflated layout has no poll container, so every use checks it first.
         * pollViewHolder is built again on each bind of a poll post.
         */
        private FrameLayout pollContainer;
        private PollViewHolder pollViewHolder;
        private final UserProfileViewModel viewModel;
        private final ShapeableImageView ivUserProfile;
        private final TextView tvUserName, tvTimeAgo, tvAcademicMetadata, tvTitle, tvContent, tvShowMore;
        private final ImageButton btnLike, btnComment, btnShare, btnSave, btnMenu, btnDownload, btnDeletePostAdmin;
        private final TextView tvLikeCount, tvCommentCount, tvSaveCount;
        private final FrameLayout mediaContainer;
        private final ImageView ivMediaPreview;
        private final ShimmerFrameLayout shimmerLoading;
        private final ProgressBar pbProfileLoading;
        private final LinearLayout llFollowButton;
        private final ImageView ivFollowIcon;
        private final TextView tvFollowText;

        /**
         * The latest PDF preview download. Its cancelled flag is what the posted callbacks check
         * before they touch the views.
         */
        private Call mediaDownloadCall;
        /**
         * The latest PDF render task on the shared executor, kept so it can be cancelled.
         */
        private Future<?> renderFuture;
        // The custom target of the media preview's load; clearing the view does not reach it.
        private CustomTarget<Bitmap> mediaTarget;

        public ViewHolder(@NonNull View itemView, UserProfilePostAdapter adapter, UserProfileViewModel viewModel) {
            super(itemView);
            this.adapter = adapter;
            this.pollContainer = itemView.findViewById(R.id.poll_container);
            this.viewModel = viewModel;
            this.ivUserProfile = itemView.findViewById(R.id.ivUserProfile);
            this.tvUserName = itemView.findViewById(R.id.tvUserName);
            this.tvTimeAgo = itemView.findViewById(R.id.tvTimeAgo);
            this.tvAcademicMetadata = itemView.findViewById(R.id.tvAcademicMetadata);
            this.tvTitle = itemView.findViewById(R.id.tvPostTitle);
            this.tvContent = itemView.findViewById(R.id.tvPostContent);
            this.tvShowMore = itemView.findViewById(R.id.tvShowMore);
            this.btnLike = itemView.findViewById(R.id.btnLike);
            this.btnComment = itemView.findViewById(R.id.btnComment);
            this.btnShare = itemView.findViewById(R.id.btnShare);
            this.btnSave = itemView.findViewById(R.id.btnSave);
            this.btnMenu = itemView.findViewById(R.id.btnMenu);
            this.btnDownload = itemView.findViewById(R.id.btnDownload);
            this.btnDeletePostAdmin = itemView.findViewById(R.id.btnDeletePostAdmin);
            this.tvLikeCount = itemView.findViewById(R.id.tvLikeCount);
            this.tvCommentCount = itemView.findViewById(R.id.tvCommentCount);
            this.tvSaveCount = itemView.findViewById(R.id.tvSaveCount);
            this.mediaContainer = itemView.findViewById(R.id.media_container);
            this.ivMediaPreview = itemView.findViewById(R.id.ivMediaPreview);
            this.shimmerLoading = itemView.findViewById(R.id.shimmerLoading);
            this.pbProfileLoading = itemView.findViewById(R.id.pbProfileLoading);
            this.llFollowButton = itemView.findViewById(R.id.llFollowButton);
            this.ivFollowIcon = itemView.findViewById(R.id.ivFollowIcon);
            this.tvFollowText = itemView.findViewById(R.id.tvFollowText);
        }

        /**
         * Binds one post. Clearing old work comes first, then the author, text, counts, ownership
         * controls, listeners, download button, poll and media. Every listener captures this post
         * and the user id and auth header read here, so they act on this post until the row is
         * bound again.
         */
        public void bind(Post post, boolean isGuest) {
            android.util.Log.d("POLL_DEBUG","category="+post.getCategory()+" poll="+post.getPoll());
            cancelLoading(); // clear the previously loaded image or pdf so it doesn't flash before the new one arrives
            TokenManager tokenManager = new TokenManager(itemView.getContext());
            String currentUserId = tokenManager.getUserId();
            String token = tokenManager.getAccessToken();
            String authHeader = "Bearer " + token;

            // The avatar spinner stays visible until Glide reports either outcome. Both listener
            // methods return false, so Glide still sets the loaded image or the error placeholder
            // itself.
            if (post.getUserAvatarUrl() != null && !post.getUserAvatarUrl().isEmpty()) {
                pbProfileLoading.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext()).load(post.getUserAvatarUrl())
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .error(R.drawable.ic_profile_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                pbProfileLoading.setVisibility(View.GONE);
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                pbProfileLoading.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(ivUserProfile);
            } else {
                // Clears any pending avatar request before setting the placeholder, so a late
                // result from the earlier post cannot replace it.
                Glide.with(itemView.getContext()).clear(ivUserProfile);
                ivUserProfile.setImageResource(R.drawable.ic_profile_placeholder);
                pbProfileLoading.setVisibility(View.GONE);
            }

            // A post with no author name is shown as "Anonymous".
            tvUserName.setText(post.getUserName() != null ? post.getUserName() : "Anonymous");
            tvTimeAgo.setText(TimeUtils.getRelativeTime(post.getCreatedAt()));
            tvAcademicMetadata.setText(PostUIUtils.buildMetadataForPost(post));

            if (post.getTitle() != null && !post.getTitle().isEmpty()) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(post.getTitle());
            } else {
                tvTitle.setVisibility(View.GONE);
            }

            setupExpandableContent(post);
            updateEngagementViews(post);

            // Your own post shows the options menu for edit and delete in place of the follow
            // button. A null current user never matches, so signed-out users see the follow
            // button.
            if (currentUserId != null && currentUserId.equals(post.getUserId())) {
                llFollowButton.setVisibility(View.GONE);
                btnMenu.setVisibility(View.VISIBLE);
            } else {
                llFollowButton.setVisibility(View.VISIBLE);
                btnMenu.setVisibility(View.GONE);
            }

            // Check if current user is teacher or admin to show delete button
            TokenManager tm = new TokenManager(itemView.getContext());
            String currentUserRole = tm.getUserRole();
            // The role compare ignores case, so "Teacher" also qualifies. The post must have an
            // author and not be yours: a teacher viewing their own post sees the menu instead, and
            // a post with a null author shows no delete button.
            if (("teacher".equalsIgnoreCase(currentUserRole) || "campusconnect".equalsIgnoreCase(currentUserRole))
                    && post.getUserId() != null && !post.getUserId().equals(currentUserId)) {
                btnDeletePostAdmin.setVisibility(View.VISIBLE);
                btnDeletePostAdmin.setOnClickListener(v -> showDeleteConfirmation(post, authHeader));
            } else {
                btnDeletePostAdmin.setVisibility(View.GONE);
            }

            // The same listener serves both the avatar and the name, and opens the author's
            // profile by user_id.
            View.OnClickListener profileClick = v -> {
                Intent intent = new Intent(v.getContext(), UserProfileActivity.class);
                intent.putExtra("user_id", post.getUserId());
                v.getContext().startActivity(intent);
            };
            ivUserProfile.setOnClickListener(profileClick);
            tvUserName.setOnClickListener(profileClick);

            // Guests get the sign-in dialog in place of any write. The same check guards save,
            // follow, opening the post and download.
            btnLike.setOnClickListener(v -> {
                if (isGuest) {
                    showGuestAuthDialog(v.getContext());
                    return;
                }
                toggleLike(post, currentUserId, authHeader);
            });
            btnSave.setOnClickListener(v -> {
                if (isGuest) {
                    showGuestAuthDialog(v.getContext());
                    return;
                }
                toggleSave(post, currentUserId, authHeader);
            });
            llFollowButton.setOnClickListener(v -> {
                if (isGuest) {
                    showGuestAuthDialog(v.getContext());
                    return;
                }
                toggleFollow(post, currentUserId, authHeader);
            });
            btnMenu.setOnClickListener(v -> showPostOptionsBottomSheet(post, currentUserId, authHeader));

            View.OnClickListener detailClick = v -> {
                if (isGuest) {
                    showGuestAuthDialog(v.getContext());
                    return;
                }
                openPostDetail(v.getContext(), post);
            };
            // The whole row, the title, the text and the comment button all open the post detail
            // screen.
            btnComment.setOnClickListener(detailClick);
            tvTitle.setOnClickListener(detailClick);
            tvContent.setOnClickListener(detailClick);
            itemView.setOnClickListener(detailClick);

            // Sharing builds a plain-text message from the title, or an empty line when there is
            // none, plus a link made from the post id, and lets the user pick the target app.
            btnShare.setOnClickListener(v -> {
                String myShareLink = "https://posts.example/p/" + post.getId();
                String shareMessage =
                        "Check out this post on Campus Connect:\n\n" +
                                (post.getTitle() != null ? post.getTitle() : "") + "\n\n" +
                                myShareLink;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                v.getContext().startActivity(Intent.createChooser(sendIntent, "Share post via"));
            });

            String fileUrl = post.getFileUrl();
            // The download button appears only on study_material posts that have a non-empty file
            // URL.
            if ("study_material".equals(post.getCategory()) && fileUrl != null && !fileUrl.isEmpty()) {
                btnDownload.setVisibility(View.VISIBLE);
                btnDownload.setOnClickListener(v -> {
                    if (isGuest) {
                        showGuestAuthDialog(v.getContext());
                        return;
                    }
                    downloadFile(v.getContext(), post, currentUserId, authHeader);
                });
            } else {
                btnDownload.setVisibility(View.GONE);
            }
            if (pollContainer != null) {
                // A poll row gets a fresh PollViewHolder each time it is bound, after the
                // container is emptied, so old option views never pile up. Any other post hides
                // and empties the container.
                if ("poll".equals(post.getCategory()) && post.getPoll() != null) {

                    pollContainer.setVisibility(View.VISIBLE);
                    pollContainer.removeAllViews();

                    pollViewHolder = new PollViewHolder(pollContainer);

                    pollContainer.addView(pollViewHolder.getRootView());

                    pollViewHolder.bind(post);

                } else {
                    pollContainer.removeAllViews();
                    pollContainer.setVisibility(View.GONE);
                    pollViewHolder = null;
                }
            }

            // A preview URL takes priority over the file URL. The file URL is routed by its
            // extension's MIME type: "notes.pdf" gives application/pdf and a rendered first page,
            // "photo.jpg" gives an image type and a Glide load, and an extension with no type, or
            // a type that is neither an image nor a PDF, shows the fallback image.
            String previewUrl = post.getPostPreviewUrl();
            if (previewUrl != null && !previewUrl.trim().isEmpty()) {
                mediaContainer.setVisibility(View.VISIBLE);
                setMediaState(MediaState.LOADING);
                loadImage(previewUrl);
            } else if (fileUrl != null && !fileUrl.trim().isEmpty()) {
                mediaContainer.setVisibility(View.VISIBLE);
                setMediaState(MediaState.LOADING);

                String mime = getMimeType(fileUrl);
                if (mime != null) {
                    if (mime.startsWith("image")) {
                        loadImage(fileUrl);
                    } else if (mime.equals("application/pdf")) {
                        loadPdfPreview(fileUrl);
                    } else {
                        setMediaState(MediaState.ERROR);
                    }
                } else {
                    setMediaState(MediaState.ERROR);
                }
            } else {
                // Posts with no media hide the whole container. cancelLoading has already cleared
                // the preview image.
                mediaContainer.setVisibility(View.GONE);
            }
        }

        /**
         * The expanded flag is stored on the Post, so a row keeps its state when recycled and
         * bound again. Collapsed text longer than 100 characters is cut to its first 100
         * characters plus "..." as plain text, so the rich description's formatting appears only
         * when expanded. For example, a 250-character body shows 103 characters and "show more",
         * while an 80-character body shows the full rich text and hides the toggle.
         */
        private void setupExpandableContent(Post post) {
            SpannableStringBuilder fullDescription = PostUIUtils.buildRichDescription(itemView.getContext(), post);
            String rawContent = post.getContent() != null ? post.getContent() : "";

            if (post.isExpanded()) {
                tvContent.setText(fullDescription);
                tvContent.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
                tvShowMore.setVisibility(View.VISIBLE);
                tvShowMore.setText("show less");
            } else {
                // The length test uses the raw content, not the rich description built from it, so
                // the toggle depends only on the body text.
                if (rawContent.length() > 100) {
                    String previewText = rawContent.substring(0, 100) + "...";
                    tvContent.setText(previewText);
                    tvShowMore.setVisibility(View.VISIBLE);
                    tvShowMore.setText("show more");
                } else {
                    tvContent.setText(fullDescription);
                    tvShowMore.setVisibility(View.GONE);
                }
                tvContent.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            }

            tvShowMore.setOnClickListener(v -> toggleContent(post));
        }

        private void toggleContent(Post post) {
            // The transition is started before the text changes, so the change in row height is
            // animated instead of jumping.
            TransitionManager.beginDelayedTransition((ViewGroup) itemView);
            post.setExpanded(!post.isExpanded());
            setupExpandableContent(post);
        }

        /**
         * Hands the file to the system DownloadManager and then runs three database calls in a
         * chain: record the download, read the current count, write the count plus one. Each step
         * runs only if the one before succeeded, and any failure stops the chain without telling
         * the user.
         */
        private void downloadFile(Context context, Post p, String currentUserId, String authHeader) {
            String fileUrl = p.getFileUrl();
            if (fileUrl == null || fileUrl.isEmpty()) return;

            // Every character other than ASCII letters and digits becomes an underscore, for
            // example "Unit 3: Notes" gives "Unit_3__Notes".
            // A post without a title is saved as "file.<ext>".
            String fileName = (p.getTitle() != null ? p.getTitle() : "file").replaceAll("[^a-zA-Z0-9]", "_");
            // For example, the title "Lab 2" with a URL ending in "lab.pdf" is saved as
            // "Lab_2.pdf" under Downloads/CampusConnect. A URL with no extension gets "file" as
            // its extension.
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
            if (extension == null || extension.isEmpty()) extension = "file";
            fileName = fileName + "." + extension;

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
            request.setTitle(p.getTitle());
            request.setDescription("Downloading " + fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "CampusConnect/" + fileName);

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Without a DownloadManager, nothing is queued, no toast appears and no download is
            // recorded.
            if (manager != null) {
                manager.enqueue(request);
                Toast.makeText(context, "Download started...", Toast.LENGTH_SHORT).show();

                Map<String, String> body = new HashMap<>();
                body.put("post_id", p.getId());
                body.put("user_id", currentUserId);

                SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
                api.recordDownload(SUPABASE_KEY, authHeader, body).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            // Only the download_count column is requested, and only the first
                            // returned row is used.
                            api.getPostById(SUPABASE_KEY, authHeader, "eq." + p.getId(), "download_count").enqueue(new Callback<List<Post>>() {
                                @Override
                                public void onResponse(retrofit2.Call<List<Post>> call, Response<List<Post>> response) {
                                    // An empty result, such as a post deleted in the meantime,
                                    // stops the chain before any update is sent.
                                    if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) return;
                                    Map<String, Object> updates = new HashMap<>();
                                    // The new count is the stored count, read now, plus one, sent
                                    // as an absolute value, so downloads by others are kept. The
                                    // local copy and the metadata line change only after the
                                    // server accepts it.
                                    int downloads = response.body().get(0).getDownloadCount() + 1;
                                    updates.put("download_count", downloads);
                                    api.updatePost(SUPABASE_KEY, authHeader, "application/json", "eq." + p.getId(), updates).enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                                            if (response.isSuccessful()) {
                                                p.setDownloadCount(downloads);
                                                // Redraws the metadata line of this holder from the
                                                // updated post.
                                                tvAcademicMetadata.setText(PostUIUtils.buildMetadataForPost(p));
                                            }
                                        }
                                        @Override
                                        public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {}
                                    });
                                }
                                @Override
                                public void onFailure(retrofit2.Call<List<Post>> call, Throwable t) {}
                            });
                        }
                    }
                    @Override
                    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {}
                });
            }
        }

        /**
         * Passes the whole Post together with its id and the liked and saved flags from the view
         * model, so the detail screen can start in the same state as this row.
         */
        private void openPostDetail(Context context, Post post) {
            boolean isLiked = viewModel.isPostLiked(post.getId());
            boolean isSaved = viewModel.isPostSaved(post.getId());
            Intent intent = new Intent(context, PostDetailActivity.class);
            intent.putExtra("post", post);
            intent.putExtra("post_id", post.getId());
            intent.putExtra("feed_liked", isLiked);
            intent.putExtra("feed_saved", isSaved);
            context.startActivity(intent);
        }

        /**
         * Counts come from the Post, and the like and save icon states come from the view model.
         * Nothing is animated, which makes this suitable for partial rebinds.
         */
        public void updateEngagementViews(Post post) {
            tvLikeCount.setText(String.valueOf(post.getLikeCount()));
            tvCommentCount.setText(String.valueOf(post.getCommentCount()));
            tvSaveCount.setText(String.valueOf(post.getSaveCount()));
            updateLikeStatus(viewModel.isPostLiked(post.getId()), post.getLikeCount(), false);
            updateSaveStatus(viewModel.isPostSaved(post.getId()), post.getSaveCount(), false);
            refreshFollowStatus(post);
        }

        /**
         * Follow state is kept per author in the view model, not per post, so every row by one
         * author shows the same state.
         */
        public void refreshFollowStatus(Post post) {
            updateFollowStatus(viewModel.isUserFollowing(post.getUserId()), false);
        }

        /**
         * Edit sends the post's fields to CreatePostActivity as extras. For polls it sends the
         * question and up to four options as poll_option_1 to poll_option_4: a three-option poll
         * sends three extras, and options past the fourth are not sent. Delete closes the sheet
         * and asks for confirmation first.
         */
        private void showPostOptionsBottomSheet(Post post, String currentUserId, String authHeader) {
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(itemView.getContext());
            View sheetView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.bottom_sheet_post_options, null);
            bottomSheetDialog.setContentView(sheetView);
            sheetView.findViewById(R.id.btnEditPost).setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                android.content.Intent intent = new android.content.Intent(itemView.getContext(), CreatePostActivity.class);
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

                if ("poll".equals(post.getCategory()) && post.getPoll() != null) {
                    intent.putExtra("poll_question", post.getPoll().question);
                    java.util.List<com.app.campusconnect.main.adapter.PollHelper.PollOption> options = post.getPoll().options;

                    if (options != null) {
                        // Each option is sent only if the list reaches that index, so shorter
                        // polls never read past the end.
                        if (options.size() > 0) intent.putExtra("poll_option_1", options.get(0).option_text);
                        if (options.size() > 1) intent.putExtra("poll_option_2", options.get(1).option_text);
                        if (options.size() > 2) intent.putExtra("poll_option_3", options.get(2).option_text);
                        if (options.size() > 3) intent.putExtra("poll_option_4", options.get(3).option_text);
                    }
                }

                itemView.getContext().startActivity(intent);
            });
            sheetView.findViewById(R.id.btnDeletePost).setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                showDeleteConfirmation(post, authHeader);
            });
            bottomSheetDialog.show();
        }

        private void showDeleteConfirmation(Post post, String authHeader) {
            Dialog dialog = new Dialog(itemView.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete_post);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // The dialog is 85 percent of the screen width: on a 1080-pixel-wide screen it is
                // 918 pixels.
                layoutParams.width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
                dialog.getWindow().setAttributes(layoutParams);
            }

            com.google.android.material.textfield.TextInputLayout tilReason = dialog.findViewById(R.id.til_reason);
            com.google.android.material.textfield.TextInputEditText etReason = dialog.findViewById(R.id.et_reason);

            // Show reason field only if admin/teacher is deleting someone else's post
            TokenManager tm = new TokenManager(itemView.getContext());
            String currentUserRole = tm.getUserRole();
            String currentUserId = tm.getUserId();
            // Same rule as the delete button in bind, computed again here because the own-post
            // menu also leads to this dialog.
            boolean isAdminDeletingOther = ("teacher".equalsIgnoreCase(currentUserRole) || "campusconnect".equalsIgnoreCase(currentUserRole))
                    && post.getUserId() != null && !post.getUserId().equals(currentUserId);

            if (isAdminDeletingOther) {
                tilReason.setVisibility(View.VISIBLE);
            }

            dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
            // A teacher or admin deleting someone else's post must enter a reason, and the dialog
            // stays open until they do. The reason is passed on only in that case, and null
            // otherwise is what tells deletePost not to send a notification.
            dialog.findViewById(R.id.btn_delete).setOnClickListener(v -> {
                String reason = etReason.getText() != null ? etReason.getText().toString().trim() : "";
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
         * The position is looked up when the response arrives, not when the delete was tapped,
         * because rows may have moved in the meantime. A holder no longer attached to a position
         * removes nothing.
         */
        private void deletePost(Post post, String authHeader, String deletionReason) {
            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            api.deletePost(SUPABASE_KEY, authHeader, "eq." + post.getId()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) adapter.removePost(pos);
                        Toast.makeText(itemView.getContext(), "Post deleted", Toast.LENGTH_SHORT).show();

                        // Insert notification if admin deleted someone else's post
                        if (deletionReason != null) {
                            insertDeletionNotification(post.getUserId(), deletionReason);
                        }
                    } else {
                        Toast.makeText(itemView.getContext(), "Failed to delete post", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(itemView.getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Tells the author that their post was removed, as a "message" notification with no post
         * id. The sender's name falls back to "A teacher", and the result of the insert is
         * ignored.
         */
        private void insertDeletionNotification(String receiverId, String reason) {
            TokenManager tm = new TokenManager(itemView.getContext());
            String senderId = tm.getUserId();
            String senderName = tm.getUserName() != null ? tm.getUserName() : "A teacher";

            String message = senderName + " deleted your post. Reason: " + reason;
            Notification notification = new Notification(receiverId, senderId, null, "message", message);

            String token = tm.getAccessToken();
            String authHeader = "Bearer " + token;

            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            api.insertNotification(SUPABASE_KEY, authHeader, "application/json", "return=minimal", notification)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {}
                        @Override
                        public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {}
                    });
        }

        /**
         * LOADING makes the preview INVISIBLE, not GONE, so it keeps its measured size. loadImage
         * and loadBitmapFromFile wait for a width greater than zero before starting.
         */
        private void setMediaState(MediaState state) {
            switch (state) {
                case LOADING:
                    shimmerLoading.setVisibility(View.VISIBLE);
                    shimmerLoading.startShimmer();
                    ivMediaPreview.setVisibility(View.INVISIBLE); // Keep layout space for shimmer
                    ivMediaPreview.setImageBitmap(null);
                    break;
                case SUCCESS:
                    shimmerLoading.stopShimmer();
                    shimmerLoading.setVisibility(View.GONE);
                    ivMediaPreview.setVisibility(View.VISIBLE);
                    ivMediaPreview.clearAnimation();
                    break;
                case ERROR:
                    shimmerLoading.stopShimmer();
                    shimmerLoading.setVisibility(View.GONE);
                    ivMediaPreview.setVisibility(View.VISIBLE);
                    // ERROR replaces any partial image with the fallback drawable and stops the
                    // shimmer.
                    ivMediaPreview.setImageResource(R.drawable.ic_fallback_placeholder);
                    break;
            }
        }

        /**
         * If the view has not been laid out yet, the call is posted to the view and tried again
         * after layout. The bitmap is decoded at the view's size, and a 40 percent thumbnail is
         * shown first. The target is kept in mediaTarget so cancelLoading can clear it.
         */
        private void loadImage(String url) {
            if (ivMediaPreview.getWidth() <= 0) {
                ivMediaPreview.post(() -> loadImage(url));
                return;
            }
            mediaTarget = Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(url)
                    .thumbnail(0.4f)
                    .override(ivMediaPreview.getWidth(), ivMediaPreview.getHeight())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(new CustomTarget<Bitmap>() {
                        // On clear, Glide's placeholder, which may be null, replaces the bitmap so
                        // the view no longer holds a released resource.
                        @Override public void onLoadCleared(@Nullable Drawable p) { ivMediaPreview.setImageDrawable(p); }
                        @Override public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> t) {
                            ivMediaPreview.setImageBitmap(resource);
                            setMediaState(MediaState.SUCCESS);
                        }
                        @Override public void onLoadFailed(@Nullable Drawable e) { setMediaState(MediaState.ERROR); }
                    });
        }

        /**
         * The cache file is named after the MD5 of the URL, so the same PDF URL renders only once
         * per cache directory. A cache hit goes straight to Glide. A miss downloads the file to a
         * temporary PDF, renders its first page to the cache file, and then loads that file.
         */
        private void loadPdfPreview(String url) {
            String cacheKey = getMd5(url);
            File cacheFile = new File(getPdfCacheDir(), cacheKey + ".jpg");
            if (cacheFile.exists()) {
                loadBitmapFromFile(cacheFile);
                return;
            }

            okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();

            mediaDownloadCall = sharedOkHttpClient.newCall(request);
            mediaDownloadCall.enqueue(new okhttp3.Callback() {
                // OkHttp calls back on a background thread, so every view change is posted to the
                // main looper. It is dropped once cancelLoading has cancelled the call, as the row
                // then shows another post.
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    new Handler(Looper.getMainLooper()).post(() -> { if (!call.isCanceled()) setMediaState(MediaState.ERROR); });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) throws IOException {
                    // An error status closes the response body and shows the fallback image
                    // without reading the body.
                    if (!response.isSuccessful()) {
                        response.close();
                        new Handler(Looper.getMainLooper()).post(() -> { if (!call.isCanceled()) setMediaState(MediaState.ERROR); });
                        return;
                    }
                    try (ResponseBody body = response.body()) {
                        if (body != null) {
                            // The download is copied in 8 KB chunks into a temporary file in the
                            // app cache. A failed copy deletes that file and rethrows. After a
                            // complete copy, renderPdfPage owns the file and deletes it.
                            File tempFile = File.createTempFile("pdf_temp", ".pdf", itemView.getContext().getCacheDir());
                            try (InputStream is = body.byteStream(); FileOutputStream fos = new FileOutputStream(tempFile)) {
                                byte[] buffer = new byte[8192]; int read; while ((read = is.read(buffer)) != -1) fos.write(buffer, 0, read);
                            } catch (IOException e) {
                                tempFile.delete();
                                throw e;
                            }
                            renderPdfPage(tempFile, cacheFile, call);
                        } else {
                            new Handler(Looper.getMainLooper()).post(() -> { if (!call.isCanceled()) setMediaState(MediaState.ERROR); });
                        }
                    }
                }
            });
        }

        /**
         * Only page 0 is rendered, at 2.5 times the page size: a 612 by 792 page becomes a 1530 by
         * 1980 ARGB bitmap of about 12 MB. It is written as a JPEG at quality 80 and the bitmap is
         * released. A PDF with no pages shows the fallback image, and the temporary PDF is deleted
         * in every case.
         */
        private void renderPdfPage(File pdfFile, File cacheFile, Call call) {
            // Rendering runs on the shared executor, not the OkHttp callback thread. The future is
            // kept so cancelLoading can interrupt it when the row is rebound. The renderer does not
            // stop on an interrupt, so results are dropped once cancelLoading has cancelled call.
            renderFuture = sharedRenderExecutor.submit(() -> {
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = new PdfRenderer(pfd)) {
                    if (renderer.getPageCount() > 0) {
                        PdfRenderer.Page page = renderer.openPage(0);
                        int bitmapWidth = (int) (page.getWidth() * 2.5f);
                        int bitmapHeight = (int) (page.getHeight() * 2.5f);
                        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        page.close();
                        // The cache file is complete before the main thread is told to load it, so
                        // a later bind of the same URL finds it by exists alone.
                        try (FileOutputStream out = new FileOutputStream(cacheFile)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out); }
                        bitmap.recycle();
                        new Handler(Looper.getMainLooper()).post(() -> { if (!call.isCanceled()) loadBitmapFromFile(cacheFile); });
                    } else { new Handler(Looper.getMainLooper()).post(() -> { if (!call.isCanceled()) setMediaState(MediaState.ERROR); }); }
                } catch (IOException | SecurityException e) { new Handler(Looper.getMainLooper()).post(() -> { if (!call.isCanceled()) setMediaState(MediaState.ERROR); }); }
                finally { pdfFile.delete(); }
            });
        }

        /**
         * Loads the rendered JPEG with Glide's disk cache off, since the file is already cached on
         * disk. It waits for layout in the same way as loadImage.
         */
        private void loadBitmapFromFile(File file) {
            if (ivMediaPreview.getWidth() <= 0) {
                ivMediaPreview.post(() -> loadBitmapFromFile(file));
                return;
            }
            mediaTarget = Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(file)
                    .override(ivMediaPreview.getWidth(), ivMediaPreview.getHeight())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new CustomTarget<Bitmap>() {
                        @Override public void onLoadCleared(@Nullable Drawable p) {}
                        @Override public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> t) {
                            ivMediaPreview.setImageBitmap(resource);
                            setMediaState(MediaState.SUCCESS);
                        }
                        @Override public void onLoadFailed(@Nullable Drawable e) { setMediaState(MediaState.ERROR); }
                    });
        }

        /**
         * The cache folder is created when first needed. An existing folder is used as it is.
         */
        private File getPdfCacheDir() { File dir = new File(itemView.getContext().getCacheDir(), "pdf_previews"); if (!dir.exists()) dir.mkdirs(); return dir; }
        /**
         * Produces 32 lowercase hex characters, two per digest byte, so a byte of 10 becomes "0a".
         * If MD5 is not available, the string's hashCode is used as the name instead.
         */
        private String getMd5(String s) { try { MessageDigest md = MessageDigest.getInstance("MD5"); md.update(s.getBytes()); byte[] digest = md.digest(); StringBuilder sb = new StringBuilder(); for (byte b : digest) sb.append(String.format("%02x", b)); return sb.toString(); } catch (NoSuchAlgorithmException e) { return String.valueOf(s.hashCode()); } }

        /**
         * The extension is lowercased before lookup, so "PDF" and "pdf" give the same type. An
         * extension with no known type returns null, and bind then shows the fallback image.
         */
        private String getMimeType(String url) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null)
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            return null;
        }

        /**
         * Cancels any ongoing Glide image loading, PDF downloads, and PDF rendering
         * associated with this view holder to prevent resource wastage.
         */
        public void cancelLoading() {
            // Runs at the start of every bind. Cancelling the OkHttp call also makes the
            // main-thread callbacks posted from the download and render drop their results, since
            // they check isCanceled. The fields are not reset, and cancelling an already-finished
            // call or future has no further effect.
            if (pollContainer != null) pollContainer.removeAllViews();
            pollViewHolder = null;

            // Both the view and the custom target are cleared, because the preview may have been
            // loaded through either.
            Glide.with(itemView.getContext()).clear(ivMediaPreview);
            Glide.with(itemView.getContext()).clear(mediaTarget);
            Glide.with(itemView.getContext()).clear(ivUserProfile);

            if(mediaDownloadCall != null) {
                mediaDownloadCall.cancel();
            }
            if(renderFuture != null) {
                renderFuture.cancel(true);
            }

            shimmerLoading.stopShimmer();
            shimmerLoading.setVisibility(View.GONE);
            ivMediaPreview.setVisibility(View.INVISIBLE);
            ivMediaPreview.setImageDrawable(null);

            if (pbProfileLoading != null) pbProfileLoading.setVisibility(View.GONE);
        }

        /**
         * Sends PAYLOAD_FOLLOW to every other row by the same author, so all their follow buttons
         * agree. For example, with that author's posts at positions 0, 2 and 5 and a tap on row 2,
         * rows 0 and 5 are updated. Passing NO_POSITION skips no row.
         */
        private void notifyAffectedPositions(String userId, int currentPos) {
            for (int i = 0; i < adapter.postList.size(); i++) {
                if (i == currentPos) continue;
                Post p = adapter.postList.get(i);
                if (p != null && userId.equals(p.getUserId())) {
                    adapter.notifyItemChanged(i, PAYLOAD_FOLLOW);
                }
            }
        }

        /**
         * Fetches the post again with its comments and their profiles, and its like and save
         * counts. It keeps the expanded flag, author name and avatar from the local copy, puts the
         * result at this row's current position, and redraws only the engagement views.
         */
        private void refreshPostFromServer(Post post, String authHeader) {
            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            String selectQuery = "*,comments(*,profiles(*)),post_likes(count),post_saves(count)";
            api.getPostById(SUPABASE_KEY, authHeader, "eq." + post.getId(), selectQuery).enqueue(new Callback<List<Post>>() {
                @Override
                public void onResponse(retrofit2.Call<List<Post>> call, Response<List<Post>> response) {
                    if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                        Post updatedPost = response.body().get(0);
                        updatedPost.setExpanded(post.isExpanded()); // Preserve the expand state

                        // Keep the author's name and avatar from the original post
                        updatedPost.setUserName(post.getUserName());
                        updatedPost.setUserAvatarUrl(post.getUserAvatarUrl());

                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            adapter.postList.set(pos, updatedPost);
                            adapter.notifyItemChanged(pos, PAYLOAD_ENGAGEMENT);
                        }
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<List<Post>> call, Throwable t) {}
            });
        }

        /**
         * Optimistic like. The view model flag and the count change at once with an animation, and
         * on an error response or a failed call both go back to the snapshot without animation.
         * Going from 1 to unliked gives 0, and from 0 the count stays at 0 because of the clamp.
         * Nothing happens for a signed-out user.
         */
        private void toggleLike(Post post, String userId, String authHeader) {
            if (userId == null) return;

            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            boolean isCurrentlyLiked = viewModel.isPostLiked(post.getId());

            // 1. Snapshot state
            int currentLikeCount = post.getLikeCount();

            // 2. Optimistic UI Update
            viewModel.toggleLike(post.getId(), !isCurrentlyLiked);
            post.setLikeCount(!isCurrentlyLiked ? currentLikeCount + 1 : Math.max(0, currentLikeCount - 1));
            updateLikeStatus(!isCurrentlyLiked, post.getLikeCount(), true);

            Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        // Only a new like notifies the author, and insertNotification skips the
                        // case where the author is you.
                        if (!isCurrentlyLiked) insertNotification(post.getUserId(), "like", post.getId());
                    } else {
                        viewModel.toggleLike(post.getId(), isCurrentlyLiked);
                        post.setLikeCount(currentLikeCount);
                        updateLikeStatus(isCurrentlyLiked, currentLikeCount, false);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    viewModel.toggleLike(post.getId(), isCurrentlyLiked);
                    post.setLikeCount(currentLikeCount);
                    updateLikeStatus(isCurrentlyLiked, currentLikeCount, false);
                }
            };

            // An unlike deletes the row matching this post and user through two equality filters.
            // A like inserts a post_id and user_id pair.
            if (isCurrentlyLiked) {
                api.unlikePost(SUPABASE_KEY, authHeader, "eq." + post.getId(), "eq." + userId).enqueue(callback);
            } else {
                Map<String, String> body = new HashMap<>();
                body.put("post_id", post.getId());
                body.put("user_id", userId);
                api.likePost(SUPABASE_KEY, authHeader, body).enqueue(callback);
            }
        }

        /**
         * Same optimistic pattern as toggleLike, also marking the Post itself as saved. It sends
         * no notification.
         */
        private void toggleSave(Post post, String userId, String authHeader) {
            if (userId == null) return;

            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            boolean isCurrentlySaved = viewModel.isPostSaved(post.getId());

            // 1. Snapshot
            int currentSaveCount = post.getSaveCount();

            // 2. Optimistic UI Update
            viewModel.toggleSave(post.getId(), !isCurrentlySaved);
            post.setSaveCount(!isCurrentlySaved ? currentSaveCount + 1 : Math.max(0, currentSaveCount - 1));
            updateSaveStatus(!isCurrentlySaved, post.getSaveCount(), true);
            post.setSaved(!isCurrentlySaved);

            Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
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
                api.unsavePost(SUPABASE_KEY, authHeader, "eq." + post.getId(), "eq." + userId).enqueue(callback);
            } else {
                Map<String, String> body = new HashMap<>();
                body.put("post_id", post.getId());
                body.put("user_id", userId);
                api.savePost(SUPABASE_KEY, authHeader, body).enqueue(callback);
            }
        }

        /**
         * Follow state is per author. The new state is shown on this row with an animation and on
         * the author's other rows through a payload. A rollback notifies every row by that author,
         * this one included, and redraws this row without animation.
         */
        private void toggleFollow(Post post, String currentUserId, String authHeader) {
            if (currentUserId == null) return;

            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
            boolean isCurrentlyFollowing = viewModel.isUserFollowing(post.getUserId());

            viewModel.toggleFollow(post.getUserId(), !isCurrentlyFollowing);
            updateFollowStatus(!isCurrentlyFollowing, true);
            notifyAffectedPositions(post.getUserId(), getAdapterPosition());

            Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        // Only a new follow notifies the author, with no post id.
                        if (!isCurrentlyFollowing) insertNotification(post.getUserId(), "follow", null);
                    } else {
                        viewModel.toggleFollow(post.getUserId(), isCurrentlyFollowing);
                        updateFollowStatus(isCurrentlyFollowing, false);
                        notifyAffectedPositions(post.getUserId(), RecyclerView.NO_POSITION);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    viewModel.toggleFollow(post.getUserId(), isCurrentlyFollowing);
                    updateFollowStatus(isCurrentlyFollowing, false);
                    notifyAffectedPositions(post.getUserId(), RecyclerView.NO_POSITION);
                }
            };

            // Unfollow deletes by follower and followed ids. Follow inserts the same two ids as
            // follower_id and following_id.
            if (isCurrentlyFollowing) {
                api.unfollowUser(SUPABASE_KEY, authHeader, "eq." + currentUserId, "eq." + post.getUserId()).enqueue(callback);
            } else {
                Map<String, String> body = new HashMap<>();
                body.put("follower_id", currentUserId);
                body.put("following_id", post.getUserId());
                api.followUser(SUPABASE_KEY, authHeader, body).enqueue(callback);
            }
        }

        /**
         * Does nothing when signed out or when you are the receiver. The message text depends on
         * the type, and any type other than like, comment or follow returns without sending. The
         * server's answer is ignored.
         */
        private void insertNotification(String receiverId, String type, String postId) {
            TokenManager tokenManager = new TokenManager(itemView.getContext());
            String currentUserId = tokenManager.getUserId();
            if (currentUserId == null || currentUserId.equals(receiverId)) return;

            String currentUserName = tokenManager.getUserName() != null ? tokenManager.getUserName() : "Someone";

            String content;
            switch (type) {
                case "like": content = currentUserName + " liked your post."; break;
                case "comment": content = currentUserName + " commented on your post."; break;
                case "follow": content = currentUserName + " started following you."; break;
                default: return;
            }

            Notification notif = new Notification(receiverId, currentUserId, postId, type, content);
            SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();

            String auth = "Bearer " + tokenManager.getAccessToken();

            api.insertNotification(SUPABASE_KEY, auth, "application/json", "return=minimal", notif)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {}

                        @Override
                        public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {}
                    });
        }

        /**
         * When animated, the heart grows to 1.3 times its size with an overshoot over 100 ms,
         * swaps its icon at the peak and shrinks back, while its tint fades between the two colors
         * over 100 ms. The count text is set at once in both modes.
         */
        private void updateLikeStatus(boolean isLiked, int count, boolean animate) {
            if (animate) {
                btnLike.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100).setInterpolator(new OvershootInterpolator())
                        .withEndAction(() -> {
                            btnLike.setImageResource(isLiked ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);
                            btnLike.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        }).start();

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
         * The bookmark grows to 1.2 times its size and tilts 15 degrees, to the right for a save
         * and to the left for an unsave, over 150 ms. It then swaps its icon and returns to its
         * normal size and angle while its tint fades to or from app_green.
         */
        private void updateSaveStatus(boolean isSaved, int count, boolean animate) {
            if (animate) {
                btnSave.animate().scaleX(1.2f).scaleY(1.2f).rotation(isSaved ? 15 : -15).setDuration(150)
                        .withEndAction(() -> {
                            btnSave.setImageResource(isSaved ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark_border);
                            btnSave.animate().scaleX(1.0f).scaleY(1.0f).rotation(0).setDuration(100).start();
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
         * When animated, the button shrinks to 0.9 and springs back, the icon and label fade out
         * over 200 ms, swap, and fade back in, and the background fades between two colors. Each
         * animation frame builds a new rounded drawable with a 12 dp radius, which is 36 pixels at
         * density 3. Without animation, the background comes from the two drawable resources.
         */
        private void updateFollowStatus(boolean isFollowing, boolean animate) {
            if (animate) {
                llFollowButton.animate().scaleX(0.9f).scaleY(0.9f).setDuration(300).withEndAction(() ->
                        llFollowButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(400).setInterpolator(new OvershootInterpolator()).start()
                ).start();

                ivFollowIcon.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                    ivFollowIcon.setImageResource(isFollowing ? R.drawable.ic_tick : R.drawable.ic_plus);
                    ivFollowIcon.setColorFilter(isFollowing ? Color.BLACK : Color.WHITE);
                    ivFollowIcon.animate().alpha(1f).setDuration(200).start();
                }).start();

                tvFollowText.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                    tvFollowText.setText(isFollowing ? "Following" : "Follow");
                    tvFollowText.setTextColor(isFollowing ? Color.BLACK : Color.WHITE);
                    tvFollowText.animate().alpha(1f).setDuration(200).start();
                }).start();

                int cFrom = isFollowing ? Color.parseColor("#0074CC") : Color.parseColor("#DBDBDB");
                int cTo = isFollowing ? Color.parseColor("#DBDBDB") : Color.parseColor("#0074CC");

                ValueAnimator bgAnim = ValueAnimator.ofObject(new ArgbEvaluator(), cFrom, cTo);
                bgAnim.setDuration(300);
                bgAnim.addUpdateListener(a -> {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setCornerRadius(12 * itemView.getContext().getResources().getDisplayMetrics().density);
                    drawable.setColor((int) a.getAnimatedValue());
                    llFollowButton.setBackground(drawable);
                });
                bgAnim.start();
            } else {
                tvFollowText.setText(isFollowing ? "Following" : "Follow");
                ivFollowIcon.setImageResource(isFollowing ? R.drawable.ic_tick : R.drawable.ic_plus);
                llFollowButton.setBackgroundResource(isFollowing ? R.drawable.bg_following_button : R.drawable.bg_follow_button);
                tvFollowText.setTextColor(isFollowing ? Color.BLACK : Color.WHITE);
                ivFollowIcon.setColorFilter(isFollowing ? Color.BLACK : Color.WHITE);
            }
        }

        /**
         * Offers sign-up or login to a guest. The dialog is 85 percent of the screen width and
         * centered, and "later" only closes it.
         */
        private void showGuestAuthDialog(Context context) {
            android.app.Dialog dialog = new android.app.Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_guest_auth);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int width = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.85);
                dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(layoutParams);
            }

            dialog.findViewById(R.id.btn_signup).setOnClickListener(v -> {
                dialog.dismiss();
                context.startActivity(new Intent(context, com.app.campusconnect.auth.SignupActivity.class));
            });

            dialog.findViewById(R.id.btn_login).setOnClickListener(v -> {
                dialog.dismiss();
                context.startActivity(new Intent(context, com.app.campusconnect.auth.LoginActivity.class));
            });

            dialog.findViewById(R.id.btn_later).setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        }
    }

    /**
     * The three display states of the media preview, applied by setMediaState.
     */
    private enum MediaState { LOADING, SUCCESS, ERROR }

    /**
     * Holds the loader layout for null list entries and has nothing to bind.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) { super(itemView); }
    }

    /**
     * Positions outside the list are ignored. Notifying a single removal lets the rows below
     * animate up instead of the whole list being redrawn.
     */
    public void removePost(int position) {
        if (position >= 0 && position < postList.size()) {
            postList.remove(position);
            notifyItemRemoved(position);
        }
    }
}
