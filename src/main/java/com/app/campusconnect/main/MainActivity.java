/*
 * Runs the home screen. It treats the session as a guest session when no access token is stored,
 * restores cached like, save and follow id sets, loads the user's profile and then pages the feed
 * from one server bundle call into the activity-scoped FeedViewModel, whose post list drives the
 * FeedAdapter. The view model's isStateLoaded flag orders this work: fetchCurrentUserProfile sets
 * it when it finishes, its observer fetches the first page when no posts are held, and the scroll
 * listener fetches later pages keyed by the last post's created time. Signed-in users also get
 * notification and chat listeners that drive an unread badge, a chat dot and local chat
 * notifications. Launch and new intents are routed to post, profile or chat screens, while filter
 * choices, the guest prompt, exam reminders and network state live in fields, preferences and the
 * saved instance bundle.
 */
package com.app.campusconnect.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.chat.ChatRepository;
import com.app.campusconnect.exam.model.ExamConfig;
import com.app.campusconnect.main.adapter.FeedAdapter;
import com.app.campusconnect.notification.NotificationActivity;
import com.app.campusconnect.notification.NotificationRepository;
import com.app.campusconnect.post.CreatePostActivity;
import com.app.campusconnect.post.PostDetailActivity;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.post.model.PostConstants;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.AnnouncementManager;
import com.app.campusconnect.utils.NetworkStateManager;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Main activity serving as the primary dashboard and feed container for Campus
 * Connect.
 * Manages authentication checks, session recovery, paginated feed fetching,
 * and notification badge listeners, with an auto-hiding footer.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivityNetwork";
    /**
     * Id of the general alert channel, registered by createNotificationChannel and posted to by
     * showNotification.
     */
    private static final String CHANNEL_ID = "campus_connect_channel";
    /**
     * Id of the chat channel, registered alongside the general one and used by
     * showChatNotification for incoming messages.
     */
    private static final String CHAT_CHANNEL_ID = "campus_connect_chat_channel";
    /**
     * Preference file, key and file name for the nav avatar cache: downloadAndCacheProfileImage
     * writes the image to this file in app storage and records its source URL, which
     * fetchCurrentUserProfile compares with the profile's current avatar URL to decide whether a
     * new download is needed.
     */
    private static final String PROFILE_PREFS = "ProfilePrefs";
    private static final String KEY_CACHED_IMAGE_URL = "cached_image_url";
    private static final String PROFILE_IMAGE_CACHE_NAME = "profile_cache.jpg";
    private static final String SELECT_COLUMNS = "*,profiles!posts_user_id_fkey(id,name,avatar_url),comments(count),post_likes(count),post_saves(count)";
    /**
     * Page size the feed bundle call is expected to return. A page with fewer posts marks the last
     * page, so a feed of exactly 20 posts takes one more fetch, which comes back empty and only
     * then sets the last-page flag.
     */
    private static final int POSTS_PER_PAGE = 20;
    /**
     * Passed as the apikey argument of the feed and profile calls here, and used as the bearer
     * value whenever no access token is stored.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    /**
     * Used both for the first guest prompt after each resume and for the gap between repeats:
     * 300000 ms is 300 seconds.
     */
    private static final long GUEST_DIALOG_INTERVAL = 300000L; // 5 minutes

    private RecyclerView rvFeed;
    private FeedAdapter feedAdapter;
    private FeedViewModel viewModel;
    private View footer;
    private View emptyFeedLayout;
    /**
     * Main-thread handler for the delayed switch to the empty-feed layout; onDestroy removes every
     * callback and message it holds.
     */
    private final Handler emptyStateHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending empty-state switch, kept so the next updateEmptyState call can cancel it before
     * it fires.
     */
    private Runnable emptyStateRunnable;
    private boolean isFirstResume = true;
    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * One low-priority worker thread for the avatar download and file write, so downloads run one
     * at a time and never on the main thread.
     */
    private final ExecutorService diskExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * Shared by the feed parser; cacheState and restoreStateFromCache create their own Gson
     * instances.
     */
    private final Gson gson = new Gson();
    /**
     * The footer's target state, flipped at the start of each hide or show animation so the scroll
     * listener does not restart the same animation on every scroll frame.
     */
    private boolean isFooterVisible = true;
    private NetworkStateManager networkStateManager;
    /**
     * Registered during field initialization because result launchers must be registered before
     * the activity is started. launchPostDetail opens posts through it, and its callback copies
     * the detail screen's like, save, follow, comment and poll changes into the view model and the
     * adapter row without refetching the feed.
     */
    private final ActivityResultLauncher<Intent> postDetailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    String postId = data.getStringExtra("post_id");
                    String followUserId = data.getStringExtra("follow_user_id");
                    // ViewModelProvider returns the same activity-scoped instance as the viewModel
                    // field here.
                    FeedViewModel vm = new ViewModelProvider(this).get(FeedViewModel.class);

                    if (postId != null) {
                        // When the detail screen sends no new state or count, the current view
                        // model state and the row's current counts are kept.
                        boolean liked = vm.isPostLiked(postId);
                        boolean saved = vm.isPostSaved(postId);
                        // Counts stay 0 only when the post is no longer in the list; otherwise the
                        // loop below takes the row's current counts.
                        int likeCount = 0;
                        int saveCount = 0;
                        // The list can be null before the first page arrives, in which case no
                        // current counts are found.
                        if (vm.getPostList().getValue() != null) {
                            for (Post p : vm.getPostList().getValue()) {
                                if (p != null && postId.equals(p.getId())) {
                                    likeCount = p.getLikeCount();
                                    saveCount = p.getSaveCount();
                                    break;
                                }
                            }
                        }
                        // Extras override the counts found above; a missing extra leaves them as
                        // they are.
                        likeCount = data.getIntExtra("like_count", likeCount);
                        saveCount = data.getIntExtra("save_count", saveCount);
                        // Only an explicit state extra changes the view model's liked set, so a
                        // detail screen that sent no state leaves the like untouched.
                        if (data.hasExtra("like_state")) {
                            liked = data.getBooleanExtra("like_state", false);
                            vm.toggleLike(postId, liked);
                        }
                        if (data.hasExtra("save_state")) {
                            saved = data.getBooleanExtra("save_state", false);
                            vm.toggleSave(postId, saved);
                        }
                        if (feedAdapter != null) {
                            feedAdapter.updatePostEngagement(postId, liked, saved, likeCount, saveCount);
                        }
                    }

                    // A follow change applies to every row by that author, so both the view model
                    // set and the adapter are updated by user id.
                    if (followUserId != null) {
                        boolean state = data.getBooleanExtra("follow_state", false);
                        vm.toggleFollow(followUserId, state);
                        if (feedAdapter != null) {
                            feedAdapter.updateFollowState(followUserId, state);
                        }
                    }

                    // The post extra carries the detail screen's copy of the post; the adapter
                    // takes its comment and poll data for the matching row.
                    Post shown = (Post) data.getSerializableExtra("post");
                    if (shown != null && feedAdapter != null) {
                        feedAdapter.updateCommentsAndPoll(shown);
                    }
                }
            });
    private ActivityResultLauncher<Intent> createPostLauncher;
    private ActivityResultLauncher<Intent> profileLauncher;
    private ActivityResultLauncher<Intent> notificationLauncher;
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * True at launch so the first finishLoading scrolls to the top; refresh and filter paths set
     * it again and finishLoading clears it after use.
     */
    private boolean shouldScrollToTop = true;
    /**
     * Manual filter choices. Department holds a code resolved from its shown label, while year,
     * semester and sort hold labels as shown; All means no constraint on that field.
     */
    private String selectedDepartment = "All";
    private String selectedYear = "All";
    private String selectedSemester = "All";
    private String selectedSort = "Latest";
    /**
     * Filled by the profile fetch and read by the intelligent filter and the exam check; year 0
     * stands for an unknown year and is not sent.
     */
    private String currentUserDepartment = "";
    private Integer currentUserYear = 0;
    /**
     * False until Apply is pressed; while false the manual choices are not sent, even with the
     * intelligent filter off.
     */
    private boolean userHasAppliedFilter = false;
    private boolean isIntelligentFilterOn = true;
    private TokenManager tokenManager;
    /**
     * Paging cursor: the created time of the last post in the most recent non-empty page. Null
     * means the next fetch starts from the first page, and every refresh and filter path resets
     * it.
     */
    private String lastCreatedAt = null;

    private boolean doubleBackToExitPressedOnce = false;
    private NotificationRepository notificationRepository;
    private ChatRepository chatRepository;
    private View chatUnreadDot;
    private TextView unreadCountBadge;
    /**
     * Last unread count drawn on the badge, so the observer skips redraws when the repository
     * reports the same count again.
     */
    private int localNotificationCount = 0;

    private View refreshFailureOverlay;
    private TextView tvFailureMessage;
    private ShapeableImageView navProfile;
    private View navSignupContainer;
    private boolean isGuest = false;
    /**
     * Set by refreshes and filter changes so finishLoading scrolls back to the top once the new
     * first page is shown.
     */
    private boolean scrollAfterRefresh = false;
    /**
     * These flags make startListening and startRealtime run once per activity instance, whether
     * reached first from onCreate or from the network observer.
     */
    private boolean notificationListeningStarted = false;
    private boolean chatRealtimeStarted = false;

    // Guest engagement dialog
    private View errorLayout;
    /**
     * Kept so showGuestAuthDialog returns early while a prompt is already on screen; the launch
     * delay, the repeat timer and taps could otherwise stack dialogs.
     */
    private Dialog currentGuestDialog;
    private final android.os.Handler guestDialogHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable guestDialogRunnable;
    /**
     * Saved across recreation so a rotation does not show the launch prompt a second time.
     */
    private boolean hasShownInitialGuestDialog = false;

    // Exam Mode
    private SharedPreferences sharedPreferences;
    private SharedPreferences profilePrefs;
    /**
     * Drives the exam countdown once a second; its runnable is removed when the dialog closes and
     * in onDestroy.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    /**
     * Wall-clock time before which checkExamMode does nothing; 0 allows the check at once. It
     * survives recreation through the saved instance bundle.
     */
    private long nextExamDialogTime = 0;
    /**
     * Lets the dismiss listener know whether a button closed the dialog, which selects the
     * 15-minute or the 30-minute snooze.
     */
    private boolean examDialogButtonClicked = false;
    /**
     * Holds the delayed re-check scheduled by rescheduleExamCheck; onDestroy removes it.
     */
    private final Handler examRescheduleHandler = new Handler(Looper.getMainLooper());
    private Runnable examRescheduleRunnable;
    private AnnouncementManager announcementManager;

    /**
     * Initializes the main dashboard and feed view.
     * Verifies active authentication state, configures feed adapters,
     * schedules paginated Supabase RPC requests, and synchronizes Supabase Realtime
     * listeners.
     * 
     * @param savedInstanceState Saved filter and dialog state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle notification routing
        handleNotificationRouting(getIntent());

        // Handle Deep Link
        handleDeepLink(getIntent());

        // A missing access token makes this a guest session for the life of the activity: profile,
        // search, chat, create and filters open the sign-in prompt instead, and the repository
        // listeners are never started.
        tokenManager = new TokenManager(this);
        isGuest = tokenManager.getAccessToken() == null;
        viewModel = new ViewModelProvider(this).get(FeedViewModel.class);
        sharedPreferences = getSharedPreferences("FilterPrefs", MODE_PRIVATE);
        profilePrefs = getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE);

        // Stored preferences are read first and the saved bundle, when present, overrides them, so
        // values from the previous instance win after recreation.
        loadFilterState();

        if (savedInstanceState != null) {
            selectedDepartment = savedInstanceState.getString("selectedDepartment", selectedDepartment);
            selectedYear = savedInstanceState.getString("selectedYear", selectedYear);
            selectedSemester = savedInstanceState.getString("selectedSemester", selectedSemester);
            selectedSort = savedInstanceState.getString("selectedSort", selectedSort);
            userHasAppliedFilter = savedInstanceState.getBoolean("userHasAppliedFilter", userHasAppliedFilter);
            isIntelligentFilterOn = savedInstanceState.getBoolean("isIntelligentFilterOn", isIntelligentFilterOn);
            // Defaults to false rather than the current value, so a bundle without the key allows
            // the launch prompt.
            hasShownInitialGuestDialog = savedInstanceState.getBoolean("hasShownInitialGuestDialog", false);
            nextExamDialogTime = savedInstanceState.getLong("nextExamDialogTime", 0);
        }

        // Only a launch coming from login keeps the default transition; every other launch opens
        // without animation.
        boolean fromLogin = getIntent().getBooleanExtra("fromLogin", false);
        if (!fromLogin)
            overridePendingTransition(0, 0);

        // Draws edge to edge; the insets listener below pads the header and footer by the system
        // bar sizes instead.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);

        networkStateManager = NetworkStateManager.getInstance(this);
        // Created here because the last step of onCreate calls checkAndShowAnnouncement on it.
        setupAnnouncementManager();

        // Signed-in sessions start the notification and chat listeners once; the network observer
        // starts them later if they were not started here.
        if (!isGuest) {
            notificationRepository = NotificationRepository.getInstance(this);
            if (!notificationListeningStarted) {
                notificationRepository.startListening();
                notificationListeningStarted = true;
            }

            chatRepository = ChatRepository.getInstance(this);
            if (!chatRealtimeStarted) {
                chatRepository.startRealtime();
                chatRealtimeStarted = true;
            }
            // Requested on every create, outside the realtime guard, so conversation data is
            // loaded even when realtime was already running.
            chatRepository.fetchConversations();
        }

        // Create Notification Channel
        createNotificationChannel();

        View mainView = findViewById(R.id.main);
        View header = findViewById(R.id.header);
        footer = findViewById(R.id.footer);
        rvFeed = findViewById(R.id.rvFeed);
        refreshFailureOverlay = findViewById(R.id.refresh_failure_overlay_layout);
        tvFailureMessage = refreshFailureOverlay.findViewById(R.id.tv_failure_message);
        unreadCountBadge = findViewById(R.id.unread_count_badge);
        navProfile = findViewById(R.id.nav_profile);
        navSignupContainer = findViewById(R.id.nav_signup_container);
        emptyFeedLayout = findViewById(R.id.empty_feed_layout);
        chatUnreadDot = findViewById(R.id.chat_unread_dot);

        // Guests see the signup entry instead of the avatar; for signed-in users the cached avatar
        // file shows before the profile fetch returns.
        updateProfileNavUi();
        loadCachedImageIfExists();

        // The root keeps only the side insets, the header takes the top inset and the footer the
        // bottom inset as padding, so their backgrounds extend under the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, 0);
            header.setPadding(
                    header.getPaddingLeft(),
                    systemBars.top,
                    header.getPaddingRight(),
                    header.getPaddingBottom());
            footer.setPadding(
                    footer.getPaddingLeft(),
                    footer.getPaddingTop(),
                    footer.getPaddingRight(),
                    systemBars.bottom);

            // Posted so the footer's height already includes its new bottom padding; the feed's
            // bottom padding then equals that height and the last post can scroll clear of the
            // footer.
            footer.post(() -> {
                if (rvFeed != null && footer != null) {
                    rvFeed.setPadding(rvFeed.getPaddingLeft(), rvFeed.getPaddingTop(), rvFeed.getPaddingRight(),
                            footer.getHeight());
                }
            });

            return insets;
        });

        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        errorLayout = findViewById(R.id.error_layout);
        // Only a known offline state blocks the retry; a null value, before the first network
        // report, lets it run.
        findViewById(R.id.btn_retry).setOnClickListener(v -> {
            Boolean isNetwork = viewModel.getIsNetworkAvailable().getValue();
            if (Boolean.FALSE.equals(isNetwork)) {
                showCustomToast("You are still offline");
                return;
            }
            errorLayout.setVisibility(View.GONE);
            refreshFeedAndProfile();
        });

        setupFeed();

        // Force feed to start at top on cold launch
        rvFeed.post(() -> {
            RecyclerView.LayoutManager lm = rvFeed.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(0, 0);
            }
        });
        // Mirrors connectivity into the view model; every click gate, the refresh paths and paging
        // read that value.
        setupNetworkObservation();
        setupBackPressed();

        // Setup SwipeRefreshLayout
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.app_green);
        // The spinner is stopped immediately because the shimmer shows progress instead;
        // refreshFeedAndProfile resets paging and reloads the profile before the feed.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            Boolean isNetwork = viewModel.getIsNetworkAvailable().getValue();
            if (Boolean.FALSE.equals(isNetwork)) {
                swipeRefreshLayout.setRefreshing(false);
                showCustomToast("Unable to Refresh");
                return;
            }
            refreshFeedAndProfile();
            swipeRefreshLayout.setRefreshing(false);
        });

        // A post created successfully triggers a feed-only refresh; the profile is not reloaded.
        createPostLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        refreshFeed();
                    }
                });

        // An OK result from the profile screen reloads both profile and feed; the profile fetch
        // downloads the avatar again if its URL changed.
        profileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        loadCachedImageIfExists();
                        refreshFeedAndProfile();
                    }
                });

        notificationLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                });

        // The result only matters on denial, which gets a toast; notifyNotification checks the
        // grant again before each post.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (!isGranted) {
                        showCustomToast("Notifications permission denied. You won't see realtime alerts.");
                    }
                });

        // Runs after every launcher is registered; the feed load starts here, either through the
        // profile fetch or from state that is already loaded.
        handleInitialSession();

        checkNotificationPermission();

        findViewById(R.id.filter_icon).setOnClickListener(v -> {
            if (isGuest)
                showGuestAuthDialog();
            else
                showFilterBottomSheet();
        });

        // Search bar handler
        findViewById(R.id.search_bar_container).setOnClickListener(v -> {
            if (isGuest) {
                showGuestDialog();
            } else {
                android.content.Intent intent = new android.content.Intent(this,
                        com.app.campusconnect.search.SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Notification bell handler
        findViewById(R.id.notification_container).setOnClickListener(v -> {
            if (isGuest) {
                showGuestDialog();
            } else {
                android.content.Intent intent = new android.content.Intent(this, NotificationActivity.class);
                notificationLauncher.launch(intent);
            }
        });

        // Trending / Leaderboard handler (Available for Guests)
        findViewById(R.id.nav_leaderboard).setOnClickListener(v -> {
            Boolean isNetwork = viewModel.getIsNetworkAvailable().getValue();
            if (Boolean.FALSE.equals(isNetwork)) {
                showCustomToast("Unable to Open Leaderboard");
                return;
            }
            android.content.Intent intent = new android.content.Intent(this, LeaderboardActivity.class);
            startActivity(intent);
        });

        // Opens post creation through createPostLauncher, which refreshes the feed when the screen
        // returns OK.
        findViewById(R.id.icon_2).setOnClickListener(v -> {
            if (isGuest) {
                showGuestDialog();
            } else {
                Boolean isNetwork = viewModel.getIsNetworkAvailable().getValue();
                if (Boolean.FALSE.equals(isNetwork)) {
                    showCustomToast("Unable to Create");
                    return;
                }
                Intent intent = new Intent(MainActivity.this, CreatePostActivity.class);
                createPostLauncher.launch(intent);
            }
        });

        // Navigation Chat click
        findViewById(R.id.nav_chat).setOnClickListener(v -> {
            if (isGuest) {
                showGuestDialog();
            } else {
                Boolean isNetwork = viewModel.getIsNetworkAvailable().getValue();
                if (Boolean.FALSE.equals(isNetwork)) {
                    showCustomToast("Unable to open chat");
                    return;
                }
                Intent intent = new Intent(this, com.app.campusconnect.chat.ConversationListActivity.class);
                startActivity(intent);
            }
        });

        // Navigation Profile click
        navProfile.setOnClickListener(v -> {
            if (isGuest) {
                showGuestDialog();
            } else {
                Boolean isNetwork = viewModel.getIsNetworkAvailable().getValue();
                if (Boolean.FALSE.equals(isNetwork)) {
                    showCustomToast("Unable to Visit");
                    return;
                }
                Intent intent = new Intent(this, UserProfileActivity.class);
                // The profile screen is opened for the signed-in user's own id.
                intent.putExtra("user_id", tokenManager.getUserId());
                profileLauncher.launch(intent);
            }
        });

        navSignupContainer.setOnClickListener(v -> {
            startActivity(new Intent(this, com.app.campusconnect.auth.SignupActivity.class));
        });

        viewModel.getPostList().observe(this, posts -> {
            // CRITICAL: Only update if state is loaded to prevent empty list overwrite
            // from late RPCs
            if (posts != null && Boolean.TRUE.equals(viewModel.getIsStateLoaded().getValue())) {
                // Posted to the list's queue so the adapter is not changed while the list is in
                // the middle of a layout or scroll callback, and the empty-state check then sees
                // the new item count.
                rvFeed.post(() -> {
                    feedAdapter.updateList(posts);
                    updateEmptyState();
                });
            }
        });

        // Second half of the start sequence: once state is loaded, posts already held by the view
        // model are shown directly; otherwise the first page is fetched, unless a fetch is running
        // or a page has already set the paging cursor.
        viewModel.getIsStateLoaded().observe(this, isLoaded -> {
            if (isLoaded) {
                List<Post> posts = viewModel.getPostList().getValue();
                if (posts != null && !posts.isEmpty()) {
                    rvFeed.post(() -> {
                        feedAdapter.updateList(posts);
                        updateEmptyState();
                    });
                    stopShimmerAndShowFeed();
                } else if (!viewModel.isLoading() && lastCreatedAt == null) {
                    fetchFeedBundle();
                }
            }
        });

        if (!isGuest) {
            // Unread counts come from the notification repository; updateNotificationBadge applies
            // the 99+ cap.
            notificationRepository.getUnreadCount().observe(this, count -> {
                if (count == localNotificationCount)
                    return;
                localNotificationCount = count;
                updateNotificationBadge(count);
            });

            // Combined Chat Unread Dot
            chatRepository.getTotalUnreadCountLiveData().observe(this, count -> {
                if (chatUnreadDot != null) {
                    chatUnreadDot.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            });

            // Listen for real-time messages to trigger local notifications
            chatRepository.getNewMessageLiveData().observe(this, message -> {
                if (message == null)
                    return;

                // Don't notify if the user is currently in that chat
                if (chatRepository.getCurrentConversationId() != null &&
                        chatRepository.getCurrentConversationId().equals(message.getConversationId())) {
                    return;
                }

                // Otherwise look up the sender and show a notification
                fetchSenderAndShowNotification(message);
            });
        }

        // Signed-in users may get an announcement; guests get the sign-in prompt once per launch,
        // 500 ms after create, and the resume timer repeats it later.
        if (!isGuest) {
            announcementManager.checkAndShowAnnouncement();
        } else if (!hasShownInitialGuestDialog) {
            hasShownInitialGuestDialog = true;
            new Handler(Looper.getMainLooper()).postDelayed(this::showGuestAuthDialog, 500);
        }
    }

    /**
     * Creates the announcement manager before onCreate's last step uses it; both listener
     * callbacks are left empty.
     */
    private void setupAnnouncementManager() {
        announcementManager = new AnnouncementManager(this);
        announcementManager.setAnnouncementListener(new AnnouncementManager.AnnouncementListener() {
            @Override
            public void onAnnouncementResult(boolean showed) {
            }

            @Override
            public void onAnnouncementDismissed() {
            }
        });
    }

    /**
     * Reads the extras a tapped push notification leaves on the launch intent and opens the
     * matching screen: deletions go to the deleting user's profile, likes, comments and saves to
     * the post, follows to the follower's profile, and messages to the chat. Missing or empty ids,
     * or an unknown type, leave the user on the feed.
     */
    private void handleNotificationRouting(Intent intent) {
        if (intent == null)
            return;
        String type = intent.getStringExtra("type");
        String body = intent.getStringExtra("body");

        Log.d(TAG, "Notification Routing - type: " + type + ", body: " + body);

        // A deletion is detected by its type or by a "deleted your post" body
        boolean isDeletion = "deletion".equals(type) ||
                (body != null && body.toLowerCase().contains("deleted your post"));

        Intent target = null;

        if (isDeletion) {
            String senderId = intent.getStringExtra("sender_id");
            if (senderId != null && !senderId.isEmpty()) {
                // If a post is deleted, redirect to the person who deleted it
                target = new Intent(this, com.app.campusconnect.profile.UserProfileActivity.class);
                target.putExtra("user_id", senderId);
            }
        } else if (type != null) {
            // Any type outside these cases falls through with no target.
            switch (type) {
                case "like":
                case "comment":
                case "save":
                    String postId = intent.getStringExtra("post_id");
                    if (postId != null && !postId.isEmpty()) {
                        target = new Intent(this, PostDetailActivity.class);
                        target.putExtra("post_id", postId);
                    }
                    break;
                case "follow":
                    String followSenderId = intent.getStringExtra("sender_id");
                    if (followSenderId != null && !followSenderId.isEmpty()) {
                        target = new Intent(this, UserProfileActivity.class);
                        target.putExtra("user_id", followSenderId);
                    }
                    break;
                case "message":
                    String conversationId = intent.getStringExtra("conversation_id");
                    String senderId = intent.getStringExtra("sender_id");
                    if (conversationId != null && !conversationId.isEmpty()) {
                        target = new Intent(this, com.app.campusconnect.chat.ChatActivity.class);
                        target.putExtra("conversation_id", conversationId);
                        target.putExtra("other_user_id", senderId);
                    }
                    break;
            }
        }

        if (target != null) {
            // NEW_TASK lets the start go through from this context, and CLEAR_TOP removes
            // activities above an existing instance of the target in the task.
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(target);
        }

        // Consume the extras so they don't trigger again
        intent.removeExtra("type");
        intent.removeExtra("body");
    }

    /**
     * Toggles between the avatar and the signup entry in the footer according to the guest flag
     * fixed in onCreate.
     */
    private void updateProfileNavUi() {
        if (isGuest) {
            navProfile.setVisibility(View.GONE);
            navSignupContainer.setVisibility(View.VISIBLE);
        } else {
            navProfile.setVisibility(View.VISIBLE);
            navSignupContainer.setVisibility(View.GONE);
        }
    }

    // Guest gate dialog
    public void showGuestDialog() {
        showGuestAuthDialog();
    }

    /**
     * Builds a fresh dialog each time unless one is already showing, so repeated triggers never
     * stack prompts. Sign up and log in close it before opening their screens, and later only
     * closes it.
     */
    public void showGuestAuthDialog() {
        if (currentGuestDialog != null && currentGuestDialog.isShowing())
            return;

        currentGuestDialog = new android.app.Dialog(this);
        currentGuestDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        currentGuestDialog.setContentView(R.layout.dialog_guest_auth);

        if (currentGuestDialog.getWindow() != null) {
            currentGuestDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            // Size the dialog to 85% of the screen width
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            // For example, on a 1080-pixel-wide screen the dialog is 918 pixels wide, with its
            // height fitting the content.
            currentGuestDialog.getWindow().setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            android.view.WindowManager.LayoutParams params = currentGuestDialog.getWindow().getAttributes();
            params.gravity = android.view.Gravity.CENTER;
            currentGuestDialog.getWindow().setAttributes(params);
        }

        currentGuestDialog.findViewById(R.id.btn_signup).setOnClickListener(v -> {
            currentGuestDialog.dismiss();
            startActivity(new Intent(this, com.app.campusconnect.auth.SignupActivity.class));
        });

        currentGuestDialog.findViewById(R.id.btn_login).setOnClickListener(v -> {
            currentGuestDialog.dismiss();
            startActivity(new Intent(this, com.app.campusconnect.auth.LoginActivity.class));
        });

        currentGuestDialog.findViewById(R.id.btn_later).setOnClickListener(v -> {
            currentGuestDialog.dismiss();
        });

        currentGuestDialog.show();
    }

    /**
     * Restarts the repeating prompt: any pending run is cancelled first, so calling this on every
     * resume leaves a single chain. The first prompt appears one interval after the resume, and
     * each run reposts itself only while the user is a guest and the activity is alive.
     */
    private void startGuestDialogTimer() {
        if (!isGuest)
            return;
        stopGuestDialogTimer();

        guestDialogRunnable = new Runnable() {
            @Override
            public void run() {
                if (isGuest && !isFinishing() && !isDestroyed()) {
                    showGuestAuthDialog();
                    guestDialogHandler.postDelayed(this, GUEST_DIALOG_INTERVAL);
                }
            }
        };
        guestDialogHandler.postDelayed(guestDialogRunnable, GUEST_DIALOG_INTERVAL);
    }

    /**
     * Removing this one runnable ends the whole chain, since every run reposts the same object.
     */
    private void stopGuestDialogTimer() {
        if (guestDialogRunnable != null) {
            guestDialogHandler.removeCallbacks(guestDialogRunnable);
        }
    }
    /**
     * On Android 8 (API 26) and later, registers two high-importance channels, general alerts and
     * chat, both with lights, vibration and launcher badges; older versions have no channels, so
     * nothing is done there.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationManager notificationManager = getSystemService(android.app.NotificationManager.class);
            if (notificationManager != null) {
                // 1. General Channel
                CharSequence name = "Campus Connect Notifications";
                String description = "Real-time alerts for likes, comments, and follows";
                int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
                android.app.NotificationChannel channel = new android.app.NotificationChannel(CHANNEL_ID, name,
                        importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.setLightColor(android.graphics.Color.BLUE);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);

                // 2. Chat Channel
                CharSequence chatName = "Chat Messages";
                String chatDescription = "Instant messages from other students";
                android.app.NotificationChannel chatChannel = new android.app.NotificationChannel(CHAT_CHANNEL_ID,
                        chatName, android.app.NotificationManager.IMPORTANCE_HIGH);
                chatChannel.setDescription(chatDescription);
                chatChannel.enableLights(true);
                chatChannel.setLightColor(android.graphics.Color.CYAN);
                chatChannel.enableVibration(true);
                chatChannel.setShowBadge(true);

                notificationManager.createNotificationChannel(chatChannel);
            }
        }
    }

    /**
     * Looks up the sender's name and avatar, then posts the chat notification; a failed,
     * unsuccessful or empty lookup still notifies, titled New Message and without an avatar. A
     * message for the conversation currently open returns without any notification.
     */
    private void fetchSenderAndShowNotification(com.app.campusconnect.chat.model.Message message) {
        if (chatRepository.getCurrentConversationId() != null &&
                chatRepository.getCurrentConversationId().equals(message.getConversationId())) {
            return;
        }

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        // A missing token falls back to the key as the bearer value.
        String bearer = (token != null) ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        // The eq. prefix builds an equality filter on the sender id in the REST query syntax, and
        // only name and avatar_url are requested.
        dbApi.getUserProfile(SUPABASE_KEY, bearer, "eq." + message.getSenderId(), "name,avatar_url")
                .enqueue(new retrofit2.Callback<List<UserProfile>>() {
                    @Override
                    public void onResponse(retrofit2.Call<List<UserProfile>> call,
                            retrofit2.Response<List<UserProfile>> response) {
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            UserProfile sender = response.body().get(0);
                            showChatNotification(message, sender.getName(), sender.getAvatarUrl());
                        } else {
                            showChatNotification(message, "New Message", null);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<List<UserProfile>> call, Throwable t) {
                        showChatNotification(message, "New Message", null);
                    }
                });
    }

    /**
     * Tapping the notification or its Reply action opens the chat screen for the conversation. The
     * conversation id's hash serves as both the pending intent request code and the notification
     * id, so a newer message in the same conversation replaces the earlier notification and
     * refreshes its intent extras, while other conversations get their own.
     */
    private void showChatNotification(com.app.campusconnect.chat.model.Message message, String senderName,
            String avatarUrl) {
        android.content.Intent intent = new android.content.Intent(this,
                com.app.campusconnect.chat.ChatActivity.class);
        intent.putExtra("conversation_id", message.getConversationId());
        intent.putExtra("other_user_id", message.getSenderId());
        intent.putExtra("other_user_name", senderName);
        // CLEAR_TOP removes activities above an existing chat screen in the task instead of
        // stacking another one on them.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);

        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(
                this,
                message.getConversationId().hashCode(),
                intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this,
                CHAT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_chat_bubble_outline)
                .setColor(getResources().getColor(R.color.primary_blue))
                .setContentTitle(senderName)
                .setContentText(message.getMessage())
                .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(message.getMessage()))
                .setAutoCancel(true)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL); // Sound + Vibrate + Lights

        // Add Reply Action
        builder.addAction(new androidx.core.app.NotificationCompat.Action.Builder(
                R.drawable.ic_chat_bubble_outline,
                "Reply",
                pendingIntent).build());

        // With an avatar, the notification is posted only after Glide delivers the round bitmap or
        // fails; a load cleared before either outcome posts nothing.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            Glide.with(this).asBitmap().load(avatarUrl).circleCrop().into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    builder.setLargeIcon(resource);
                    notifyNotification(message.getConversationId().hashCode(), builder.build());
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    notifyNotification(message.getConversationId().hashCode(), builder.build());
                }
            });
        } else {
            notifyNotification(message.getConversationId().hashCode(), builder.build());
        }
    }

    /**
     * On Android 13 (API 33) and later, a post without the POST_NOTIFICATIONS grant is skipped
     * silently; older versions need no runtime grant.
     */
    private void notifyNotification(int id, android.app.Notification notification) {
        androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat
                .from(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        notificationManager.notify(id, notification);
    }

    /**
     * Posts a general alert under the app name that reopens this activity with CLEAR_TOP.
     */
    public void showNotification(String message) {
        android.content.Intent intent = new android.content.Intent(this, MainActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);

        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(
                this,
                0,
                intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

        // Built with NotificationCompat with high priority
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this,
                CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getResources().getColor(R.color.primary_blue))
                .setContentTitle("Campus Connect")
                .setContentText(message)
                .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_EVENT)
                .setContentIntent(pendingIntent)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL); // Sound + Vibrate + Lights

        androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat
                .from(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Use a unique ID based on time to avoid overwriting multiple notifications
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Asks on API 33 and later whenever the grant is missing, which happens on each create until
     * the user grants it.
     */
    private void checkNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * The first Back press arms a two-second window and shows a toast; a second press inside it
     * finishes this activity and every activity below it in the task. After 2000 ms a posted reset
     * disarms the window.
     */
    private void setupBackPressed() {
        androidx.activity.OnBackPressedCallback callback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (doubleBackToExitPressedOnce) {
                    finishAffinity();
                    return;
                }

                doubleBackToExitPressedOnce = true;
                showCustomToast("Press again to exit");

                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false,
                        2000);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Shows the empty-feed layout only when the adapter is empty, nothing is loading, no error is
     * shown and state is loaded, and only after a one-second delay, so a brief empty list between
     * a clear and the next page does not flash the empty screen. Any other call cancels the
     * pending switch and hides the empty layout.
     */
    private void updateEmptyState() {
        boolean isShimmering = shimmerFrameLayout != null && shimmerFrameLayout.getVisibility() == View.VISIBLE;
        // A visible shimmer counts as loading even when the view model's flag is already clear.
        boolean isLoading = viewModel.isLoading() || isShimmering;

        if (feedAdapter.getItemCount() == 0 && !isLoading && errorLayout.getVisibility() == View.GONE
                && Boolean.TRUE.equals(viewModel.getIsStateLoaded().getValue())) {
            if (emptyStateRunnable != null) {
                emptyStateHandler.removeCallbacks(emptyStateRunnable);
            }

            emptyStateRunnable = () -> {
                emptyFeedLayout.setVisibility(View.VISIBLE);
                rvFeed.setVisibility(View.GONE);
            };
            emptyStateHandler.postDelayed(emptyStateRunnable, 1000);
        } else {
            if (emptyStateRunnable != null) {
                emptyStateHandler.removeCallbacks(emptyStateRunnable);
            }
            emptyFeedLayout.setVisibility(View.GONE);

            // Ensure feed is visible when we have items or are still loading
            // (Only show if NOT shimmering and no error is shown)
            if (!isShimmering && errorLayout.getVisibility() == View.GONE) {
                rvFeed.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Defaults match a fresh install: intelligent filter on, manual choices All, sort Latest, and
     * nothing applied.
     */
    private void loadFilterState() {
        isIntelligentFilterOn = sharedPreferences.getBoolean("isIntelligentFilterOn", true);
        selectedDepartment = sharedPreferences.getString("selectedDepartment", "All");
        selectedYear = sharedPreferences.getString("selectedYear", "All");
        selectedSemester = sharedPreferences.getString("selectedSemester", "All");
        selectedSort = sharedPreferences.getString("selectedSort", "Latest");
        userHasAppliedFilter = sharedPreferences.getBoolean("userHasAppliedFilter", false);
    }

    /**
     * Written with apply, which updates the in-memory preferences at once and the disk copy in the
     * background; loadFilterState reads the same keys.
     */
    private void saveFilterState() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isIntelligentFilterOn", isIntelligentFilterOn);
        editor.putString("selectedDepartment", selectedDepartment);
        editor.putString("selectedYear", selectedYear);
        editor.putString("selectedSemester", selectedSemester);
        editor.putString("selectedSort", selectedSort);
        editor.putBoolean("userHasAppliedFilter", userHasAppliedFilter);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A guest gets the sign-in reminder every interval while the feed is in front; onPause
        // stops it.
        startGuestDialogTimer();
        if (isFirstResume) {
            isFirstResume = false;
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopGuestDialogTimer();
    }

    /**
     * Counts above 99 show as 99+, so 150 shows 99+; zero or less hides the badge.
     */
    private void updateNotificationBadge(int count) {
        if (count > 0) {
            unreadCountBadge.setVisibility(View.VISIBLE);
            unreadCountBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            unreadCountBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the overlay in over 300 ms, holds it for two seconds after the fade ends, then fades
     * it out over 300 ms and hides it, about 2.6 seconds in all. A call while it is still visible
     * is ignored, so the text cannot change mid-display.
     */
    public void showRefreshFailureOverlay(String message) {
        if (refreshFailureOverlay.getVisibility() == View.VISIBLE)
            return;
        if (tvFailureMessage != null)
            tvFailureMessage.setText(message);
        refreshFailureOverlay.setAlpha(0f);
        refreshFailureOverlay.setVisibility(View.VISIBLE);
        refreshFailureOverlay.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        refreshFailureOverlay.postDelayed(() -> {
                            refreshFailureOverlay.animate()
                                    .alpha(0f)
                                    .setDuration(300)
                                    .setListener(new android.animation.AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(android.animation.Animator animation) {
                                            refreshFailureOverlay.setVisibility(View.GONE);
                                        }
                                    })
                                    .start();
                        }, 2000);
                    }
                })
                .start();
    }

    /**
     * Fetches one feed page plus the user's liked, saved and followed ids in a single call, marks
     * each post, merges the page into the view model's list and moves the paging cursor. The
     * loading flag stops overlapping fetches from the scroll listener and the state observer;
     * every exit after it is set clears it, here, in finishLoading or in handleFetchError.
     */
    private void fetchFeedBundle() {
        if (viewModel.isLoading()) {
            return;
        }
        viewModel.setLoading(true);

        Boolean isNetwork = viewModel.getIsNetworkAvailable().getValue();
        if (Boolean.FALSE.equals(isNetwork)) {
            viewModel.setLoading(false);
            return;
        }

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        // An absent or empty token falls back to the key as the bearer value.
        String bearer = (token != null && !token.isEmpty()) ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        String userId = tokenManager.getUserId();
        java.util.Map<String, String> body = new java.util.HashMap<>();
        // Guests have no user id, so no user_uuid is sent and the id lists in the answer are the
        // server's response for an anonymous request.
        if (userId != null && !userId.isEmpty()) {
            body.put("user_uuid", userId);
        }

        // Without a cursor the server returns the first page; with one it returns the page that
        // follows that created time.
        if (lastCreatedAt != null) {
            body.put("p_last_created_at", lastCreatedAt);
        }

        // Intelligent mode sends the profile's department and year as p_department and p_user_year
        // and ignores the manual choices; an empty department or a year of 0 is left out. Manual
        // mode sends only choices other than All, as p_department, p_year and p_semester, and only
        // after Apply.
        if (isIntelligentFilterOn) {
            if (currentUserDepartment != null && !currentUserDepartment.isEmpty())
                body.put("p_department", currentUserDepartment);
            if (currentUserYear != null && currentUserYear > 0)
                body.put("p_user_year", String.valueOf(currentUserYear));
        } else {
            if (userHasAppliedFilter) {
                if (!selectedDepartment.equals("All"))
                    body.put("p_department", selectedDepartment);
                if (!selectedYear.equals("All"))
                    body.put("p_year", selectedYear);
                if (!selectedSemester.equals("All"))
                    body.put("p_semester", selectedSemester);
            }
        }

        // The sort label is turned into its code; a label with no match in PostConstants.SORTS is
        // sent as All.
        String dbSort = resolveDbValueFromLabel(selectedSort, PostConstants.SORTS);
        body.put("p_sort", dbSort);

        dbApi.getFeedBundle(SUPABASE_KEY, bearer, body).enqueue(new retrofit2.Callback<java.util.Map<String, Object>>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(retrofit2.Call<java.util.Map<String, Object>> call,
                    retrofit2.Response<java.util.Map<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        java.util.Map<String, Object> bundle = response.body();
                        // The untyped map values are written back to JSON and parsed with a
                        // TypeToken, turning Gson's generic maps and lists into Post objects and
                        // string lists.
                        List<Post> posts = gson.fromJson(gson.toJson(bundle.get("posts")),
                                new TypeToken<List<Post>>() {
                                }.getType());
                        // A missing id list parses to null and makes the HashSet constructor
                        // throw, which the catch below turns into a fetch error.
                        Set<String> likedIds = new HashSet<>(gson.fromJson(gson.toJson(bundle.get("liked_posts")),
                                new TypeToken<List<String>>() {
                                }.getType()));
                        Set<String> savedIds = new HashSet<>(gson.fromJson(gson.toJson(bundle.get("saved_posts")),
                                new TypeToken<List<String>>() {
                                }.getType()));
                        Set<String> followingIds = new HashSet<>(
                                gson.fromJson(gson.toJson(bundle.get("following_ids")),
                                        new TypeToken<List<String>>() {
                                        }.getType()));

                        // Update ViewModel immediately
                        viewModel.setLikedPostIds(likedIds);
                        viewModel.setSavedPostIds(savedIds);
                        viewModel.setFollowingUserIds(followingIds);
                        // Persists the fresh sets so restoreStateFromCache on the next launch
                        // starts with them before the network answers.
                        cacheState();

                        if (posts != null) {
                            for (Post p : posts) {
                                if (p != null && p.getId() != null) {
                                    // Ids are trimmed and lower-cased before lookup, so only set
                                    // entries in lower case can match.
                                    String pid = p.getId().trim().toLowerCase();
                                    boolean isLiked = likedIds.contains(pid);
                                    boolean isSaved = savedIds.contains(pid);

                                    p.setLiked(isLiked);
                                    p.setSaved(isSaved);

                                    // If server says liked but count says 0, fix locally
                                    if (isLiked && p.getLikeCount() == 0)
                                        p.setLikeCount(1);
                                    if (isSaved && p.getSaveCount() == 0)
                                        p.setSaveCount(1);

                                    // Author ids are matched against the followed set the same
                                    // way, trimmed and lower-cased.
                                    if (p.getUserId() != null) {
                                        p.setFollowing(followingIds.contains(p.getUserId().trim().toLowerCase()));
                                    }
                                }
                            }
                        }

                        // Merge Logic
                        if (posts == null)
                            posts = new java.util.ArrayList<>();
                        java.util.List<Post> currentPosts = new java.util.ArrayList<>();
                        if (viewModel.getPostList().getValue() != null) {
                            currentPosts.addAll(viewModel.getPostList().getValue());
                        }

                        // A LinkedHashMap keyed by post id keeps first-insertion order: posts
                        // already listed stay in place, new ids append at the end, and a repeated
                        // id is replaced in its old slot by the fresh copy. For example, current
                        // A, B, C and page C, D give A, B, C (fresh), D. Null entries and posts
                        // without ids are dropped.
                        java.util.Map<String, Post> mergeMap = new java.util.LinkedHashMap<>(
                                currentPosts.size() + posts.size());
                        for (Post p : currentPosts) {
                            if (p != null && p.getId() != null)
                                mergeMap.put(p.getId(), p);
                        }
                        for (Post p : posts) {
                            if (p != null && p.getId() != null)
                                mergeMap.put(p.getId(), p);
                        }

                        java.util.List<Post> mergedList = new java.util.ArrayList<>(mergeMap.values());
                        viewModel.setPosts(mergedList);

                        // An empty page keeps the previous cursor; otherwise the last post's
                        // created time is sent as p_last_created_at on the next request.
                        if (!posts.isEmpty()) {
                            lastCreatedAt = posts.get(posts.size() - 1).getCreatedAt();
                        }
                        // For example, a page of 7 posts is under the 20 expected, so the scroll
                        // listener stops asking for more.
                        if (posts.size() < POSTS_PER_PAGE) {
                            viewModel.setLastPage(true);
                        }
                        viewModel.setStateLoaded(true); // Mark that logic is ready
                        finishLoading();
                    } catch (Exception e) {
                        Log.e(TAG, "Feed parse error", e);
                        handleFetchError(true);
                    }
                } else {
                    handleFetchError(true);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<java.util.Map<String, Object>> call, Throwable t) {
                Log.e(TAG, "Feed network error", t);
                handleFetchError(true);
            }
        });
    }

    /**
     * Starts the initialization sequence.
     * Restores cached engagement state, then either starts loading the profile and
     * feed or shows the offline state.
     */
    private void handleInitialSession() {
        // Immediate recovery from cache for an instant feed
        restoreStateFromCache();

        // Online, the shimmer runs until the profile fetch marks state loaded, which leads to the
        // first feed fetch. Offline with state already loaded, as when the view model outlives a
        // rotation, the held feed shows; otherwise the offline error does.
        if (networkStateManager.isCurrentlyConnected()) {
            startShimmer();
            fetchCurrentUserProfile();
        } else if (Boolean.TRUE.equals(viewModel.getIsStateLoaded().getValue())) {
            stopShimmerAndShowFeed();
        } else {
            showInitialOfflineState();
        }
    }

    /**
     * Stores the three id sets as JSON under fixed keys in the StateCache preferences;
     * restoreStateFromCache reads the same keys back.
     */
    private void cacheState() {
        SharedPreferences prefs = getSharedPreferences("StateCache", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();

        editor.putString("likedPostIds", gson.toJson(viewModel.getLikedPostIds()));
        editor.putString("followingUserIds", gson.toJson(viewModel.getFollowingUserIds()));
        editor.putString("savedPostIds", gson.toJson(viewModel.getSavedPostIds()));
        editor.apply();
    }

    /**
     * A key never written leaves the matching view model set as it is; stored sets are read back
     * as Set<String>.
     */
    private void restoreStateFromCache() {
        SharedPreferences prefs = getSharedPreferences("StateCache", MODE_PRIVATE);
        Gson gson = new Gson();

        String likedJson = prefs.getString("likedPostIds", null);
        String followJson = prefs.getString("followingUserIds", null);
        String savedJson = prefs.getString("savedPostIds", null);

        if (likedJson != null) {
            java.util.Set<String> likedIds = gson.fromJson(likedJson, new TypeToken<java.util.Set<String>>() {
            }.getType());
            viewModel.setLikedPostIds(likedIds);
        }
        if (followJson != null) {
            java.util.Set<String> followIds = gson.fromJson(followJson, new TypeToken<java.util.Set<String>>() {
            }.getType());
            viewModel.setFollowingUserIds(followIds);
        }
        if (savedJson != null) {
            java.util.Set<String> savedIds = gson.fromJson(savedJson, new TypeToken<java.util.Set<String>>() {
            }.getType());
            viewModel.setSavedPostIds(savedIds);
        }
    }

    /**
     * Called only for a launch that is offline with no loaded state; the retry button hides it and
     * reloads once the network is back.
     */
    private void showInitialOfflineState() {
        rvFeed.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        emptyFeedLayout.setVisibility(View.GONE);

        TextView tvError = errorLayout.findViewById(R.id.tv_error_message);
        if (tvError != null) {
            tvError.setText("You are offline. Please check your connection.");
        }
    }

    /**
     * Mirrors connectivity into the view model. On each online report, a signed-in user's unread
     * count is synced and any listener not yet started is started. After an offline spell recorded
     * by the view model, the overlay says the connection is restored and the profile is fetched if
     * state never loaded, or the feed and profile reload if the feed is empty or showing an error.
     */
    private void setupNetworkObservation() {
        networkStateManager.startObserving();
        networkStateManager.networkStatus.observe(this, isOnline -> {
            viewModel.setNetworkAvailable(isOnline);

            if (isOnline) {
                // Start listening when online if not already started
                if (!isGuest) {
                    if (notificationRepository != null) {
                        notificationRepository.syncUnreadCountOnce();
                    }
                    if (notificationRepository != null && !notificationListeningStarted) {
                        notificationRepository.startListening();
                        notificationListeningStarted = true;
                    }

                    if (chatRepository != null && !chatRealtimeStarted) {
                        chatRepository.startRealtime();
                        chatRealtimeStarted = true;
                    }
                }
                if (viewModel.wasOffline()) {
                    viewModel.setWasOffline(false);
                    showRefreshFailureOverlay("Connection restored");
                    if (!Boolean.TRUE.equals(viewModel.getIsStateLoaded().getValue())) {
                        fetchCurrentUserProfile();
                    } else {
                        // Only refresh if data doesn't exist or there was an error
                        if (viewModel.getPostList().getValue() == null || viewModel.getPostList().getValue().isEmpty()
                                || errorLayout.getVisibility() == View.VISIBLE) {
                            errorLayout.setVisibility(View.GONE);
                            refreshFeedAndProfile();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending empty-state switch so it cannot touch views after destruction.
        emptyStateHandler.removeCallbacksAndMessages(null);
        if (!isGuest) {
        }
        // The countdown tick and the delayed exam re-check are removed so neither runs against a
        // destroyed instance.
        if (timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        if (examRescheduleRunnable != null) {
            examRescheduleHandler.removeCallbacks(examRescheduleRunnable);
        }
        // Its one worker thread would otherwise outlive this instance.
        diskExecutor.shutdown();
    }

    /**
     * Every exit path, including offline, no user id and failure, ends by marking the state
     * loaded, unless the answer finds this instance destroyed. That unblocks the feed fetch in the
     * isStateLoaded observer even when the profile cannot be read.
     */
    private void fetchCurrentUserProfile() {
        if (Boolean.FALSE.equals(viewModel.getIsNetworkAvailable().getValue())) {
            viewModel.setStateLoaded(true);
            return;
        }

        String userId = tokenManager.getUserId();
        // With no user id there are no profile values, so the feed loads with no intelligent
        // filters.
        if (userId == null) {
            viewModel.setStateLoaded(true);
            return;
        }

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        String bearer = (token != null) ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        // The eq. filter selects the user's own row; department and year feed the intelligent
        // filter and the exam check, and role is stored in the token manager.
        dbApi.getUserProfile(SUPABASE_KEY, bearer, "eq." + userId, "id,name,avatar_url,department,year,role")
                .enqueue(new retrofit2.Callback<List<UserProfile>>() {
                    @Override
                    public void onResponse(retrofit2.Call<List<UserProfile>> call,
                            retrofit2.Response<List<UserProfile>> response) {
                        // An answer that arrives after a rotation or exit destroyed this instance
                        // is left to the current one, which loads its own.
                        if (isDestroyed()) return;
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            UserProfile user = response.body().get(0);
                            android.util.Log.d("PROFILE_DEBUG", "Avatar URL = " + user.getAvatarUrl());

                            if (user != null) {
                                String avatarUrl = user.getAvatarUrl();
                                // A URL different from the one recorded with the cached file
                                // triggers a new download; an equal one reuses the file already
                                // saved.
                                String cachedUrl = profilePrefs.getString(KEY_CACHED_IMAGE_URL, "");

                                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                                    if (!avatarUrl.equals(cachedUrl)) {
                                        downloadAndCacheProfileImage(avatarUrl);
                                    } else {
                                        loadCachedImageIfExists();
                                    }
                                } else {
                                    handleProfileImage(null);
                                }
                                // Kept for the intelligent filter of the following feed fetch and
                                // for the exam check below.
                                currentUserDepartment = user.getDepartment() != null ? user.getDepartment() : "";
                                currentUserYear = user.getYear();

                                tokenManager.saveUserRole(user.getRole());

                                // Runs after department and year are set, since the exam lookup
                                // needs both.
                                checkExamMode();
                            }
                        }
                        // Set even for an empty or unsuccessful answer, so the feed still loads
                        // without profile values.
                        viewModel.setStateLoaded(true);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<List<UserProfile>> call, Throwable t) {
                        viewModel.setStateLoaded(true);
                    }
                });
    }

    /**
     * Queries the exam configuration for the user's department and derived semester; only the
     * first matching row is used, and the dialog shows when that row asks for it. Nothing is done
     * without a department or before the snooze time set by the dialog.
     */
    private void checkExamMode() {
        if (currentUserDepartment == null || currentUserDepartment.isEmpty()) {
            return;
        }

        if (System.currentTimeMillis() < nextExamDialogTime) {
            return; // Still waiting for timer
        }

        // The semester is estimated as twice the year, the even semester of that year: year 3
        // gives semester 6, and an unknown year gives 1.
        int semester = 1;
        if (currentUserYear != null && currentUserYear > 0) {
            semester = currentUserYear * 2;
        }

        final int finalSemester = semester;

        RetrofitClient.getDatabaseApi()
                .getExamConfig(
                        getString(R.string.supabase_api_key),
                        "Bearer " + getString(R.string.supabase_api_key),
                        "eq." + currentUserDepartment.toLowerCase(),
                        "eq." + finalSemester,
                        "eq.true",
                        "*")
                .enqueue(new retrofit2.Callback<List<ExamConfig>>() {
                    @Override
                    public void onResponse(retrofit2.Call<List<ExamConfig>> call,
                            retrofit2.Response<List<ExamConfig>> response) {
                        // An answer reaching a destroyed instance is dropped, since a dialog
                        // cannot be shown on it.
                        if (isDestroyed()) return;
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            ExamConfig config = response.body().get(0);
                            if (config.showDialog) {
                                showExamActivatedDialog(config, finalSemester);
                            }
                        }
                    }

                    // Failures are ignored and no retry is scheduled, so the check runs again only
                    // on the next profile fetch or a scheduled re-check.
                    @Override
                    public void onFailure(retrofit2.Call<List<ExamConfig>> call, Throwable t) {
                    }
                });
    }

    /**
     * Resets the click flag, fills title and message from the configuration when present, keeping
     * the layout's text otherwise, and starts the countdown to the scheduled time. Entering exam
     * mode passes department, semester and exam type to the exam screen; dismissing snoozes for 15
     * minutes; closing any other way snoozes for 30.
     */
    private void showExamActivatedDialog(ExamConfig config, int semester) {
        examDialogButtonClicked = false;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_exam_activated);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);

        if (config.dialogTitle != null) {
            tvTitle.setText(config.dialogTitle);
        }
        if (config.dialogMessage != null) {
            tvMessage.setText(config.dialogMessage);
        }

        setupDialogTimer(dialog, config.scheduleAt);

        dialog.findViewById(R.id.btnEnterExamMode).setOnClickListener(v -> {
            examDialogButtonClicked = true;
            dialog.dismiss();
            Intent intent = new Intent(this, com.app.campusconnect.exam.ExamModeActivity.class);
            intent.putExtra("department", currentUserDepartment);
            intent.putExtra("semester", semester);
            intent.putExtra("exam_type", config.examType);
            startActivity(intent);
        });

        dialog.findViewById(R.id.btnDismiss).setOnClickListener(v -> {
            examDialogButtonClicked = true;
            // 15 × 60 × 1000 = 900000 ms; the handler delay below matches the snooze time.
            nextExamDialogTime = System.currentTimeMillis() + (15 * 60 * 1000);
            dialog.dismiss();
            rescheduleExamCheck(15 * 60 * 1000);
        });

        // Runs on every close, by button or not: it always stops the countdown, and the 30-minute
        // snooze applies only when neither button set the flag first.
        dialog.setOnDismissListener(d -> {
            if (timerRunnable != null) {
                timerHandler.removeCallbacks(timerRunnable);
            }
            if (!examDialogButtonClicked) {
                // 30 × 60 × 1000 = 1800000 ms, again matched by the handler delay.
                nextExamDialogTime = System.currentTimeMillis() + (30 * 60 * 1000);
                rescheduleExamCheck(30 * 60 * 1000);
            }
        });

        dialog.show();
    }

    /**
     * Keeps one pending re-check: a new delay replaces any earlier one, and when it fires
     * checkExamMode queries the configuration again.
     */
    private void rescheduleExamCheck(long delayMs) {
        if (examRescheduleRunnable != null) {
            examRescheduleHandler.removeCallbacks(examRescheduleRunnable);
        }
        examRescheduleRunnable = this::checkExamMode;
        examRescheduleHandler.postDelayed(examRescheduleRunnable, delayMs);
    }

    /**
     * Parses the schedule time as UTC after stripping fractional seconds and a trailing Z, then
     * ticks once a second with the days, hours, minutes and seconds remaining, each zero-padded to
     * two digits and pulsed slightly. A null, unparseable or past time hides the timer area.
     */
    private void setupDialogTimer(Dialog dialog, String scheduleAtStr) {
        if (scheduleAtStr == null) {
            dialog.findViewById(R.id.timerContainer).setVisibility(View.GONE);
            return;
        }

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                java.util.Locale.getDefault());
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));

        try {
            // Everything after the first dot is dropped and any Z removed, leaving the plain
            // seconds form the pattern expects.
            String cleanedDate = scheduleAtStr.split("\\.")[0].replace("Z", "");
            Date scheduleDate = sdf.parse(cleanedDate);
            if (scheduleDate == null) {
                dialog.findViewById(R.id.timerContainer).setVisibility(View.GONE);
                return;
            }

            TextView tvDays = dialog.findViewById(R.id.tvTimerDays);
            TextView tvHours = dialog.findViewById(R.id.tvTimerHours);
            TextView tvMins = dialog.findViewById(R.id.tvTimerMinutes);
            TextView tvSecs = dialog.findViewById(R.id.tvTimerSeconds);

            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    long diff = scheduleDate.getTime() - now;

                    // Returning without reposting ends the tick chain once the time is reached.
                    if (diff <= 0) {
                        dialog.findViewById(R.id.timerContainer).setVisibility(View.GONE);
                        return;
                    }

                    // Each unit is the remainder within the next larger one: 90061000 ms gives 1
                    // day, 1 hour, 1 minute and 1 second, shown as 01 01 01 01.
                    long days = TimeUnit.MILLISECONDS.toDays(diff);
                    long hours = TimeUnit.MILLISECONDS.toHours(diff) % 24;
                    long mins = TimeUnit.MILLISECONDS.toMinutes(diff) % 60;
                    long secs = TimeUnit.MILLISECONDS.toSeconds(diff) % 60;

                    tvDays.setText(String.format(Locale.getDefault(), "%02d", days));
                    tvHours.setText(String.format(Locale.getDefault(), "%02d", hours));
                    tvMins.setText(String.format(Locale.getDefault(), "%02d", mins));
                    tvSecs.setText(String.format(Locale.getDefault(), "%02d", secs));

                    View timerContainer = dialog.findViewById(R.id.timerContainer);
                    timerContainer.animate().scaleX(1.02f).scaleY(1.02f).setDuration(100)
                            .withEndAction(
                                    () -> timerContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100));

                    // Reposting the same runnable keeps one chain, which
                    // timerHandler.removeCallbacks ends when the dialog closes.
                    timerHandler.postDelayed(this, 1000);
                }
            };
            timerHandler.post(timerRunnable);

        } catch (Exception e) {
            Log.e(TAG, "Timer parse error", e);
            dialog.findViewById(R.id.timerContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the avatar file saved by downloadAndCacheProfileImage, with the outline icon until it
     * loads or when the file is missing or empty. The signature joins the recorded URL and the
     * file's modified time, so Glide's cache treats a rewritten file as a new image.
     */
    private void loadCachedImageIfExists() {
        // Prevent double execution if already loaded
        if (navProfile.getDrawable() != null)
            return;

        navProfile.setImageResource(R.drawable.ic_profile_outline);
        File file = new File(getFilesDir(), PROFILE_IMAGE_CACHE_NAME);

        if (file.exists() && file.length() > 0) {
            String cachedUrl = profilePrefs.getString(KEY_CACHED_IMAGE_URL, "");
            Glide.with(this)
                    .load(file)
                    .placeholder(R.drawable.ic_profile_outline)
                    .error(R.drawable.ic_profile_outline)
                    .signature(new ObjectKey(cachedUrl + file.lastModified()))
                    .circleCrop()
                    .into(navProfile);
        }
    }

    /**
     * Loads a URL straight into the nav avatar, or sets the outline icon for a null or blank URL;
     * in this class it is reached only when the profile has no avatar.
     */
    private void handleProfileImage(String url) {
        if (url == null || url.trim().isEmpty()) {
            navProfile.setImageResource(R.drawable.ic_profile_outline);
        } else {
            Glide.with(this)
                    .load(url)
                    .circleCrop()
                    .placeholder(R.drawable.ic_profile_outline)
                    .error(R.drawable.ic_profile_outline)
                    .into(navProfile);
        }
    }

    /**
     * Shows the new avatar at once through Glide while a separate copy is fetched with the app's
     * OkHttp client and streamed to the cache file in 16 KB chunks. After the file is written, its
     * URL is recorded and the nav image reloads from the file with a signature of URL and file
     * time.
     */
    private void downloadAndCacheProfileImage(String url) {
        android.util.Log.d("PROFILE_DEBUG", "Downloading avatar: " + url);

        runOnUiThread(() -> Glide.with(this)
                .load(url)
                .placeholder(R.drawable.ic_profile_outline)
                .error(R.drawable.ic_profile_outline)
                .circleCrop()
                .into(navProfile));

        diskExecutor.execute(() -> {
            okhttp3.OkHttpClient client = com.app.campusconnect.api.NetworkClient.getClient();
            okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
            // try-with-resources closes the response, and the inner block closes both streams,
            // even when copying throws.
            try (okhttp3.Response res = client.newCall(request).execute()) {
                if (res.isSuccessful() && res.body() != null) {
                    File dest = new File(getFilesDir(), PROFILE_IMAGE_CACHE_NAME);
                    try (InputStream is = res.body().byteStream();
                            FileOutputStream fos = new FileOutputStream(dest)) {
                        byte[] buffer = new byte[16384];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                        fos.flush();
                    }
                    // Recorded only after the copy completes, so a failed download leaves the old
                    // URL and the next profile fetch tries again.
                    profilePrefs.edit().putString(KEY_CACHED_IMAGE_URL, url).apply();
                    runOnUiThread(() -> {
                        // Glide refuses a destroyed activity; the file is kept for the next one.
                        if (isDestroyed()) return;
                        Glide.with(this)
                                .load(dest)
                                .placeholder(R.drawable.ic_profile_outline)
                                .signature(new ObjectKey(url + dest.lastModified()))
                                .circleCrop()
                                .into(navProfile);
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error caching profile image", e);
            }
        });
    }

    /**
     * Sets up the feed list: fixed size, no item animations, a top-down linear layout, a pool
     * keeping up to 20 recycled views of type 0 and 2 of type 1, and an adapter bound to the view
     * model. The scroll listener hides or shows the footer by scroll direction and asks for the
     * next page near the end.
     */
    private void setupFeed() {
        rvFeed = findViewById(R.id.rvFeed);
        rvFeed.setHasFixedSize(true);
        // Without an item animator, whole-list replacements from updateList apply without
        // animation.
        rvFeed.setItemAnimator(null);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // Disable stack-from-end so the list always starts at the top
        layoutManager.setStackFromEnd(false);
        layoutManager.setReverseLayout(false);

        rvFeed.setLayoutManager(layoutManager);

        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        pool.setMaxRecycledViews(0, 20);
        pool.setMaxRecycledViews(1, 2);
        rvFeed.setRecycledViewPool(pool);

        // Inject Global ViewModel and Guest Flag into Adapter
        feedAdapter = new FeedAdapter(new ArrayList<>(), viewModel);
        feedAdapter.setGuest(isGuest);
        rvFeed.setAdapter(feedAdapter);

        rvFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Use a threshold to avoid tiny scroll jitter
                if (Math.abs(dy) > 10) {
                    if (dy > 0 && isFooterVisible) {
                        // Scrolling DOWN - Hide footer
                        hideFooter();
                    } else if (dy < 0 && !isFooterVisible) {
                        // Scrolling UP - Show footer
                        showFooter();
                    }
                }

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Fetch next page
                // Don't load more while still initializing or offline.
                if (!viewModel.isLoading() &&
                        !viewModel.isLastPage() &&
                        Boolean.TRUE.equals(viewModel.getIsNetworkAvailable().getValue()) &&
                        Boolean.TRUE.equals(viewModel.getIsStateLoaded().getValue()) &&
                        visibleItemCount + firstVisibleItemPosition >= totalItemCount - 2 &&
                        firstVisibleItemPosition >= 0) {
                    fetchFeedBundle();
                }
            }
        });
    }

    private void removeLoadingItem() {
        List<Post> currentList = new ArrayList<>(viewModel.getPostList().getValue());
        if (!currentList.isEmpty() && currentList.get(currentList.size() - 1) == null) {
            currentList.remove(currentList.size() - 1);
            viewModel.setPosts(currentList);
        }
    }

    /**
     * Clears the loading flag, then, if nothing is listed yet, replaces shimmer and list with the
     * error layout; with posts already listed, as after a failed next page, only a toast shows and
     * the posts stay. The argument only picks the message, and each caller here passes true.
     */
    private void handleFetchError(boolean isNetwork) {
        viewModel.setLoading(false);
        if (viewModel.getPostList().getValue() == null || viewModel.getPostList().getValue().isEmpty()) {
            shimmerFrameLayout.stopShimmer();
            shimmerFrameLayout.setVisibility(View.GONE);
            rvFeed.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            emptyFeedLayout.setVisibility(View.GONE);

            // Reset current error message
            TextView tvError = errorLayout.findViewById(R.id.tv_error_message);
            if (tvError != null) {
                String msg = isNetwork ? "Network unstable. Tap to retry."
                        : "Something went wrong. Please try again.";
                tvError.setText(msg);
            }
        } else {
            showCustomToast("Network error. Please check your connection.");
        }
    }

    /**
     * Completes state of the layout loader UI, showing RecyclerView elements.
     * Scrolls the RecyclerView back to position 0 when requested.
     */
    private void finishLoading() {
        viewModel.setLoading(false);
        if (shimmerFrameLayout.getVisibility() == View.VISIBLE) {
            stopShimmerAndShowFeed();
        }
        updateEmptyState();
        // Either flag asks for a scroll to the top; both are cleared so later pages keep the
        // user's position.
        if (shouldScrollToTop || scrollAfterRefresh) {
            rvFeed.post(() -> {
                RecyclerView.LayoutManager lm = rvFeed.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(0, 0);
                }
            });
            shouldScrollToTop = false;
            scrollAfterRefresh = false;
        }
    }

    /**
     * With no items, updateEmptyState decides between the delayed empty layout and the list.
     */
    private void stopShimmerAndShowFeed() {
        // Only hide shimmer if initialization is complete
        if (Boolean.TRUE.equals(viewModel.getIsStateLoaded().getValue())) {
            shimmerFrameLayout.stopShimmer();
            shimmerFrameLayout.setVisibility(View.GONE);
            rvFeed.setAlpha(1f);

            if (feedAdapter.getItemCount() > 0) {
                rvFeed.setVisibility(View.VISIBLE);
                emptyFeedLayout.setVisibility(View.GONE);
            } else {
                updateEmptyState();
            }
        }
    }

    /**
     * Hides list, error and empty layouts so only the shimmer shows while the first page loads.
     */
    private void startShimmer() {
        rvFeed.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyFeedLayout.setVisibility(View.GONE);

        // Shimmer shows normally over a hidden feed
        shimmerFrameLayout.setAlpha(1f);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();
    }

    /**
     * Feed-only reload: marks a scroll to the top, then, unless known offline, shows the shimmer,
     * clears the view model and paging state, empties the adapter and fetches the first page.
     * Offline, only the scroll flags change.
     */
    private void refreshFeed() {
        scrollAfterRefresh = true;

        shouldScrollToTop = true;
        if (Boolean.FALSE.equals(viewModel.getIsNetworkAvailable().getValue()))
            return;
        startShimmer();
        viewModel.clear();
        viewModel.setLastPage(false);
        lastCreatedAt = null;

        // Clear list before bundle fetch
        rvFeed.post(() -> {
            feedAdapter.updateList(new ArrayList<>());
            updateEmptyState();
        });

        fetchFeedBundle();
    }

    /**
     * Like refreshFeed, but reloads the profile instead of fetching at once; the first page is
     * then fetched by the state observer once fetchCurrentUserProfile marks state loaded, picking
     * up any changed department or year for the intelligent filter.
     */
    private void refreshFeedAndProfile() {
        scrollAfterRefresh = true;

        shouldScrollToTop = true;
        if (Boolean.FALSE.equals(viewModel.getIsNetworkAvailable().getValue()))
            return;
        errorLayout.setVisibility(View.GONE);
        startShimmer();
        viewModel.clear();
        viewModel.setLastPage(false);
        lastCreatedAt = null;

        // Clear list before profile fetch
        rvFeed.post(() -> {
            feedAdapter.updateList(new ArrayList<>());
            updateEmptyState();
        });

        fetchCurrentUserProfile();
    }

    /**
     * Smoothly hides the bottom footer nav-bar by translating its position out of
     * bounds.
     */
    private void hideFooter() {
        if (!isFooterVisible)
            return;
        isFooterVisible = false;
        footer.animate()
                .translationY(footer.getHeight())
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator(1.5f))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!isFooterVisible) {
                            footer.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Makes the footer visible before sliding it back to 0 and clears the listener, so a cancelled
     * hide cannot set it GONE afterwards.
     */
    private void showFooter() {
        if (isFooterVisible)
            return;
        isFooterVisible = true;
        footer.setVisibility(View.VISIBLE);
        footer.animate()
                .translationY(0)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                .setListener(null);
    }

    /**
     * Shows the bottom sheet dialog with the feed filter criteria.
     */
    private void showFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_filter, null);
        bottomSheetDialog.setContentView(sheetView);

        // Dropdowns are filled from PostConstants with All first; the department shows labels and
        // stores codes, and the semester list depends on the chosen year. Apply saves the choices
        // and reloads, and Reset restores the defaults with the intelligent filter on.
        AutoCompleteTextView autoDept = sheetView.findViewById(R.id.auto_department);
        AutoCompleteTextView autoYear = sheetView.findViewById(R.id.auto_year);
        AutoCompleteTextView autoSem = sheetView.findViewById(R.id.auto_semester);
        AutoCompleteTextView autoSort = sheetView.findViewById(R.id.auto_sort);
        Button btnReset = sheetView.findViewById(R.id.btn_reset);
        Button btnApply = sheetView.findViewById(R.id.btn_apply);

        com.google.android.material.switchmaterial.SwitchMaterial switchFilter = sheetView
                .findViewById(R.id.switch_intelligent_filter);
        View manualFilterLayout = sheetView.findViewById(R.id.manual_filter_layout);
        TextInputLayout layoutAutoDepartment = sheetView.findViewById(R.id.layout_auto_department);
        TextInputLayout layoutAutoYear = sheetView.findViewById(R.id.layout_auto_year);

        switchFilter.setChecked(isIntelligentFilterOn);
        updateFilterUi(isIntelligentFilterOn, manualFilterLayout, layoutAutoDepartment, layoutAutoYear);
        // The switch writes the field as soon as it is toggled, and the dim and disabled state of
        // the manual fields follows it.
        switchFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isIntelligentFilterOn = isChecked;
            updateFilterUi(isChecked, manualFilterLayout, layoutAutoDepartment, layoutAutoYear);
        });

        List<String> departments = new ArrayList<>();
        departments.add("All");
        for (String code : PostConstants.DEPARTMENTS)
            departments.add(PostConstants.getLabel(code));
        // The stored department is a code, so it is turned back into its label for display.
        String initDept = selectedDepartment.equals("All") ? "All" : PostConstants.getLabel(selectedDepartment);
        setupExposedDropdown(autoDept, departments, initDept);

        List<String> years = new ArrayList<>();
        years.add("All");
        years.addAll(PostConstants.YEARS);
        setupExposedDropdown(autoYear, years, selectedYear);

        List<String> sorts = new ArrayList<>();
        sorts.add("Latest");
        sorts.add("Most Liked");
        sorts.add("Most Saved");
        sorts.add("Most Comment");
        setupExposedDropdown(autoSort, sorts, selectedSort);

        autoYear.setOnItemClickListener((parent, view, position, id) -> {
            String selectedYearLabel = (String) parent.getItemAtPosition(position);
            updateFilterSemesterOptions(autoSem, selectedYearLabel);
        });

        // The semester list is built for the stored year before the stored semester is written
        // into the field.
        updateFilterSemesterOptions(autoSem, selectedYear);
        autoSem.setText(selectedSemester, false);

        btnApply.setOnClickListener(v -> {
            Boolean isOnline = viewModel.getIsNetworkAvailable().getValue();
            if (Boolean.FALSE.equals(isOnline)) {
                showCustomToast("Cannot apply filters while offline");
                return;
            }
            userHasAppliedFilter = true;
            scrollAfterRefresh = true;
            shouldScrollToTop = true;
            // The department label goes back to its code; year, semester and sort stay as labels,
            // and fetchFeedBundle resolves the sort.
            selectedDepartment = resolveDbValueFromLabel(autoDept.getText().toString(), PostConstants.DEPARTMENTS);
            selectedYear = autoYear.getText().toString();
            selectedSemester = autoSem.getText().toString();
            selectedSort = autoSort.getText().toString();
            saveFilterState();
            bottomSheetDialog.dismiss();
            viewModel.clear();

            // Clear the list immediately so old data doesn't persist
            viewModel.setPosts(new ArrayList<>());
            lastCreatedAt = null;

            // Intelligent mode reloads through the profile fetch, whose completion leads to the
            // first page; manual mode fetches the feed directly.
            if (isIntelligentFilterOn) {

                startShimmer();

                viewModel.clear();
                viewModel.setLastPage(false);
                lastCreatedAt = null;

                rvFeed.post(() -> {
                    feedAdapter.updateList(new ArrayList<>());
                    updateEmptyState();
                });

                fetchCurrentUserProfile();

            } else {
                refreshFeed();
            }
        });

        // Reset reloads through the profile fetch, as intelligent Apply does, so department and
        // year come from the profile again.
        btnReset.setOnClickListener(v -> {
            Boolean isOnline = viewModel.getIsNetworkAvailable().getValue();
            if (Boolean.FALSE.equals(isOnline)) {
                showCustomToast("Cannot reset filters while offline");
                return;
            }

            userHasAppliedFilter = false;
            isIntelligentFilterOn = true;

            scrollAfterRefresh = true;
            shouldScrollToTop = true;

            selectedDepartment = "All";
            selectedYear = "All";
            selectedSemester = "All";
            selectedSort = "Latest";

            saveFilterState();
            bottomSheetDialog.dismiss();
            viewModel.clear();
            lastCreatedAt = null;

            // Always restore user's academic profile
            fetchCurrentUserProfile();
        });

        bottomSheetDialog.show();
    }

    /**
     * Intelligent mode dims the manual section to half opacity and disables department and year;
     * semester and sort stay enabled.
     */
    private void updateFilterUi(boolean isIntelligentOn, View layout, TextInputLayout layoutDept,
            TextInputLayout layoutYear) {
        layout.setAlpha(isIntelligentOn ? 0.5f : 1.0f);
        layoutDept.setEnabled(!isIntelligentOn);
        layoutYear.setEnabled(!isIntelligentOn);
    }

    /**
     * Reverse lookup from a shown label to its code by scanning the constants; null, All, or a
     * label that matches no code gives All.
     */
    private String resolveDbValueFromLabel(String label, List<String> constants) {
        if (label == null || label.equals("All"))
            return "All";
        for (String code : constants) {
            if (PostConstants.getLabel(code).equals(label))
                return code;
        }
        return "All";
    }

    /**
     * All years offers every semester, a specific year offers PostConstants' semesters for it, and
     * a null year offers only All. Text not among the new options is reset to All, as after
     * switching to a year without the chosen semester.
     */
    private void updateFilterSemesterOptions(AutoCompleteTextView autoSem, String year) {
        List<String> semesterOptions = new ArrayList<>();
        semesterOptions.add("All");

        if (year != null && year.equals("All")) {
            semesterOptions.addAll(PostConstants.SEMESTERS_ALL);
        } else if (year != null) {
            semesterOptions.addAll(PostConstants.getSemestersForYear(year));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, semesterOptions);
        autoSem.setAdapter(adapter);

        if (!semesterOptions.contains(autoSem.getText().toString())) {
            autoSem.setText("All", false);
        }
    }

    /**
     * setText with filtering off shows the value without opening the suggestion list.
     */
    private void setupExposedDropdown(AutoCompleteTextView autoTextView, List<String> items, String initialValue) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, items);
        autoTextView.setAdapter(adapter);
        if (initialValue != null) {
            autoTextView.setText(initialValue, false);
        }
    }

    /**
     * Keeps the filter choices, the launch prompt flag and the exam snooze across recreation;
     * onCreate reads the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedDepartment", selectedDepartment);
        outState.putString("selectedYear", selectedYear);
        outState.putString("selectedSemester", selectedSemester);
        outState.putString("selectedSort", selectedSort);
        outState.putBoolean("userHasAppliedFilter", userHasAppliedFilter);
        outState.putBoolean("isIntelligentFilterOn", isIntelligentFilterOn);
        outState.putBoolean("hasShownInitialGuestDialog", hasShownInitialGuestDialog);
        outState.putLong("nextExamDialogTime", nextExamDialogTime);
    }

    /**
     * An intent delivered to the running activity is routed the same way as at launch, and
     * setIntent makes getIntent return it afterwards.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Handle notification routing
        handleNotificationRouting(intent);

        // Handle Deep Link
        handleDeepLink(intent);
    }

    /**
     * Public entry for opening a post so its result comes back through postDetailLauncher and
     * updates the row.
     */
    public void launchPostDetail(Intent intent) {
        postDetailLauncher.launch(intent);
    }

    /**
     * Parses incoming Deep Link URIs (Universal Links and Custom Scheme).
     * Routes user to appropriate activity (Post details or User profile) based on
     * path segments.
     * @param intent Incoming intent containing URI data.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null)
            return;

        android.net.Uri data = intent.getData();
        String scheme = data.getScheme();
        java.util.List<String> pathSegments = data.getPathSegments();

        // Links with fewer than two path segments are ignored; the second segment is the id in
        // both link forms.
        if (pathSegments == null || pathSegments.size() < 2)
            return;

        String resourceType = pathSegments.get(0);
        String resourceId = pathSegments.get(1);

        if ("https".equalsIgnoreCase(scheme)) {
            // Handle Universal Link: https://links.example/u/{id_or_username} or /p/{id}
            if ("u".equalsIgnoreCase(resourceType)) {
                android.content.Intent profileIntent = new android.content.Intent(this,
                        com.app.campusconnect.profile.UserProfileActivity.class);
                // A 36-character string of hex digits and dashes, the text form of a UUID, is
                // passed as a user id; anything else is passed as a lower-cased username.
                if (resourceId.matches("^[0-9a-fA-F\\-]{36}$")) {
                    profileIntent.putExtra("user_id", resourceId);
                } else {
                    profileIntent.putExtra("username", resourceId.toLowerCase());
                }
                startActivity(profileIntent);
            } else if ("p".equalsIgnoreCase(resourceType)) {
                android.content.Intent postIntent = new android.content.Intent(this,
                        com.app.campusconnect.post.PostDetailActivity.class);
                postIntent.putExtra("post_id", resourceId);
                startActivity(postIntent);
            }
        } else if ("campusconnect".equalsIgnoreCase(scheme)) {
            // Handle Custom Scheme: campusconnect://profile/... or
            // campusconnect://post/...
            String host = data.getHost();
            // For the custom scheme the host picks the screen, and the username is passed as
            // given, without lower-casing.
            if ("profile".equalsIgnoreCase(host)) {
                android.content.Intent profileIntent = new android.content.Intent(this,
                        com.app.campusconnect.profile.UserProfileActivity.class);
                profileIntent.putExtra("username", resourceId);
                startActivity(profileIntent);
            } else if ("post".equalsIgnoreCase(host)) {
                android.content.Intent postIntent = new android.content.Intent(this,
                        com.app.campusconnect.post.PostDetailActivity.class);
                postIntent.putExtra("post_id", resourceId);
                startActivity(postIntent);
            }
        }

        // Consume data to avoid duplicate processing
        intent.setData(null);
    }

    /**
     * Inflates the custom toast layout and shows it for the long duration, centred with a
     * 740-pixel downward offset.
     */
    public void showCustomToast(String message) {
        android.view.LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_custom_toast, null);

        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(android.view.Gravity.CENTER, 0, 740);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
