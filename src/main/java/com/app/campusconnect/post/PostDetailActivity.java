/*
 * Shows one post with its comments and lets a signed-in user like, save, follow the author,
 * comment, download attached files, share, and, for teacher or campusconnect roles, delete the
 * post. The post comes from a serialized "post" extra, a "post_id" extra or a "/p/<id>" link path.
 * Before it is drawn, the user's liked, saved and followed ids are loaded in a chain into
 * PostDetailViewModel, and the ViewModel's loaded flag then drives binding. Likes, saves and
 * follows change the screen first and are rolled back if the request fails. Each change is
 * recorded in fields that finish() returns to the caller as the activity result.
 */
package com.app.campusconnect.post;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.auth.LoginActivity;
import com.app.campusconnect.auth.SignupActivity;
import com.app.campusconnect.comment.adapter.CommentsAdapter;
import com.app.campusconnect.comment.model.Comment;
import com.app.campusconnect.main.adapter.PollViewHolder;
import com.app.campusconnect.notification.model.Notification;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.PostUIUtils;
import com.app.campusconnect.utils.TimeUtils;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit delivers enqueue callbacks on the main thread, so every Retrofit callback here may
 * touch views and fields directly. The OkHttp PDF download and the render executor run off the
 * main thread, and they reach the UI only through runOnUiThread.
 */
public class PostDetailActivity extends AppCompatActivity {

    /**
     * Errors are logged under this tag. The load and bind traces use the separate
     * "POST_DETAIL_DEBUG" tag.
     */
    private static final String TAG = "PostDetailActivity";
    /**
     * Passed as the first argument of every dbApi call, and used as the bearer token when no
     * access token is stored.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";

    /**
     * mainShimmer covers the whole screen during the first load. shimmerLoading covers only the
     * media preview while an image or PDF page loads.
     */
    private ShimmerFrameLayout shimmerLoading, mainShimmer;
    private NestedScrollView nestedScrollView;
    private ShapeableImageView ivUserProfile;
    private ImageView ivVerificationIcon;
    private TextView tvUserName, tvTimeAgo, tvAcademicMetadata, tvTitle, tvContent;
    private TextView tvLikeCount, tvCommentCount, tvSaveCount;
    private ImageButton btnLike, btnComment, btnShare, btnSave, btnDownload, btnDeletePostAdmin;
    private FrameLayout mediaContainer;
    private ImageView ivMediaPreview;
    private LinearLayout llPdfOverlay, pollContainer;
    private LinearLayout llFollowButton;
    private ImageView ivFollowIcon;
    private TextView tvFollowText;
    private ProgressBar pbProfileLoading;

    private RecyclerView rvComments;
    private CommentsAdapter commentsAdapter;

    // Comment UI references
    private TextView tvNoComments, tvCommentCountHeader;
    /**
     * Shown in place of rvComments whenever the comment list is null or empty.
     */
    private View emptyCommentsLayout;

    private EditText etComment;
    private ImageButton btnSend;
    private ShapeableImageView ivCurrentUserAvatar;

    private SupabaseDatabaseApi dbApi;
    private TokenManager tokenManager;

    /**
     * Holds the post, the liked, saved and followed id sets and the loaded flag. ViewModelProvider
     * returns the same instance after the activity is recreated, so onCreate can find a post
     * already set.
     */
    private PostDetailViewModel viewModel;

    private String postId;
    /**
     * "Bearer " plus the stored access token, or plus SUPABASE_KEY when there is none.
     */
    private String authHeader;
    /**
     * Sanitized with sanitizeId, so it is "" rather than null when no user id is stored. Several
     * checks test isEmpty() on it.
     */
    private String userId;
    /**
     * True when no access token is stored. Every write action then opens the sign-up dialog
     * instead, and the comment input bar is hidden.
     */
    private boolean isGuest;

    /**
     * Each stays null until the user acts, so finish() attaches only what changed. A rollback sets
     * the field back to the earlier value rather than to null, so the caller still receives that
     * value.
     */
    private Boolean likeStateChanged = null;
    private Boolean saveStateChanged = null;
    private Boolean followStateChanged = null;

    private Integer likeCountChanged = null;
    private Integer saveCountChanged = null;

    /**
     * changedPostId is set by like and save toggles and keeps the raw id. followUserId is
     * sanitized and is only sent together with followStateChanged.
     */
    private String changedPostId = null;
    private String followUserId = null;

    private Boolean feedLikedState = null;
    private Boolean feedSavedState = null;

    /**
     * Renders one PDF page at a time, in order, off the main thread. onDestroy shuts it down, and
     * loadPdfPreview catches the rejection that follows.
     */
    private final ExecutorService pdfRenderExecutor = Executors.newSingleThreadExecutor();
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * bindPostData runs again on every post update. Remembering the last preview URL lets
     * handleMedia skip reloading the same image or re-rendering the same PDF.
     */
    private String lastLoadedMediaUrl = null;

    /**
     * Created on the first bind of a poll post and reused, so later binds only call bind() on the
     * same view.
     */
    private PollViewHolder pollViewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        // Created before anything reads viewModel, because the intent handling below already
        // writes to it.
        viewModel = new ViewModelProvider(this).get(PostDetailViewModel.class);
        tokenManager = new TokenManager(this);
        dbApi = RetrofitClient.getDatabaseApi();

        // Normalised the same way as the ids in the ViewModel sets, so equality checks against
        // post and author ids line up.
        userId = sanitizeId(tokenManager.getUserId());

        // Any non-empty token counts as signed in. Nothing here checks whether the token is still
        // accepted.
        String token = tokenManager.getAccessToken();
        if (token != null && !token.isEmpty()) {
            authHeader = "Bearer " + token;
            isGuest = false;
        } else {
            authHeader = "Bearer " + SUPABASE_KEY;
            isGuest = true;
        }

        Intent intent = getIntent();

        // A post passed from the feed. When it is null, the id is taken from the "post_id" extra
        // or, failing that, from the intent's URI.
        Post passedPost = (Post) intent.getSerializableExtra("post");
        String deepLinkPostId = intent.getStringExtra("post_id");

        // The feed's view of the post's state. Each flag defaults to false when the extra is
        // absent.
        boolean intentLiked = intent.getBooleanExtra("feed_liked", false);
        boolean intentSaved = intent.getBooleanExtra("feed_saved", false);
        boolean intentFollowing = intent.getBooleanExtra("feed_following", false);

        if (passedPost != null) {

            postId = sanitizeId(passedPost.getId());

            Log.d(
                    "POST_DETAIL_DEBUG",
                    "Feed open → postId="
                            + postId
                            + " liked="
                            + intentLiked
                            + " saved="
                            + intentSaved
            );

            // The feed flags replace whatever flags the serialized post carried, so this screen
            // opens in the same state the feed showed.
            passedPost.setLiked(intentLiked);
            passedPost.setSaved(intentSaved);
            passedPost.setFollowing(intentFollowing);

            // Only true flags are added to the ViewModel sets. A false flag leaves any id already
            // in a set untouched, and bindPostData later treats a post as liked if either source
            // says so.
            if (intentLiked) {
                viewModel.toggleLike(postId, true);
            }

            if (intentSaved) {
                viewModel.toggleSave(postId, true);
            }

            if (intentFollowing) {
                viewModel.toggleFollow(passedPost.getUserId(), true);
            }

            // Set before the observers below are registered. LiveData delivers the latest value to
            // an observer when it starts observing, so this post is not missed.
            viewModel.setPost(passedPost);

        } else if (deepLinkPostId != null && !deepLinkPostId.isEmpty()) {

            // Used only when no serialized post was passed. The post itself is fetched later
            // through preloadState and fetchPostDetails.
            postId = sanitizeId(deepLinkPostId);

            Log.d(
                    "POST_DETAIL_DEBUG",
                    "Intent post_id → "
                            + postId
            );
        }

        // Last resort: a URI whose first path segment is "p", matched ignoring case. For example,
        // "/P/ABC-123" gives segments ["P", "ABC-123"], and postId becomes "abc-123". A URI with
        // any other shape leaves postId empty, and nothing is loaded.
        if (postId == null || postId.isEmpty()) {

            Uri data = intent.getData();

            if (data != null) {

                List<String> segments = data.getPathSegments();

                if (
                        segments != null
                                && segments.size() >= 2
                                && "p".equalsIgnoreCase(segments.get(0))
                ) {

                    postId = sanitizeId(segments.get(1));

                    Log.d(
                            "POST_DETAIL_DEBUG",
                            "Deep link → postId="
                                    + postId
                    );
                }
            }
        }

        // Must come before any view access. refreshComments fills commentsAdapter, which initViews
        // creates.
        initViews();

        if (passedPost != null) {
            // Comments for a passed post are fetched at once. In the other paths fetchPostDetails
            // starts the fetch after it has parsed the post.
            refreshComments(false);
        }

        // A post is present here either from the intent or from a ViewModel kept across
        // recreation. It counts as complete only when it has both a user name and an avatar URL;
        // otherwise it is fetched again by id.
        if (viewModel.getPost().getValue() != null) {

            Post p = viewModel.getPost().getValue();

            if (
                    p.getUserName() != null
                            && p.getUserAvatarUrl() != null
            ) {
                // Marking the state loaded fires the isStateLoaded observer, which binds the post
                // and hides the shimmer.
                viewModel.setStateLoaded(true);
            } else {
                showLoading(true);
                fetchPostDetails();
            }

        } else if (
                postId != null
                        && !postId.isEmpty()
        ) {
            // With only an id, the like, save and follow sets are loaded first. When that chain
            // marks the state loaded and there is still no post, the isStateLoaded observer calls
            // fetchPostDetails.
            showLoading(true);
            preloadState();
        }

        setupKeyboardListener();

        // Draws only once the state is loaded, so a post that arrives before the liked and saved
        // sets is not shown with incomplete flags. After that, every post update redraws the
        // screen.
        viewModel.getPost().observe(this, loadedPost -> {
            if (
                    loadedPost != null
                            && Boolean.TRUE.equals(
                            viewModel.getIsStateLoaded()
                                    .getValue()
                    )
            ) {
                bindPostData(loadedPost);
            }
        });

        // When loaded is true, the current post is bound and the loading shimmer fades out. If
        // there is still no post, the details are fetched, and that fetch sets the post and the
        // flag again.
        viewModel.getIsStateLoaded().observe(this, loaded -> {
            if (loaded) {
                Post currentPost = viewModel.getPost().getValue();
                if (currentPost != null) {
                    bindPostData(currentPost);
                    showLoading(false);
                } else {
                    fetchPostDetails();
                }
            }
        });

        // Redraws only the engagement row when the followed-user set changes, so the follow button
        // follows ViewModel changes made elsewhere.
        viewModel.getFollowingUserIdsLiveData().observe(this, ids -> {
            Post currentPost = viewModel.getPost().getValue();
            if (currentPost != null) updateEngagementUI(currentPost, null, false);
        });
    }

    /**
     * Ids are compared only after this step: null becomes "", and surrounding spaces, every double
     * quote and all upper case are removed. For example, " \"AbC\" " becomes "abc".
     */
    private String sanitizeId(String id) {
        if (id == null) return "";
        return id.trim().replace("\"", "").toLowerCase();
    }

    private void handleInitialSession() {
        if (viewModel.getPost().getValue() != null) {
            viewModel.setStateLoaded(true);
        } else {
            restoreStateFromCache();
            showLoading(true);
            preloadState();
        }
    }

    /**
     * Shortens a display name to 20 characters at most. A name of 20 or fewer characters is
     * returned trimmed. A single word over 20 keeps its first 17 characters plus "...". Otherwise
     * the name becomes the first word plus the capitalised initial of the last word. If that is
     * still over 20, because the first word has 18 or more letters, the first word is cut to 14
     * letters plus "...", giving 14 + 3 + 1 + 2 = 20 characters.
     */
    private String formatName(String fullName) {
        if (fullName == null) return "";
        String trimmed = fullName.trim();
        if (trimmed.length() <= 20) return trimmed;

        String[] parts = trimmed.split(" ");
        if (parts.length < 2) return trimmed.substring(0, 17) + "...";

        String firstName = parts[0];
        String surname = parts[parts.length - 1];
        String abbreviatedSurname = surname.substring(0, 1).toUpperCase() + ".";

        String candidate = firstName + " " + abbreviatedSurname;
        if (candidate.length() <= 20) return candidate;

        int allowedFirstLength = 20 - (abbreviatedSurname.length() + 1);
        if (allowedFirstLength > 3) {
            String truncatedFirst = firstName.substring(0, allowedFirstLength - 3) + "...";
            return truncatedFirst + " " + abbreviatedSurname;
        }

        return trimmed.substring(0, 17) + "...";
    }

    /**
     * Starts the state chain: likes, then saves, then follows, each started from the previous
     * one's callback. With no user id there is nothing to load, so the state is marked loaded at
     * once.
     */
    private void preloadState() {
        if (userId.isEmpty()) {
            viewModel.setStateLoaded(true);
            return;
        }

        // Fetches the current user's like rows through a filter value of the form "eq.<id>". Each
        // row's post_id is sanitized into the set.
        dbApi.checkLike(SUPABASE_KEY, authHeader, null, "eq." + userId)
                .enqueue(new Callback<List<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                        Set<String> likedIds = new HashSet<>();

                        if (response.isSuccessful() && response.body() != null) {
                            for (Map<String, Object> map : response.body()) {
                                Object pid = map.get("post_id");
                                if (pid != null) {
                                    likedIds.add(sanitizeId(pid.toString()));
                                }
                            }
                        }

                        // An unsuccessful response still replaces the liked set, with an empty
                        // one. A network failure leaves the existing set as it was. The chain
                        // continues in both cases.
                        viewModel.setLikedPostIds(likedIds);
                        fetchSavedState();
                    }

                    @Override
                    public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
                        fetchSavedState();
                    }
                });
    }

    /**
     * Second step of the chain. It mirrors preloadState but fills the saved set, then moves on to
     * the followed users.
     */
    private void fetchSavedState() {
        dbApi.checkSave(SUPABASE_KEY, authHeader, null, "eq." + userId)
                .enqueue(new Callback<List<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                        Set<String> savedIds = new HashSet<>();

                        if (response.isSuccessful() && response.body() != null) {
                            for (Map<String, Object> map : response.body()) {
                                Object pid = map.get("post_id");
                                if (pid != null) {
                                    savedIds.add(sanitizeId(pid.toString()));
                                }
                            }
                        }

                        viewModel.setSavedPostIds(savedIds);
                        fetchFollowingState();
                    }

                    @Override
                    public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
                        fetchFollowingState();
                    }
                });
    }

    private void fetchFollowingState() {
        // Last step. It selects only following_id from the user's follow rows.
        dbApi.getFollowing(SUPABASE_KEY, authHeader, "eq." + userId, "following_id")
                .enqueue(new Callback<List<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                        Set<String> followingIds = new HashSet<>();

                        if (response.isSuccessful() && response.body() != null) {
                            for (Map<String, Object> map : response.body()) {
                                Object fid = map.get("following_id");
                                if (fid != null) {
                                    followingIds.add(sanitizeId(fid.toString()));
                                }
                            }
                        }

                        viewModel.setFollowingUserIds(followingIds);
                        // The three sets are cached only when this step gets a response. After
                        // that the state is marked loaded, which ends the chain.
                        cacheState();
                        viewModel.setStateLoaded(true);
                    }

                    @Override
                    public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
                        // On a network failure the sets are left as they were and not cached, but
                        // the state is still marked loaded, so the screen does not stay on the
                        // shimmer.
                        viewModel.setStateLoaded(true);
                    }
                });
    }

    /**
     * Stores the three sets as JSON string arrays in the private "StateCache" preferences, under
     * the same keys restoreStateFromCache reads. apply() writes to disk in the background.
     */
    private void cacheState() {
        SharedPreferences.Editor editor = getSharedPreferences("StateCache", MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString("likedPostIds", gson.toJson(viewModel.getLikedPostIds()));
        editor.putString("followingUserIds", gson.toJson(viewModel.getFollowingUserIds()));
        editor.putString("savedPostIds", gson.toJson(viewModel.getSavedPostIds()));
        editor.apply();
    }

    private void restoreStateFromCache() {
        SharedPreferences prefs = getSharedPreferences("StateCache", MODE_PRIVATE);
        Gson gson = new Gson();
        String likedJson = prefs.getString("likedPostIds", null);
        String followJson = prefs.getString("followingUserIds", null);
        String savedJson = prefs.getString("savedPostIds", null);

        if (likedJson != null) {
            Set<String> likedIds = gson.fromJson(likedJson, new TypeToken<Set<String>>(){}.getType());
            Set<String> sanitized = new HashSet<>();
            for (String id : likedIds) sanitized.add(sanitizeId(id));
            viewModel.setLikedPostIds(sanitized);
        }
        if (followJson != null) {
            Set<String> followIds = gson.fromJson(followJson, new TypeToken<Set<String>>(){}.getType());
            Set<String> sanitized = new HashSet<>();
            for (String id : followIds) sanitized.add(sanitizeId(id));
            viewModel.setFollowingUserIds(sanitized);
        }
        if (savedJson != null) {
            Set<String> savedIds = gson.fromJson(savedJson, new TypeToken<Set<String>>(){}.getType());
            Set<String> sanitized = new HashSet<>();
            for (String id : savedIds) sanitized.add(sanitizeId(id));
            viewModel.setSavedPostIds(sanitized);
        }
        if (likedJson != null || followJson != null || savedJson != null) {
            viewModel.setStateLoaded(true);
        }
    }

    /**
     * Post views are looked up inside the post_content include, and comment views from the
     * activity's own layout. This also fixes which layout each id must exist in.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(v -> finish());

        mainShimmer = findViewById(R.id.shimmer_layout);
        nestedScrollView = findViewById(R.id.nestedScrollView);

        View postView = findViewById(R.id.post_content);
        ivUserProfile = postView.findViewById(R.id.ivUserProfile);
        ivVerificationIcon = postView.findViewById(R.id.ivVerificationIcon);
        tvUserName = postView.findViewById(R.id.tvUserName);
        tvTimeAgo = postView.findViewById(R.id.tvTimeAgo);
        tvAcademicMetadata = postView.findViewById(R.id.tvAcademicMetadata);
        tvTitle = postView.findViewById(R.id.tvPostTitle);
        tvContent = postView.findViewById(R.id.tvPostContent);
        btnLike = postView.findViewById(R.id.btnLike);
        btnComment = postView.findViewById(R.id.btnComment);
        btnShare = postView.findViewById(R.id.btnShare);
        btnSave = postView.findViewById(R.id.btnSave);
        btnDownload = postView.findViewById(R.id.btnDownload);
        btnDeletePostAdmin = postView.findViewById(R.id.btnDeletePostAdmin);
        tvLikeCount = postView.findViewById(R.id.tvLikeCount);
        tvCommentCount = postView.findViewById(R.id.tvCommentCount);
        tvSaveCount = postView.findViewById(R.id.tvSaveCount);
        mediaContainer = postView.findViewById(R.id.media_container);
        ivMediaPreview = postView.findViewById(R.id.ivMediaPreview);
        llPdfOverlay = postView.findViewById(R.id.llPdfOverlay);
        pollContainer = postView.findViewById(R.id.poll_container);

        shimmerLoading = postView.findViewById(R.id.shimmerLoading);
        pbProfileLoading = postView.findViewById(R.id.pbProfileLoading);
        llFollowButton = postView.findViewById(R.id.llFollowButton);
        ivFollowIcon = postView.findViewById(R.id.ivFollowIcon);
        tvFollowText = postView.findViewById(R.id.tvFollowText);

        rvComments = findViewById(R.id.rvComments);
        tvNoComments = findViewById(R.id.tvNoComments);
        emptyCommentsLayout = findViewById(R.id.empty_comments_layout);
        tvCommentCountHeader = findViewById(R.id.tvCommentCountHeader);
        etComment = findViewById(R.id.etComment);
        btnSend = findViewById(R.id.btnSend);
        ivCurrentUserAvatar = findViewById(R.id.ivCurrentUserAvatar);

        // Guests cannot comment, so the whole input bar is removed. The send handler also checks
        // isGuest.
        if (isGuest) {
            findViewById(R.id.comment_input_bar).setVisibility(View.GONE);
        }

        rvComments.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty. updateCommentsList fills it once comments arrive with the post or from
        // refreshComments.
        commentsAdapter = new CommentsAdapter(new ArrayList<>());
        commentsAdapter.setCurrentUserId(userId);
        rvComments.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        rvComments.setAdapter(commentsAdapter);

        // Comments are listed on this screen, and their count appears in tvCommentCountHeader, so
        // the post card's own comment button and count are hidden.
        btnComment.setVisibility(View.GONE);
        tvCommentCount.setVisibility(View.GONE);

        setupCommentInteraction();
        loadCurrentUserAvatar();
    }

    /**
     * Treats a drop of more than 15% of the root height in the visible frame's bottom as the
     * keyboard being open. For example, with a 2400 px root and a visible bottom at 1500, 900 >
     * 360. When the comment field has focus, the scroll view then moves to the bottom so the input
     * stays in view. The listener fires on every layout pass.
     */
    private void setupKeyboardListener() {
        final View rootView = findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    if (etComment.isFocused()) {
                        nestedScrollView.post(() -> nestedScrollView.smoothScrollTo(0, nestedScrollView.getChildAt(0).getHeight()));
                    }
                }
            }
        });
    }

    /**
     * Loads the full post through the post detail call and hands it to the ViewModel. A missing
     * post, a parse error, an error response or a network failure closes the screen, which still
     * returns a result through finish().
     */
    private void fetchPostDetails() {
        Map<String, Object> body = new HashMap<>();

        // The user id is sent only for a signed-in user. Guests send only p_post_id.
        if (!isGuest && userId != null && !userId.isEmpty()) {
            body.put("user_uuid", userId);
        }

        body.put("p_post_id", postId);

        dbApi.getPostDetail(
                SUPABASE_KEY,
                authHeader,
                body
        ).enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(
                    Call<Map<String, Object>> call,
                    Response<Map<String, Object>> response
            ) {
                if (
                        response.isSuccessful()
                                && response.body() != null
                ) {
                    try {
                        Object postObj =
                                response.body().get("post");

                        // A successful response without a "post" entry means there is nothing to
                        // show, so the screen closes.
                        if (postObj == null) {
                            showLoading(false);
                            finish();
                            return;
                        }

                        // The body is a map of generic values. Writing "post" back to JSON and
                        // reading that JSON as a Post lets Gson map the fields onto the Post
                        // class.
                        Gson gson = new Gson();

                        String json =
                                gson.toJson(postObj);

                        Post p =
                                gson.fromJson(
                                        json,
                                        Post.class
                                );

                        // The post is set before the flag, so when the isStateLoaded observer runs
                        // it finds the post and binds it.
                        viewModel.setPost(p);
                        viewModel.setStateLoaded(true);

                        refreshComments(false);

                    } catch (Exception e) {
                        Log.e(
                                TAG,
                                "Post parsing error",
                                e
                        );

                        showLoading(false);
                        finish();
                    }

                } else {
                    showLoading(false);
                    finish();
                }
            }

            @Override
            public void onFailure(
                    Call<Map<String, Object>> call,
                    Throwable t
            ) {
                Log.e(
                        TAG,
                        "RPC error",
                        t
                );

                showLoading(false);
                finish();
            }
        });
    }

    /**
     * Showing swaps the content for the shimmer at once. Hiding works only when the state is
     * loaded: the shimmer fades out over 120 ms and stops, while the content fades in over 140 ms.
     * A hide request before loading does nothing.
     */
    private void showLoading(boolean isLoading) {
        if (isLoading) {
            mainShimmer.setAlpha(1f);
            mainShimmer.setVisibility(View.VISIBLE);
            mainShimmer.startShimmer();
            nestedScrollView.setVisibility(View.GONE);
            nestedScrollView.setAlpha(0f);
        } else if (Boolean.TRUE.equals(viewModel.getIsStateLoaded().getValue())) {
            mainShimmer.animate()
                    .alpha(0f)
                    .setDuration(120)
                    .setListener(new android.animation.AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(android.animation.Animator animation) {
                            mainShimmer.stopShimmer();
                            mainShimmer.setVisibility(View.GONE);
                        }
                    });

            nestedScrollView.setVisibility(View.VISIBLE);
            nestedScrollView.animate()
                    .alpha(1f)
                    .setDuration(140)
                    .setListener(null);
        }
    }
    private void fetchCreatorProfile(Post p) {
        dbApi.getUserProfile(SUPABASE_KEY, authHeader, "eq." + p.getUserId(), "*")
                .enqueue(new Callback<List<UserProfile>>() {
                    @Override
                    public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            UserProfile creator = response.body().get(0);
                            p.setUserName(creator.getName());
                            p.setUserAvatarUrl(creator.getAvatarUrl());
                        }
                        viewModel.setPost(p);
                        viewModel.setStateLoaded(true);
                    }
                    @Override
                    public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                        viewModel.setPost(p);
                        viewModel.setStateLoaded(true);
                    }
                });
    }

    /**
     * Draws the whole post: header, verification badge, texts, counts, comments, avatar, follow
     * and admin controls, button listeners, and finally either the poll or the media preview. It
     * runs on every post update, so every listener is set again here each time.
     */
    private void bindPostData(Post p) {
        Log.d(
                "POST_DETAIL_DEBUG",
                "bindPostData → postId="
                        + sanitizeId(p.getId())
                        + " p.isLiked="
                        + p.isLiked()
                        + " viewModelLiked="
                        + viewModel.isPostLiked(
                        sanitizeId(p.getId())
                )
                        + " likeCount="
                        + p.getLikeCount()
        );

        // Posts without a user name show "Anonymous". Other names go through formatName.
        tvUserName.setText(p.getUserName() != null ? formatName(p.getUserName()) : "Anonymous");

        tvTimeAgo.setText(TimeUtils.getRelativeTime(p.getCreatedAt()));
        tvAcademicMetadata.setText(PostUIUtils.buildMetadataForPost(p));

        // The badge depends on the author's role, compared with exact case. campusconnect always
        // gets a badge, while teacher and student get one only when the matching verified flag is
        // set.
        if ("campusconnect".equals(p.getUserRole())) {
            ivVerificationIcon.setImageResource(R.drawable.ic_double_check_3);
            ivVerificationIcon.setVisibility(View.VISIBLE);
        } else if ("teacher".equals(p.getUserRole()) && p.isTeacherVerified()) {
            ivVerificationIcon.setImageResource(R.drawable.ic_double_check_1);
            ivVerificationIcon.setVisibility(View.VISIBLE);
        } else if ("student".equals(p.getUserRole()) && p.isStudentVerified()) {
            ivVerificationIcon.setImageResource(R.drawable.ic_double_check_2);
            ivVerificationIcon.setVisibility(View.VISIBLE);
        } else {
            ivVerificationIcon.setVisibility(View.GONE);
        }

        if (p.getTitle() != null && !p.getTitle().isEmpty()) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(p.getTitle());
        } else tvTitle.setVisibility(View.GONE);

        // Tappable spans need LinkMovementMethod, which is set only when there is text to show.
        SpannableStringBuilder fullDescription = PostUIUtils.buildRichDescription(this, p);

        if (fullDescription.length() > 0) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(fullDescription);
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        } else tvContent.setVisibility(View.GONE);

        String pid = sanitizeId(p.getId());

        // A post counts as liked, or saved, if either the ViewModel set or the post's own flag
        // says so. For example, a post the feed passed as liked stays liked even if the loaded set
        // lacks its id.
        boolean liked =
                viewModel.getLikedPostIds().contains(pid)
                        || p.isLiked();

        boolean saved =
                viewModel.getSavedPostIds().contains(pid)
                        || p.isSaved();

        // The merged flags are written back to the post, so toggleLike and toggleSave start from
        // the state that is displayed.
        p.setLiked(liked);
        p.setSaved(saved);

        tvLikeCount.setText(
                String.valueOf(p.getLikeCount())
        );

        tvSaveCount.setText(
                String.valueOf(p.getSaveCount())
        );

        Log.d(
                "POST_DETAIL_DEBUG",
                "postId="
                        + pid
                        + " liked="
                        + liked
                        + " saved="
                        + saved
                        + " likeCount="
                        + p.getLikeCount()
        );

        // The comments embedded in the post are shown first. refreshComments replaces them when
        // its own response arrives.
        updateCommentsList(p.getComments());

        if (p.getUserAvatarUrl() != null && !p.getUserAvatarUrl().isEmpty()) {
            Glide.with(this)
                    .load(p.getUserAvatarUrl())
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .circleCrop()
                    .into(ivUserProfile);
        } else {
            ivUserProfile.setImageResource(R.drawable.ic_profile_placeholder);
        }

        ivUserProfile.setOnClickListener(v -> openCreatorProfile(p));
        tvUserName.setOnClickListener(v -> openCreatorProfile(p));

        // The follow button is hidden only on the user's own post. With no user id it is shown,
        // and a tap then leads to the guest dialog.
        if (!userId.isEmpty() && userId.equals(sanitizeId(p.getUserId()))) {
            llFollowButton.setVisibility(View.GONE);
        } else {
            llFollowButton.setVisibility(View.VISIBLE);
        }

        // The delete control depends on the viewer's stored role, compared ignoring case, not on
        // who wrote the post.
        TokenManager tm = new TokenManager(this);
        String currentUserRole = tm.getUserRole();
        boolean isAdmin = "teacher".equalsIgnoreCase(currentUserRole) || "campusconnect".equalsIgnoreCase(currentUserRole);

        if (isAdmin) {
            btnDeletePostAdmin.setVisibility(View.VISIBLE);
            btnDeletePostAdmin.setOnClickListener(v -> showDeletePostConfirmation(p));
        } else {
            btnDeletePostAdmin.setVisibility(View.GONE);
        }

        updateEngagementUI(p, null, false);

        // Each listener captures this p, so taps act on the post object from the last bind. The
        // toggles change that object directly.
        btnLike.setOnClickListener(v -> {
            if (isGuest) { showGuestAuthDialog(); return; }
            toggleLike(p);
        });

        btnSave.setOnClickListener(v -> {
            if (isGuest) { showGuestAuthDialog(); return; }
            toggleSave(p);
        });

        llFollowButton.setOnClickListener(v -> {
            if (isGuest) { showGuestAuthDialog(); return; }
            toggleFollow(p);
        });

        btnShare.setOnClickListener(v -> sharePost(p));
        // Downloads are offered only for study_material posts that have a file URL, and only
        // signed-in users may start one.
        if ("study_material".equals(p.getCategory()) && p.getFileUrl() != null && !p.getFileUrl().isEmpty()) {
            btnDownload.setVisibility(View.VISIBLE);
            btnDownload.setOnClickListener(v -> {
                if (isGuest) { showGuestAuthDialog(); return; }
                downloadFile(p);
            });
        } else btnDownload.setVisibility(View.GONE);

        // A poll post shows the poll view and hides the media area. Any other post goes to
        // handleMedia.
        if ("poll".equals(p.getCategory()) && p.getPoll() != null) {
            pollContainer.setVisibility(View.VISIBLE);

            if (pollViewHolder == null) {
                pollViewHolder = new PollViewHolder(pollContainer);
            }

            // The holder's root is attached only while it has no parent. Rebinding therefore
            // neither adds it twice nor fails on a view that already has one.
            if (pollViewHolder.getRootView().getParent() == null) {
                pollContainer.removeAllViews();
                pollContainer.addView(pollViewHolder.getRootView());
            }

            pollViewHolder.bind(p);

            mediaContainer.setVisibility(View.GONE);

        } else {
            pollContainer.setVisibility(View.GONE);
            handleMedia(p);
        }
    }

    /**
     * A transparent background lets the layout's own shape show, and the width is set to 85% of
     * the screen. Only a successful delete closes the screen, and its result still goes through
     * finish().
     */
    private void showDeletePostConfirmation(Post p) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_post);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setAttributes(params);
        }

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_delete).setOnClickListener(v -> {
            dialog.dismiss();
            dbApi.deletePost(SUPABASE_KEY, authHeader, "eq." + p.getId()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(PostDetailActivity.this, "Post deleted", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(PostDetailActivity.this, "Failed to delete post", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(PostDetailActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });

        dialog.show();
    }

    /**
     * Offers sign-up, login or dismissal. The dialog is closed before the next activity starts,
     * and this activity stays open underneath.
     */
    private void showGuestAuthDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guest_auth);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = android.view.Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
        }

        dialog.findViewById(R.id.btn_signup).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, SignupActivity.class));
        });

        dialog.findViewById(R.id.btn_login).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, LoginActivity.class));
        });

        dialog.findViewById(R.id.btn_later).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Redraws the like, save and follow buttons from the post's flags. followOverride, when not
     * null, decides the follow state instead of the ViewModel set. toggleFollow uses it so the
     * button shows the new state before the ViewModel is updated.
     */
    private void updateEngagementUI(Post p, Boolean followOverride, boolean animateFollow) {
        boolean isLiked = p.isLiked();
        btnLike.setImageResource(isLiked ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);
        btnLike.setColorFilter(isLiked ? android.graphics.Color.RED : android.graphics.Color.parseColor("#424242"));

        boolean isSaved = p.isSaved();
        btnSave.setImageResource(isSaved ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark_border);
        btnSave.setColorFilter(isSaved ? androidx.core.content.ContextCompat.getColor(this, R.color.app_green) : android.graphics.Color.parseColor("#424242"));

        boolean isFollowing = (followOverride != null)
                ? followOverride
                : viewModel.isUserFollowing(sanitizeId(p.getUserId()));

        // A pulse on tap: the button scales to 0.9 over 300 ms, then back to 1.0 over 400 ms with
        // an overshoot. The icon and text change at once, while the button background is set only
        // in the other branch.
        if (animateFollow) {
            llFollowButton.animate()
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(300)
                    .withEndAction(() -> llFollowButton.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(400)
                            .setInterpolator(new android.view.animation.OvershootInterpolator())
                            .start())
                    .start();

            ivFollowIcon.setImageResource(isFollowing ? R.drawable.ic_tick : R.drawable.ic_plus);
            ivFollowIcon.setColorFilter(isFollowing ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);

            tvFollowText.setText(isFollowing ? "Following" : "Follow");
            tvFollowText.setTextColor(isFollowing ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);

        } else {
            tvFollowText.setText(isFollowing ? "Following" : "Follow");
            ivFollowIcon.setImageResource(isFollowing ? R.drawable.ic_tick : R.drawable.ic_plus);
            llFollowButton.setBackgroundResource(isFollowing ? R.drawable.bg_following_button : R.drawable.bg_follow_button);
            tvFollowText.setTextColor(isFollowing ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
            ivFollowIcon.setColorFilter(isFollowing ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
        }
    }

    /**
     * Hands the file to the system DownloadManager, which shows a notification when it completes.
     * If the service is not available, nothing is downloaded and nothing is recorded.
     */
    private void downloadFile(Post p) {
        String url = p.getFileUrl();
        if (url == null || url.isEmpty()) return;
        // Every non-alphanumeric character of the title becomes '_', and the extension comes from
        // the URL or falls back to "file". For example, "Week 3: Notes" with a URL ending in .pdf
        // is saved as Downloads/CampusConnect/Week_3__Notes.pdf. A post without a title is saved
        // as file.pdf.
        String filename = (p.getTitle() != null && !p.getTitle().isEmpty() ? p.getTitle() : "file").replaceAll("[^a-zA-Z0-9]", "_");
        // MimeTypeMap takes the extension from the end of the URL.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) extension = "file";
        filename = filename + "." + extension;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(p.getTitle());
        request.setDescription("Downloading " + filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved under a CampusConnect folder inside the public Downloads directory, using the
        // sanitized file name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "CampusConnect/" + filename);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            manager.enqueue(request);
            Toast.makeText(this, "Download started...", Toast.LENGTH_SHORT).show();
            Map<String, String> body = new HashMap<>();
            body.put("post_id", p.getId());
            body.put("user_id", userId);
            // The download is recorded first. The post's download_count is then set to the stored
            // count, read now, plus one, so downloads by others since the post loaded are kept; the
            // local copy and metadata line change only after that update succeeds.
            dbApi.recordDownload(SUPABASE_KEY, authHeader, body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        dbApi.getPostById(SUPABASE_KEY, authHeader, "eq." + p.getId(), "download_count").enqueue(new Callback<List<Post>>() {
                            @Override public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                                if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) return;
                                int downloads = response.body().get(0).getDownloadCount() + 1;
                                Map<String, Object> updates = new HashMap<>();
                                updates.put("download_count", downloads);
                                dbApi.updatePost(SUPABASE_KEY, authHeader, "application/json", "eq." + p.getId(), updates)
                                        .enqueue(new Callback<ResponseBody>() {
                                            @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                if (response.isSuccessful()) {
                                                    p.setDownloadCount(downloads);
                                                    tvAcademicMetadata.setText(PostUIUtils.buildMetadataForPost(p));
                                                }
                                            }
                                            @Override public void onFailure(Call<ResponseBody> call, Throwable t) {}
                                        });
                            }
                            @Override public void onFailure(Call<List<Post>> call, Throwable t) {}
                        });
                    }
                }
                @Override public void onFailure(Call<ResponseBody> call, Throwable t) {}
            });
        }
    }

    /**
     * Chooses what the media area shows. A preview URL wins over the file URL. With only a file
     * URL, jpg, jpeg and png load as images, pdf renders its first page, and anything else shows a
     * fallback icon. With neither URL the area is hidden and the remembered URL cleared.
     */
    private void handleMedia(Post p) {
        String previewUrl = p.getPostPreviewUrl();
        String fileUrl = p.getFileUrl();
        String targetUrl = (previewUrl != null && !previewUrl.isEmpty()) ? previewUrl : fileUrl;
        if (targetUrl != null && !targetUrl.isEmpty()) {
            // The same URL as last time is already loaded, so only visibility is restored and the
            // listener from the earlier call is kept.
            if (targetUrl.equals(lastLoadedMediaUrl)) { mediaContainer.setVisibility(View.VISIBLE); return; }
            lastLoadedMediaUrl = targetUrl;
            mediaContainer.setVisibility(View.VISIBLE);
            shimmerLoading.setVisibility(View.VISIBLE);
            shimmerLoading.startShimmer();
            llPdfOverlay.setVisibility(View.GONE);
            // When a preview image exists it is shown as is. The PDF badge appears only if the
            // file URL ends in ".pdf", ignoring case.
            if (previewUrl != null && !previewUrl.isEmpty()) {
                Glide.with(this).load(previewUrl).into(ivMediaPreview);
                hideShimmerWithAnimation();
                if (fileUrl != null && fileUrl.toLowerCase().endsWith(".pdf")) llPdfOverlay.setVisibility(View.VISIBLE);
                ivMediaPreview.setOnClickListener(v -> {
                    if (isGuest) { showGuestAuthDialog(); return; }
                    if (fileUrl == null || fileUrl.isEmpty()) return;
                    // A tap opens PdfViewerActivity for a "pdf" extension and ImageViewerActivity
                    // for any other file, with the extra key matching that viewer.
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUrl).toLowerCase();
                    Intent intent = fileExtension.equals("pdf") ? new Intent(this, PdfViewerActivity.class) : new Intent(this, ImageViewerActivity.class);
                    intent.putExtra(fileExtension.equals("pdf") ? "pdf_url" : "image_url", fileUrl);
                    startActivity(intent);
                });
            } else {
                // Without a preview, the file's extension, lower-cased, picks the branch. For
                // example, ".../notes.PDF" gives "pdf".
                String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl).toLowerCase();
                if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")) {
                    Glide.with(this).load(fileUrl).into(ivMediaPreview);
                    hideShimmerWithAnimation();
                    ivMediaPreview.setOnClickListener(v -> {
                        if (isGuest) { showGuestAuthDialog(); return; }
                        Intent intent = new Intent(this, ImageViewerActivity.class);
                        intent.putExtra("image_url", fileUrl);
                        startActivity(intent);
                    });
                } else if (extension.equals("pdf")) {
                    llPdfOverlay.setVisibility(View.VISIBLE);
                    loadPdfPreview(fileUrl);
                    ivMediaPreview.setOnClickListener(v -> {
                        if (isGuest) { showGuestAuthDialog(); return; }
                        Intent intent = new Intent(this, PdfViewerActivity.class);
                        intent.putExtra("pdf_url", fileUrl);
                        startActivity(intent);
                    });
                } else { ivMediaPreview.setImageResource(R.drawable.ic_fallback_placeholder); hideShimmerWithAnimation(); }
            }
        } else { mediaContainer.setVisibility(View.GONE); lastLoadedMediaUrl = null; }
    }

    /**
     * Fades the media shimmer out over 120 ms and stops it when the fade ends. The preview image
     * fades in from zero over the same time.
     */
    private void hideShimmerWithAnimation() {
        shimmerLoading.animate().alpha(0f).setDuration(120).setListener(new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator animation) { shimmerLoading.stopShimmer(); shimmerLoading.setVisibility(View.GONE); }
        });
        ivMediaPreview.setAlpha(0f);
        ivMediaPreview.animate().alpha(1f).setDuration(120).start();
    }

    /**
     * Downloads the PDF with OkHttp, whose callbacks run on a background thread. Each failure path
     * shows the fallback icon and hides the shimmer, through runOnUiThread.
     */
    private void loadPdfPreview(String pdfUrl) {
        Request request = new Request.Builder().url(pdfUrl).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(() -> { hideShimmerWithAnimation(); ivMediaPreview.setImageResource(R.drawable.ic_fallback_placeholder); });
            }
            @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // An unsuccessful response is closed here, because it never reaches the
                // try-with-resources below.
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> { hideShimmerWithAnimation(); ivMediaPreview.setImageResource(R.drawable.ic_fallback_placeholder); });
                    return;
                }
                // Closing the body through try-with-resources releases the connection on every
                // path below.
                try (ResponseBody body = response.body()) {
                    // The temp file is created in the app cache directory, so PdfRenderer can open
                    // it as a file descriptor.
                    File tempFile = File.createTempFile("preview", ".pdf", getCacheDir());
                    try {
                        // Copy the downloaded PDF into a temp file so PdfRenderer can open it
                        try (InputStream inputStream = body.byteStream();
                             FileOutputStream tempFileOutputStream = new FileOutputStream(tempFile)) {
                            byte[] buffer = new byte[8192]; int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) tempFileOutputStream.write(buffer, 0, bytesRead);
                        }
                        // From here renderPdf owns the temp file and deletes it once rendering
                        // ends.
                        renderPdf(tempFile);
                    } catch (IOException | RejectedExecutionException e) {
                        // A failed copy, or a render refused because onDestroy shut the executor
                        // down, leaves the temp file to be deleted here.
                        tempFile.delete();
                        runOnUiThread(() -> { hideShimmerWithAnimation(); ivMediaPreview.setImageResource(R.drawable.ic_fallback_placeholder); });
                    }
                }
            }
        });
    }

    /**
     * Runs on the single render thread. The finally block deletes the temp file whether rendering
     * succeeds or not. A render error only hides the shimmer, and the preview keeps whatever it
     * showed.
     */
    private void renderPdf(File pdfFile) {
        pdfRenderExecutor.execute(() -> {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                // Only the first page is rendered, as a preview.
                PdfRenderer.Page page = renderer.openPage(0);
                // The bitmap is twice the page size in each direction for sharper display. For a
                // 612 × 792 page that is 1224 × 1584 pixels, at 4 bytes each in ARGB_8888, about
                // 7.76 MB.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                // The bitmap is set on the main thread, because views may only be changed there.
                runOnUiThread(() -> { ivMediaPreview.setImageBitmap(bitmap); hideShimmerWithAnimation(); });
            } catch (Exception e) { runOnUiThread(this::hideShimmerWithAnimation); }
            finally { pdfFile.delete(); }
        });
    }

    // Updates the comment count header and toggles between the list and the empty state
    private void updateCommentsList(List<Comment> comments) {
        int count = comments != null ? comments.size() : 0;
        // The count is also written into the ViewModel's post, so the post finish() returns
        // carries the current comment count.
        if (viewModel.getPost().getValue() != null) viewModel.getPost().getValue().setCommentCount(count);
        // For example, 1 gives "1 comment", and both 0 and 2 get the plural.
        tvCommentCountHeader.setText(count + (count == 1 ? " comment" : " comments"));
        if (comments == null || comments.isEmpty()) {
            emptyCommentsLayout.setVisibility(View.VISIBLE);
            rvComments.setVisibility(View.GONE);
        } else {
            emptyCommentsLayout.setVisibility(View.GONE);
            rvComments.setVisibility(View.VISIBLE);
            // The list is sorted oldest first on a copy, so the caller's list is not reordered.
            // Every comment must have a creation time for this comparison.
            List<Comment> sorted = new ArrayList<>(comments);
            Collections.sort(sorted, (c1, c2) -> c1.getCreatedAt().compareTo(c2.getCreatedAt()));
            commentsAdapter.updateComments(sorted);
        }
    }

    /**
     * Send is enabled only while the trimmed text is non-empty. A Comment stored as the input's
     * tag puts the bar in edit mode: Send then updates that comment instead of adding a new one.
     */
    private void setupCommentInteraction() {
        etComment.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnSend.setEnabled(s.toString().trim().length() > 0);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        btnSend.setOnClickListener(v -> {
            if (isGuest) { showGuestAuthDialog(); return; }

            String text = etComment.getText().toString().trim();
            if (text.isEmpty()) return;
            Object tag = etComment.getTag();
            if (tag instanceof Comment) updateExistingComment((Comment) tag, text);
            else addNewComment(text);
        });
        commentsAdapter.setOnCommentInteractionListener(new CommentsAdapter.OnCommentInteractionListener() {
            @Override public void onDeleteComment(Comment comment) { deleteComment(comment); }
            @Override
            public void onEditComment(Comment comment) {
                // Entering edit mode fills the input with the comment's text, moves the cursor to
                // the end and shows the keyboard. The tag stays set until updateExistingComment
                // clears it.
                etComment.setText(comment.getComment());
                etComment.setSelection(etComment.getText().length());
                etComment.requestFocus();
                etComment.setTag(comment);
                btnSend.setImageResource(R.drawable.ic_send);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void addNewComment(String text) {
        // The input is cleared and Send disabled at once. On failure the text is put back and Send
        // is enabled again. After success, typing re-enables it through the text watcher.
        etComment.setText("");
        btnSend.setEnabled(false);
        // The comment uses the activity's sanitized postId and userId.
        Comment newComment = new Comment(postId, userId, text);
        dbApi.addComment(SUPABASE_KEY, authHeader, newComment).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // After a successful add, the list is reloaded from the server and the post's
                    // author is notified. insertNotification skips the case where users comment on
                    // their own post.
                    refreshComments(false);
                    if (viewModel.getPost().getValue() != null) {
                        insertNotification(viewModel.getPost().getValue().getUserId(), "comment", postId);
                    }
                } else { Toast.makeText(PostDetailActivity.this, "Failed to comment", Toast.LENGTH_SHORT).show(); etComment.setText(text); btnSend.setEnabled(true); }
            }
            @Override public void onFailure(Call<ResponseBody> call, Throwable t) { Toast.makeText(PostDetailActivity.this, "Failed to comment", Toast.LENGTH_SHORT).show(); etComment.setText(text); btnSend.setEnabled(true); }
        });
    }

    /**
     * Edit mode ends before the request is sent: the tag is cleared and the input emptied. On
     * failure only a toast appears, and the edited text is not put back.
     */
    private void updateExistingComment(Comment comment, String newText) {
        etComment.setText("");
        etComment.setTag(null);
        btnSend.setImageResource(R.drawable.ic_send);
        btnSend.setEnabled(false);
        Map<String, Object> updates = new HashMap<>();
        updates.put("comment", newText);
        dbApi.updateComment(SUPABASE_KEY, authHeader, "eq." + comment.getId(), updates).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) refreshComments(false);
                else Toast.makeText(PostDetailActivity.this, "Failed to update comment", Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Call<ResponseBody> call, Throwable t) { Toast.makeText(PostDetailActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show(); }
        });
    }

    private void refreshComments(boolean scrollToBottom) {
        // Loads the post's comments with each one's embedded profile, oldest first. A failure is
        // only logged, and the list stays as it was.
        dbApi.getComments(SUPABASE_KEY, authHeader, "eq." + postId, "*,profiles(*)", "created_at.asc").enqueue(new Callback<List<Comment>>() {
            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Comment> comments = response.body();
                    updateCommentsList(comments);
                    if (scrollToBottom) {
                        // Waits 150 ms so the new rows are laid out before the scroll measures the
                        // content height.
                        nestedScrollView.postDelayed(() -> nestedScrollView.smoothScrollTo(0, nestedScrollView.getChildAt(0).getHeight()), 150);
                    }
                }
            }
            @Override public void onFailure(Call<List<Comment>> call, Throwable t) { Log.e(TAG, "Failed to refresh comments", t); }
        });
    }

    /**
     * Asks for confirmation before deleting. The dialog's Cancel button does nothing else.
     */
    private void deleteComment(Comment comment) {
        new AlertDialog.Builder(this).setTitle("Delete Comment").setMessage("Are you sure?")
                .setPositiveButton("Delete", (dialog, which) -> dbApi.deleteComment(SUPABASE_KEY, authHeader, "eq." + comment.getId()).enqueue(new Callback<ResponseBody>() {
                    @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The row leaves the list only after the server confirms the delete; the
                        // list and its count header are then reloaded. Failures change nothing.
                        if (response.isSuccessful()) { commentsAdapter.removeCommentWithAnimation(comment.getId(), rvComments); refreshComments(false); }
                    }
                    @Override public void onFailure(Call<ResponseBody> call, Throwable t) {}
                })).setNegativeButton("Cancel", null).show();
    }

    private void refreshPostFromServer(Post post) {
        String selectString = "*,profiles(name,avatar_url),comments(*,profiles(*)),post_likes(count),post_saves(count)";
        dbApi.getPostById(SUPABASE_KEY, authHeader, "eq." + post.getId(), selectString).enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    Post updatedPost = response.body().get(0);
                    updatedPost.setUserName(post.getUserName());
                    updatedPost.setUserAvatarUrl(post.getUserAvatarUrl());
                    viewModel.setPost(updatedPost);
                }
            }
            @Override public void onFailure(Call<List<Post>> call, Throwable t) {}
        });
    }

    /**
     * Optimistic like: the flag, count, ViewModel set, result fields and buttons change at once,
     * and the request follows. The count never drops below zero. For example, unliked with 5 likes
     * shows 6 at once; if the request fails, rollback restores 5 and unliked.
     */
    private void toggleLike(Post p) {

        boolean wasLiked = p.isLiked();

        int oldCount = p.getLikeCount();

        boolean newState = !wasLiked;

        likeStateChanged = newState;

        changedPostId = p.getId();

        p.setLiked(newState);

        p.setLikeCount(
                newState
                        ? oldCount + 1
                        : Math.max(0, oldCount - 1)
        );

        // Recorded so that finish() reports the new count even if the user leaves before the
        // server answers.
        likeCountChanged = p.getLikeCount();

        viewModel.toggleLike(
                p.getId(),
                newState
        );

        tvLikeCount.setText(
                String.valueOf(
                        p.getLikeCount()
                )
        );

        updateEngagementUI(
                p,
                null,
                false
        );

        Callback<ResponseBody> callback =
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {

                        if (response.isSuccessful()) {

                            // Only a new like notifies the author. Unliking sends nothing.
                            if (!wasLiked) {
                                insertNotification(
                                        p.getUserId(),
                                        "like",
                                        p.getId()
                                );
                            }

                        } else {
                            rollback();
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable t
                    ) {
                        rollback();
                    }

                    // Puts back every value changed above, including the result fields, so the
                    // caller receives the state as it was before the tap.
                    private void rollback() {

                        p.setLiked(wasLiked);

                        p.setLikeCount(oldCount);

                        likeStateChanged = wasLiked;

                        likeCountChanged = oldCount;

                        viewModel.toggleLike(
                                p.getId(),
                                wasLiked
                        );

                        tvLikeCount.setText(
                                String.valueOf(oldCount)
                        );

                        updateEngagementUI(
                                p,
                                null,
                                false
                        );
                    }
                };

        // Unliking deletes the row matching both this post and this user. Liking inserts a row
        // with both ids.
        if (wasLiked) {

            dbApi.unlikePost(
                    SUPABASE_KEY,
                    authHeader,
                    "eq." + p.getId(),
                    "eq." + userId
            ).enqueue(callback);

        } else {

            Map<String, String> body = new HashMap<>();

            body.put("post_id", p.getId());

            body.put("user_id", userId);

            dbApi.likePost(
                    SUPABASE_KEY,
                    authHeader,
                    body
            ).enqueue(callback);
        }
    }

    /**
     * The same optimistic pattern as toggleLike, applied to saves: the count never goes below
     * zero, a failure rolls back, and only a new save notifies the author.
     */
    private void toggleSave(Post p) {

        boolean wasSaved = p.isSaved();

        int oldCount = p.getSaveCount();

        boolean newState = !wasSaved;

        saveStateChanged = newState;

        changedPostId = p.getId();

        p.setSaved(newState);

        p.setSaveCount(
                newState
                        ? oldCount + 1
                        : Math.max(0, oldCount - 1)
        );

        saveCountChanged = p.getSaveCount();

        viewModel.toggleSave(
                p.getId(),
                newState
        );

        tvSaveCount.setText(
                String.valueOf(
                        p.getSaveCount()
                )
        );

        updateEngagementUI(
                p,
                null,
                false
        );

        Callback<ResponseBody> callback =
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {

                        if (response.isSuccessful()) {

                            if (!wasSaved) {
                                insertNotification(
                                        p.getUserId(),
                                        "save",
                                        p.getId()
                                );
                            }

                        } else {
                            rollback();
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable t
                    ) {
                        rollback();
                    }

                    private void rollback() {

                        p.setSaved(wasSaved);

                        p.setSaveCount(oldCount);

                        saveStateChanged = wasSaved;

                        saveCountChanged = oldCount;

                        viewModel.toggleSave(
                                p.getId(),
                                wasSaved
                        );

                        tvSaveCount.setText(
                                String.valueOf(oldCount)
                        );

                        updateEngagementUI(
                                p,
                                null,
                                false
                        );
                    }
                };

        if (wasSaved) {

            dbApi.unsavePost(
                    SUPABASE_KEY,
                    authHeader,
                    "eq." + p.getId(),
                    "eq." + userId
            ).enqueue(callback);

        } else {

            Map<String, String> body = new HashMap<>();

            body.put("post_id", p.getId());

            body.put("user_id", userId);

            dbApi.savePost(
                    SUPABASE_KEY,
                    authHeader,
                    body
            ).enqueue(callback);
        }
    }

    /**
     * Every exit reports a result through here, including closes after load errors, and only the
     * fields that changed are attached, besides the post as shown (comment count, poll). Follow
     * changes are sent only when both the state and the user id are set.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        if (changedPostId != null) data.putExtra("post_id", changedPostId);
        if (likeStateChanged != null) data.putExtra("like_state", likeStateChanged);
        if (saveStateChanged != null) data.putExtra("save_state", saveStateChanged);
        if (likeCountChanged != null) data.putExtra("like_count", likeCountChanged);
        if (saveCountChanged != null) data.putExtra("save_count", saveCountChanged);
        if (followStateChanged != null && followUserId != null) {
            data.putExtra("follow_state", followStateChanged);
            data.putExtra("follow_user_id", followUserId);
        }
        // The post as currently shown. It is null if the screen closed before any post was loaded.
        data.putExtra("post", viewModel.getPost().getValue());
        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * Optimistic follow of the post's author. The current state comes from the ViewModel set, not
     * from the post. The button is drawn from newState with the pulse animation before the
     * ViewModel changes, which is why the override argument is used.
     */
    private void toggleFollow(Post p) {

        String targetUserId = sanitizeId(p.getUserId());

        boolean isCurrentlyFollowing =
                viewModel.isUserFollowing(targetUserId);

        boolean newState = !isCurrentlyFollowing;

        followStateChanged = newState;

        followUserId = sanitizeId(p.getUserId());

        updateEngagementUI(
                p,
                newState,
                true
        );

        viewModel.toggleFollow(
                targetUserId,
                newState
        );

        Callback<ResponseBody> cb =
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> c,
                            Response<ResponseBody> r
                    ) {

                        // On a successful unfollow nothing more happens. A failure on either path
                        // restores the previous following state in the ViewModel and in the result
                        // for the feed, and redraws from it.
                        if (
                                r.isSuccessful()
                                        && newState
                        ) {
                            insertNotification(
                                    targetUserId,
                                    "follow",
                                    null
                            );

                        } else if (!r.isSuccessful()) {

                            followStateChanged = isCurrentlyFollowing;

                            viewModel.toggleFollow(
                                    targetUserId,
                                    isCurrentlyFollowing
                            );

                            updateEngagementUI(
                                    p,
                                    null,
                                    false
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ResponseBody> c,
                            Throwable t
                    ) {

                        followStateChanged = isCurrentlyFollowing;

                        viewModel.toggleFollow(
                                targetUserId,
                                isCurrentlyFollowing
                        );

                        updateEngagementUI(
                                p,
                                null,
                                false
                        );
                    }
                };

        // Unfollowing deletes the row where follower is this user and following is the author.
        // Following inserts that pair.
        if (isCurrentlyFollowing) {

            dbApi.unfollowUser(
                    SUPABASE_KEY,
                    authHeader,
                    "eq." + userId,
                    "eq." + targetUserId
            ).enqueue(cb);

        } else {

            Map<String, String> body = new HashMap<>();

            body.put("follower_id", userId);

            body.put("following_id", targetUserId);

            dbApi.followUser(
                    SUPABASE_KEY,
                    authHeader,
                    body
            ).enqueue(cb);
        }
    }

    /**
     * Writes a notification for another user and ignores the result. Nothing is sent when there is
     * no current user or when the receiver, after sanitizing, is the current user. An unknown type
     * returns before anything is built. The postId parameter hides the field, so a follow
     * notification carries null.
     */
    private void insertNotification(
            String receiverId,
            String type,
            String postId
    ) {

        // The receiver id is sanitized only for this comparison. The stored notification keeps the
        // id as it was passed in.
        if (
                userId.isEmpty()
                        || userId.equals(
                        sanitizeId(receiverId)
                )
        ) return;

        String senderName =
                tokenManager.getUserName() != null
                        ? tokenManager.getUserName()
                        : "Someone";

        String message;

        switch (type) {

            case "like":
                message =
                        senderName
                                + " liked your post.";
                break;

            case "comment":
                message =
                        senderName
                                + " commented on your post.";
                break;

            case "save":
                message =
                        senderName
                                + " saved your post.";
                break;

            case "follow":
                message =
                        senderName
                                + " started following you.";
                break;

            default:
                return;
        }

        Notification notification =
                new Notification(
                        receiverId,
                        userId,
                        postId,
                        type,
                        message
                );

        // "return=minimal" asks the server not to send the inserted row back, and both callbacks
        // ignore the outcome.
        dbApi.insertNotification(
                SUPABASE_KEY,
                authHeader,
                "application/json",
                "return=minimal",
                notification
        ).enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {}

                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable t
                    ) {}
                }
        );
    }

    private void deletePost(Post p) {
        new AlertDialog.Builder(this).setTitle("Delete Comment").setMessage("Are you sure?")
                .setPositiveButton("Delete", (dialog, which) -> dbApi.deletePost(SUPABASE_KEY, authHeader, "eq." + p.getId()).enqueue(new Callback<ResponseBody>() {
                    @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) { Toast.makeText(PostDetailActivity.this, "Post deleted", Toast.LENGTH_SHORT).show(); finish(); }
                    }
                    @Override public void onFailure(Call<ResponseBody> call, Throwable t) {}
                })).setNegativeButton("Cancel", null).show();
    }

    /**
     * Shares plain text: the title, or nothing, and a link whose "/p/<id>" path is the same form
     * onCreate reads from an incoming URI.
     */
    private void sharePost(Post post) {
        if (post == null || post.getId() == null) return;
        String postLink = "https://app.example/p/" + post.getId();
        String shareMessage = "Check out this post on Campus Connect:\n\n"
                + (post.getTitle() != null ? post.getTitle() : "")
                + "\n\n"
                + postLink;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(shareIntent, "Share post via"));
    }

    /**
     * Passes the post's user id unsanitized.
     */
    private void openCreatorProfile(Post p) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", p.getUserId());
        startActivity(intent);
    }

    /**
     * Only avatar_url is selected. Without a stored user id the filter is "eq." with an empty
     * value.
     */
    private void loadCurrentUserAvatar() {
        dbApi.getUserProfile(SUPABASE_KEY, authHeader, "eq." + userId, "avatar_url").enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    String url = response.body().get(0).getAvatarUrl();
                    // An answer that arrives after the screen is gone is dropped; Glide refuses a
                    // destroyed activity.
                    if (url != null && !isDestroyed()) Glide.with(PostDetailActivity.this).load(url).circleCrop().into(ivCurrentUserAvatar);
                }
            }
            @Override public void onFailure(Call<List<UserProfile>> call, Throwable t) {}
        });
    }

    /**
     * shutdown() lets a render already queued finish, but refuses new ones. loadPdfPreview catches
     * that refusal and deletes its temp file.
     */
    @Override protected void onDestroy() { super.onDestroy(); pdfRenderExecutor.shutdown(); }
}
