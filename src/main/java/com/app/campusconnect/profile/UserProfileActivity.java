/*
 * Shows one user's profile, picked by a deep link or by intent extras, and lets a signed-in owner
 * edit it while other viewers follow or message that user. onCreate resolves the target, raises a
 * shimmer overlay and calls fetchProfileData. A successful profile fetch renders the header, wires
 * owner or visitor actions, starts contribution and follow-count requests, and once per activity
 * requests a bundle holding the first page of posts plus the viewer's likes, saves and follows.
 * Five loaded flags kept in UserProfileViewModel gate the overlay, and checkAllLoaded hides it
 * only when all five are true. Later pages load on scroll through fetchMorePosts, and successful
 * profile and follow writes set RESULT_OK for the launching screen.
 */
package com.app.campusconnect.profile;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.chat.ChatActivity;
import com.app.campusconnect.notification.model.Notification;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.post.model.PostConstants;
import com.app.campusconnect.profile.adapter.UserProfilePostAdapter;
import com.app.campusconnect.profile.model.ContributionStats;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * UserProfileActivity handles both self and other user profiles in Campus Connect.
 */
public class UserProfileActivity extends AppCompatActivity {
    private static final String TAG = "UserProfileActivity";
    /**
     * Sent as the API key argument on every request, and used as the bearer value in getAuthHeader
     * when no access token is stored.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    /**
     * Prefix for the public avatar URL that uploadImage builds after a successful storage upload.
     */
    private static final String BASE_URL = RetrofitClient.BASE_URL;
    /**
     * Storage bucket that uploadImage writes avatars into; the same name appears in the public URL
     * built after upload.
     */
    private static final String BUCKET_NAME = "avatars";
    /**
     * Preferences file and key that record which URL the cached avatar file came from;
     * downloadAndCacheProfileImage writes the key only after the file copy has finished.
     */
    private static final String PROFILE_PREFS = "ProfilePrefs";
    private static final String KEY_CACHED_IMAGE_URL = "cached_image_url";

    /**
     * File name under getFilesDir for the cached avatar; each successful download overwrites it.
     */
    private static final String PROFILE_IMAGE_CACHE_NAME = "profile_cache.jpg";
    /**
     * Opens the student or teacher verification screen; a RESULT_OK return triggers
     * fetchProfileData so the badge and status text refresh.
     */
    private ActivityResultLauncher<Intent> verificationLauncher;

    /**
     * Card that slides in on creation and is made INVISIBLE while the loading overlay is up, so
     * its layout space is kept.
     */
    private View contentRoot;
    private View cvEditPhoto, cvEditBanner;
    private ImageView ivBanner, ivFollowIcon, ivSettings, ivShare;
    private ShapeableImageView ivProfilePhoto, ivEditDialog;
    private LinearLayout llProfileHeader, llNoPosts, llFollowButton;
    private TextView tvProfileName, tvProfileUsername, tvHeadline, tvUniversity, tvNoPosts, tvFollowStats;
    private MaterialButton btnSecondaryAction, btnUploadFirstPost, btnSetUsername, btnSavedPosts, btnVerifyNow;
    private TextView tvContributorBadge, tvUploadCount, tvImpactCount, tvRank, tvFollowText, tvVerificationStatus;
    private ImageView ivVerificationIcon;
    private RecyclerView rvUserPosts;

    private TokenManager tokenManager;
    private UserProfile userProfile;
    /**
     * Holds the posts, the loaded flags, the pagination cursor and the follow set that the
     * observers in onCreate read.
     */
    private UserProfileViewModel viewModel;
    private SupabaseDatabaseApi dbApi;

    private ShimmerFrameLayout shimmerLayout;
    private View loadingOverlay;

    private UserProfilePostAdapter userProfilePostAdapter;
    private ActivityResultLauncher<String> imagePickerLauncher;
    private ActivityResultLauncher<Intent> bannerCropLauncher;
    /**
     * Guards fetchProfileBundle so it runs once per activity, even though fetchProfileData runs
     * again after every edit, verification result or username change.
     */
    private boolean isInitialBundleFetched = false;
    /**
     * True while the first bundle request is in flight; fetchMorePosts and fetchUserPosts both
     * return early while it is set, so a scroll cannot request page two before page one arrives.
     */
    private boolean isInitialLoading = false;
    private boolean isFirstLoadComplete = false;
    /**
     * One low-priority thread for avatar cache downloads. Tasks run one at a time, so two
     * downloads never write the cache file together. onDestroy calls shutdown, which lets a queued
     * task finish but rejects new ones.
     */
    private final java.util.concurrent.ExecutorService diskExecutor = java.util.concurrent.Executors
            .newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    /**
     * Main-looper handler used to debounce username availability checks; checkUsernameRunnable
     * holds the check most recently scheduled so the next keystroke can cancel it.
     */
    private Handler checkUsernameHandler = new Handler(Looper.getMainLooper());
    private Runnable checkUsernameRunnable;

    /**
     * Target of this screen. It may start as a username or an id from the intent, and
     * fetchProfileData replaces it with the id of the returned profile row, which every later
     * write filters on.
     */
    private String clickedUserId;
    private String clickedUsername;
    /**
     * Fixed once in onCreate from whether an access token exists; every guest branch (auth dialog,
     * hidden settings, adapter guest mode) reads this value.
     */
    private boolean isGuest;
    /**
     * Off until 300 ms after the first bundle is applied; both onScrolled and fetchMorePosts check
     * it.
     */
    private boolean isPaginationEnabled = false;
    /**
     * Filled by followCountCallback from the row counts, then adjusted locally by one after each
     * successful follow or unfollow.
     */
    private int followersCount = 0;
    private int followingCount = 0;

    /**
     * Uses the stored access token when it is non-empty; otherwise the publishable key stands in
     * as the bearer value, so guest requests still carry an Authorization header.
     */
    private String getAuthHeader() {
        String token = tokenManager.getAccessToken();
        if (token != null && !token.isEmpty()) {
            return "Bearer " + token;
        }
        return "Bearer " + SUPABASE_KEY;
    }

    /**
     * The call order matters: handleIncomingIntent must set the target before the empty check;
     * initViews must run before setupRecyclerView and the observers that touch views;
     * setupLaunchers must register in onCreate, before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        viewModel = new ViewModelProvider(this).get(UserProfileViewModel.class);

        // Entry transition for the whole window; finish applies the matching exit transition.
        overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);

        contentRoot = findViewById(R.id.contentCard);
        shimmerLayout = findViewById(R.id.shimmer_view_container);

        if (contentRoot != null) {
            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            contentRoot.startAnimation(slideIn);
        }

        View bgClick = findViewById(R.id.backgroundClickArea);
        if (bgClick != null) {
            // A tap outside the card closes the screen, except while the loading overlay is
            // visible, so a pending load or save is not abandoned by a stray tap.
            bgClick.setOnClickListener(v -> {
                if (loadingOverlay.getVisibility() == View.VISIBLE)
                    return;
                finish();
            });
        }

        tokenManager = new TokenManager(this);
        isGuest = tokenManager.getAccessToken() == null;
        dbApi = RetrofitClient.getDatabaseApi();

        handleIncomingIntent(getIntent());

        // Both targets empty means the link or extras named nobody, for example a path whose first
        // segment is not "u"; the screen closes before any view is set up.
        if ((clickedUserId == null || clickedUserId.isEmpty()) && (clickedUsername == null || clickedUsername.isEmpty())) {
            showCustomToast("Profile not found");
            finish();
            return;
        }

        initViews();
        setupRecyclerView();
        setupLaunchers();
        setupBackPress();

        setupLoadingObservers();
        handleInitialSession();

        // An empty or null list swaps the list for the empty state. The upload-first-post button
        // appears only when the shown profile is the signed-in user's own, compared after
        // sanitizeId lowercases the stored id.
        viewModel.getUserPosts().observe(this, posts -> {
            if (posts == null) posts = new ArrayList<>();
            userProfilePostAdapter.updateList(posts);
            if (posts.isEmpty()) {
                rvUserPosts.setVisibility(View.GONE);
                llNoPosts.setVisibility(View.VISIBLE);
                String currentUserId = sanitizeId(tokenManager.getUserId());
                if (clickedUserId != null && clickedUserId.equals(currentUserId)) {
                    btnUploadFirstPost.setVisibility(View.VISIBLE);
                } else {
                    btnUploadFirstPost.setVisibility(View.GONE);
                }
            } else {
                rvUserPosts.setVisibility(View.VISIBLE);
                llNoPosts.setVisibility(View.GONE);
            }
        });

        // Any change to the viewer's following set redraws the follow button without animation;
        // updateFollowButton does nothing on the user's own profile.
        viewModel.getFollowingUserIdsLiveData().observe(this, followingIds -> updateFollowButton(null, false));
        viewModel.getContributionStats().observe(this, this::updateContributionUI);
    }

    /**
     * Dialog at 85% of the screen width, centred, with a transparent window background so the
     * layout's own shape shows. Sign up and log in dismiss it before starting the next screen;
     * "later" only dismisses.
     */
    private void showGuestAuthDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guest_auth);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = android.view.Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
        }

        dialog.findViewById(R.id.btn_signup).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, com.app.campusconnect.auth.SignupActivity.class));
        });

        dialog.findViewById(R.id.btn_login).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, com.app.campusconnect.auth.LoginActivity.class));
        });

        dialog.findViewById(R.id.btn_later).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Requests the first page in one round trip. last_created set to null asks for the newest
     * posts and limit_count caps the page at POSTS_PER_PAGE. Pagination is switched off for the
     * duration, and the posts and stats flags are reset so the overlay waits for this response.
     */
    private void fetchProfileBundle(String profileId) {
        isInitialLoading = true;
        isPaginationEnabled = false;
        // Reset loading flags before the bundle request
        viewModel.setPostsDataLoaded(false);
        viewModel.setStatsLoaded(false);
        Map<String, Object> payload = new HashMap<>();
        payload.put("profile_id", profileId);
        payload.put("viewer_id", tokenManager.getUserId());
        payload.put("last_created", null);
        payload.put("limit_count", POSTS_PER_PAGE);

        Map<String, Object> body = new HashMap<>();
        body.put("payload", payload);
        SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();
        String authHeader = getAuthHeader();

        api.getProfileBundle(
                SUPABASE_KEY,
                authHeader,
                body
        ).enqueue(new Callback<Map<String, Object>>() {

            @Override
            public void onResponse(
                    Call<Map<String, Object>> call,
                    Response<Map<String, Object>> response
            ) {

                // An HTTP error or empty body still sets both flags true, so these two flags never
                // keep the overlay up; the list then stays empty.
                if (!response.isSuccessful() || response.body() == null) {
                    isInitialLoading = false;
                    // Release loading screen, as onFailure does
                    viewModel.setPostsDataLoaded(true);
                    viewModel.setStatsLoaded(true);
                    return;
                }

                // Gson first yields untyped maps and lists, so each section is turned back into
                // JSON and parsed into the wanted type. A missing "posts" key gives toJson(null),
                // which is "null", which parses to null and becomes an empty list below.
                Gson gson = new Gson();
                Map<String, Object> data = response.body();

                List<Post> posts = gson.fromJson(
                        gson.toJson(data.get("posts")),
                        new TypeToken<List<Post>>() {
                        }.getType()
                );

                if (posts == null) {
                    posts = new ArrayList<>();
                }

                final List<Post> safePosts = posts;

                // The bundle is applied on the main thread and dropped if the activity is
                // finishing or destroyed. Missing viewer_likes, viewer_saves or viewer_following
                // keys reach applyProfileBundle as null lists.
                runOnUiThread(() -> {

                    if (isFinishing() || isDestroyed()) return;

                    viewModel.applyProfileBundle(
                            safePosts,
                            gson.fromJson(
                                    gson.toJson(data.get("viewer_likes")),
                                    new TypeToken<List<String>>() {
                                    }.getType()
                            ),
                            gson.fromJson(
                                    gson.toJson(data.get("viewer_saves")),
                                    new TypeToken<List<String>>() {
                                    }.getType()
                            ),
                            gson.fromJson(
                                    gson.toJson(data.get("viewer_following")),
                                    new TypeToken<List<String>>() {
                                    }.getType()
                            )
                    );

                    // Mark posts and stats as loaded
                    viewModel.setPostsDataLoaded(true);
                    viewModel.setStatsLoaded(true);

                    isInitialLoading = false;
                    isFirstLoadComplete = true;

                    // Enable pagination after short delay
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> isPaginationEnabled = true, 300
                    );

                    // Check loading completion
                    checkAllLoaded();

                });
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {

                isInitialLoading = false;
                // Release loading screen if initial posts failed
                viewModel.setPostsDataLoaded(true);
                viewModel.setStatsLoaded(true);
            }
        });
    }

    /**
     * Loads the page after the viewModel's cursor. The loading flag is set before the request and
     * cleared on every response or failure; if it stayed set, no later page would load. Example: a
     * page returns 3 of 5, so the last page is marked; a full page of 5 leaves paging open, and an
     * empty next page then marks it.
     */
    private void fetchMorePosts(String profileId) {

        if (!isPaginationEnabled) return;
        if (isInitialLoading) return;
        if (viewModel.isLoading() || viewModel.isLastPage()) return;

        viewModel.setLoading(true);

        SupabaseDatabaseApi api = RetrofitClient.getDatabaseApi();

        Map<String, Object> payload = new HashMap<>();
        payload.put("profile_id", profileId);
        payload.put("viewer_id", tokenManager.getUserId());
        payload.put("last_created", viewModel.getLastCreatedAt());
        payload.put("limit_count", POSTS_PER_PAGE);

        Map<String, Object> body = new HashMap<>();
        body.put("payload", payload);

        api.getProfileBundle(
                SUPABASE_KEY,
                getAuthHeader(),
                body
        ).enqueue(new Callback<Map<String, Object>>() {

            @Override
            public void onResponse(
                    Call<Map<String, Object>> call,
                    Response<Map<String, Object>> response
            ) {

                viewModel.setLoading(false);

                // An unsuccessful response leaves the cursor and the last-page flag unchanged, so
                // the next qualifying scroll asks for the same page again.
                if (!response.isSuccessful() || response.body() == null) return;

                Gson gson = new Gson();

                List<Post> morePosts = gson.fromJson(
                        gson.toJson(response.body().get("posts")),
                        new TypeToken<List<Post>>() {
                        }.getType()
                );

                if (morePosts == null) {
                    morePosts = new ArrayList<>();
                }
                if (morePosts.size() < POSTS_PER_PAGE) {
                    viewModel.setLastPage(true);
                }
                if (!morePosts.isEmpty()) {
                    // The cursor becomes the creation time of the last post in this page, and that
                    // value is sent as last_created in the next request.
                    viewModel.setLastCreatedAt(
                            morePosts.get(morePosts.size() - 1).getCreatedAt()
                    );
                }
                viewModel.appendPosts(morePosts);
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                viewModel.setLoading(false);
            }
        });
    }

    /**
     * Both targets are cleared first. A link whose path is /u/<value> sets the id if the value
     * looks like a UUID and the lowercased username otherwise; for example /u/Alice_01 becomes
     * username "alice_01". Extras are read only when the intent has no data URI, and empty extras
     * are ignored.
     */
    private void handleIncomingIntent(Intent intent) {
        clickedUserId = null;
        clickedUsername = null;
        Uri data = intent.getData();
        if (data != null) {
            List<String> segments = data.getPathSegments();
            if (segments != null && segments.size() >= 2) {
                String prefix = segments.get(0);
                String value = Uri.decode(segments.get(1)).trim();
                if ("u".equalsIgnoreCase(prefix)) {
                    if (isValidUUID(value)) clickedUserId = value;
                    else clickedUsername = value.toLowerCase();
                }
            }
        } else {
            String idExtra = intent.getStringExtra("user_id");
            String usernameExtra = intent.getStringExtra("username");
            if (idExtra != null && !idExtra.isEmpty()) clickedUserId = idExtra;
            if (usernameExtra != null && !usernameExtra.isEmpty()) clickedUsername = usernameExtra.toLowerCase();
        }
    }

    /**
     * Whole-string match of five hex groups of 8-4-4-4-12 characters in either case; braces,
     * spaces or missing hyphens make it false, and the value is then treated as a username.
     */
    private boolean isValidUUID(String uuid) {
        String uuidRegex = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";
        return uuid.matches(uuidRegex);
    }

    /**
     * Normalises the stored user id for comparison with profile ids: null becomes "", and
     * surrounding spaces and every double quote are removed before lowercasing. Example:
     * "\"ABC-1\"" becomes "abc-1".
     */
    private String sanitizeId(String id) {
        if (id == null)
            return "";
        return id.trim().replace("\"", "").toLowerCase();
    }

    /**
     * Each flag change re-runs checkAllLoaded, so whichever of the five loads finishes last is the
     * one that releases the overlay.
     */
    private void setupLoadingObservers() {
        viewModel.getIsProfileDataLoaded().observe(this, loaded -> checkAllLoaded());
        viewModel.getIsPostsDataLoaded().observe(this, loaded -> checkAllLoaded());
        viewModel.getIsAvatarLoaded().observe(this, loaded -> checkAllLoaded());
        viewModel.getIsBannerLoaded().observe(this, loaded -> checkAllLoaded());
        viewModel.getIsStatsLoaded().observe(this, loaded -> checkAllLoaded());
    }

    /**
     * A flag whose value is still null counts as not loaded. Nothing is done on a finishing or
     * destroyed activity.
     */
    private void checkAllLoaded() {

        if (isFinishing() || isDestroyed()) return;

        boolean profile = Boolean.TRUE.equals(viewModel.getIsProfileDataLoaded().getValue());
        boolean posts   = Boolean.TRUE.equals(viewModel.getIsPostsDataLoaded().getValue());
        boolean avatar  = Boolean.TRUE.equals(viewModel.getIsAvatarLoaded().getValue());
        boolean banner  = Boolean.TRUE.equals(viewModel.getIsBannerLoaded().getValue());
        boolean stats   = Boolean.TRUE.equals(viewModel.getIsStatsLoaded().getValue());

        if (profile && posts && avatar && banner && stats) {
            hideLoading();
        }
    }
    /**
     * The overlay goes up before the first request, so the screen never shows empty fields while
     * the profile loads.
     */
    private void handleInitialSession() {
        showLoading();
        fetchProfileData();
    }

    /**
     * Page size used for the bundle and for later pages, as the short-page test that marks the
     * last page, and as the item count below which onScrolled never paginates.
     */
    private static final int POSTS_PER_PAGE = 5;

    /**
     * Fits a name into 17 characters. "Christopher Robinson" (20) becomes "Christopher R." (14). A
     * single word over 17 keeps 14 characters plus "..". If the first name plus initial still
     * exceeds 17, the first name is cut to 11 and "..." is added, giving 17, as in "Maximilianu...
     * J.".
     */
    private String formatName(String fullName) {
        if (fullName == null)
            return "";
        String trimmed = fullName.trim();
        if (trimmed.length() <= 17)
            return trimmed;

        String[] parts = trimmed.split(" ");
        if (parts.length < 2)
            return trimmed.substring(0, 14) + "..";

        String first = parts[0];
        String lastInitial = parts[parts.length - 1].substring(0, 1).toUpperCase() + ".";

        String nameWithLastInitial = first + " " + lastInitial;
        if (nameWithLastInitial.length() <= 17)
            return nameWithLastInitial;

        int availableForFirst = 17 - (lastInitial.length() + 1);
        if (availableForFirst > 3) {
            return first.substring(0, availableForFirst - 3) + "..." + " " + lastInitial;
        }

        return trimmed.substring(0, 14) + "...";
    }

    /**
     * Back closes the screen through finish, so the exit animation from the finish override also
     * plays on back.
     */
    private void setupBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * Applies the exit transition on every finish, including the early exits in onCreate and
     * fetchProfileData.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_bottom);
    }

    /**
     * Pending debounced username checks are removed first, so none runs against a destroyed
     * dialog.
     */
    @Override
    protected void onDestroy() {
        checkUsernameHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if (diskExecutor != null) {
            diskExecutor.shutdown();
        }
    }
    /**
     * Binds every view and wires the listeners that do not depend on whose profile this is.
     * Per-profile actions such as follow, message and edit are wired later by setupProfileActions,
     * after the profile row arrives.
     */
    private void initViews() {
        ivBanner = findViewById(R.id.ivBanner);
        cvEditBanner = findViewById(R.id.cvEditBanner);
        ivProfilePhoto = findViewById(R.id.ivProfilePhoto);
        cvEditPhoto = findViewById(R.id.cvEditPhoto);
        ivSettings = findViewById(R.id.ivSettings);
        ivShare = findViewById(R.id.ivShare);
        llProfileHeader = findViewById(R.id.llProfileHeader);
        tvProfileName = findViewById(R.id.tvProfileName);
        tvProfileUsername = findViewById(R.id.tvProfileUsername);
        btnSetUsername = findViewById(R.id.btnSetUsername);
        btnVerifyNow = findViewById(R.id.btnVerifyNow);
        ivVerificationIcon = findViewById(R.id.ivVerificationIcon);
        tvVerificationStatus = findViewById(R.id.tvVerificationStatus);

        if (tvProfileUsername != null) {
            // Tapping the username opens the change flow only for a signed-in viewer looking at
            // their own profile; the sanitised stored id must equal the profile id exactly.
            tvProfileUsername.setOnClickListener(v -> {
                if (!isGuest && userProfile != null && sanitizeId(tokenManager.getUserId())
                        .equals(userProfile.getId())) {
                    showUsernameWarningDialog();
                }
            });
        }

        btnSetUsername.setOnClickListener(v -> showUsernameWarningDialog());
        tvHeadline = findViewById(R.id.tvHeadline);
        tvUniversity = findViewById(R.id.tvUniversity);
        tvFollowStats = findViewById(R.id.tvFollowStats);
        tvNoPosts = findViewById(R.id.tvNoPosts);
        llNoPosts = findViewById(R.id.llNoPosts);
        btnUploadFirstPost = findViewById(R.id.btnUploadFirstPost);
        btnSavedPosts = findViewById(R.id.btnSavedPosts);

        tvContributorBadge = findViewById(R.id.tvContributorBadge);
        tvUploadCount = findViewById(R.id.tvUploadCount);
        tvImpactCount = findViewById(R.id.tvImpactCount);
        tvRank = findViewById(R.id.tvRank);

        llFollowButton = findViewById(R.id.llFollowButton);
        ivFollowIcon = findViewById(R.id.ivFollowIcon);
        tvFollowText = findViewById(R.id.tvFollowText);
        btnSecondaryAction = findViewById(R.id.btnSecondaryAction);
        rvUserPosts = findViewById(R.id.rvUserPosts);
        loadingOverlay = findViewById(R.id.loading_overlay);

        // Guests get the sign-in dialog. Others open the connections screen on the followers tab,
        // with show_following false, for the shown user.
        tvFollowStats.setOnClickListener(v -> {
            if (isGuest) {
                showGuestAuthDialog();
                return;
            }
            if (clickedUserId == null) return;
            Intent i = new Intent(this, ConnectionsActivity.class);
            i.putExtra("user_id", clickedUserId);
            i.putExtra("show_following", false);
            startActivity(i);
        });

        ivSettings.setOnClickListener(v -> {
            Intent i = new Intent(this, com.app.campusconnect.profile.SettingsActivity.class);
            startActivity(i);
        });

        ivShare.setOnClickListener(v -> shareProfile());

        btnUploadFirstPost.setOnClickListener(v -> {
            if (isGuest) {
                showGuestAuthDialog();
                return;
            }
            Intent i = new Intent(this, com.app.campusconnect.post.CreatePostActivity.class);
            startActivity(i);
        });

        btnSetUsername.setOnClickListener(v -> showUsernameWarningDialog());

        // The role chooses the teacher or student verification screen, and any role other than
        // "teacher", in any case, goes to the student one. The result returns through
        // verificationLauncher.
        btnVerifyNow.setOnClickListener(v -> {
            if (userProfile == null) return;

            Intent intent;
            if ("teacher".equalsIgnoreCase(userProfile.getRole())) {
                intent = new Intent(this, TeacherVerificationActivity.class);
            } else {
                intent = new Intent(this, StudentVerificationActivity.class);
            }

            verificationLauncher.launch(intent);
        });

        btnSavedPosts.setOnClickListener(v -> {
            Intent i = new Intent(this, com.app.campusconnect.profile.SavedPostsActivity.class);
            startActivity(i);
        });

        if (isGuest) {
            ivSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Needs userProfile to be loaded, since it reads the current username straight away. Save
     * starts enabled only when a username already exists, and each later edit disables it until
     * the server check passes.
     */
    private void showUsernameDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_username);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = android.view.Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
        }

        TextInputLayout til = dialog.findViewById(R.id.tilUsernameDialog);
        TextInputEditText tiet = dialog.findViewById(R.id.tietUsernameDialog);
        TextView tvStatus = dialog.findViewById(R.id.tvUsernameStatusDialog);
        ProgressBar loader = dialog.findViewById(R.id.usernameLoader);
        MaterialButton btnCancel = dialog.findViewById(R.id.btnCancel);
        MaterialButton btnSave = dialog.findViewById(R.id.btnSave);

        if (userProfile.getUsername() != null) {
            tiet.setText(userProfile.getUsername());
        }
        btnSave.setEnabled(userProfile.getUsername() != null);

        tiet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke cancels the check still waiting, so only the text that stays
                // unchanged for 700 ms reaches the server. Typing "abc" and then "abcd" quickly
                // checks only "abcd".
                if (checkUsernameRunnable != null) {
                    checkUsernameHandler.removeCallbacks(checkUsernameRunnable);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Input is lowercased and trimmed before validation, so "John_1" passes the
                // lowercase-only rule as "john_1", and that form is what gets checked.
                String inputUsername = s.toString().toLowerCase().trim();
                if (validateUsernameLocally(inputUsername, til, btnSave)) {
                    loader.setVisibility(View.VISIBLE);
                    btnSave.setEnabled(false);
                    checkUsernameRunnable = () -> checkUsernameAvailabilityInDialog(
                            inputUsername,
                            tvStatus,
                            btnSave,
                            til,
                            loader);
                    checkUsernameHandler.postDelayed(checkUsernameRunnable, 700);
                } else {
                    // Invalid input hides the status line and end icon; validateUsernameLocally
                    // has already disabled save and set the error.
                    til.setEndIconVisible(false);
                    tvStatus.setVisibility(View.GONE);
                }
            }
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // The text is read again and normalised the same way at save time. The dialog closes at
        // once, and saveUsername shows the overlay while the update runs.
        btnSave.setOnClickListener(v -> {
            String finalUsername = tiet.getText().toString().toLowerCase().trim();
            saveUsername(finalUsername);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Asks for confirmation before a username change. The warning text depends on the verification
     * flag matching the role, teacher or otherwise. Continue closes this dialog and opens
     * showUsernameDialog.
     */
    private void showUsernameWarningDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_username_warning);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = android.view.Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
        }

        TextView warningText = dialog.findViewById(R.id.tvWarningMessage);
        View btnCancel = dialog.findViewById(R.id.btnCancel);
        View btnContinue = dialog.findViewById(R.id.btnContinue);

        boolean isTeacher = "teacher".equalsIgnoreCase(userProfile.getRole());
        boolean isVerified = isTeacher ? userProfile.getTeacherVerified() : userProfile.getStudentVerified();

        if (isVerified) {
            warningText.setText("Changing your username will remove your verification status.\n\n" +
                    "You will need to verify your identity again.");
        } else {
            warningText.setText("Changing your username will update your public profile link.\n\n" +
                    "Make sure you choose a name you want to keep.");
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnContinue.setOnClickListener(v -> {
            dialog.dismiss();
            showUsernameDialog();
        });

        dialog.show();
    }

    /**
     * Rules in order: not empty, 3 to 20 characters, then only a-z, 0-9 and "_". Examples: "ab"
     * fails on length, "john.doe" fails on characters, "john_doe" passes. Passing only clears the
     * error and leaves save disabled, so the server check decides.
     */
    private boolean validateUsernameLocally(String username, TextInputLayout til, Button btnSave) {
        if (username.isEmpty()) {
            til.setError("Username cannot be empty");
            btnSave.setEnabled(false);
            return false;
        }

        if (username.length() < 3 || username.length() > 20) {
            til.setError("Length must be 3-20 characters");
            btnSave.setEnabled(false);
            return false;
        }

        if (!username.matches("^[a-z0-9_]*$")) {
            til.setError("Only lowercase letters, numbers, and underscores");
            btnSave.setEnabled(false);
            return false;
        }

        til.setError(null);
        return true;
    }

    /**
     * If the name equals the current username no request is made and save is enabled. Otherwise a
     * lookup selecting only the id is run: any row means taken and keeps save disabled, no rows
     * means available. An HTTP error or failure hides the loader and leaves save disabled.
     */
    private void checkUsernameAvailabilityInDialog(String username, TextView tvStatus, Button btnSave,
            TextInputLayout til, ProgressBar loader) {
        if (userProfile != null && username.equals(userProfile.getUsername())) {
            loader.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            btnSave.setEnabled(true);
            return;
        }
        String authHeader = getAuthHeader();
        dbApi.getUserProfileByUsername(SUPABASE_KEY, authHeader, "eq." + username, "id").enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                loader.setVisibility(View.GONE);
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    if (!response.body().isEmpty()) {
                        tvStatus.setText("Username already taken");
                        tvStatus.setTextColor(Color.RED);
                        tvStatus.setAlpha(0f);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.animate().alpha(1f).setDuration(200).start();
                        btnSave.setEnabled(false);
                    } else {
                        tvStatus.setText("Username available");
                        tvStatus.setTextColor(ContextCompat.getColor(UserProfileActivity.this, android.R.color.holo_green_dark));
                        tvStatus.setAlpha(0f);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.animate().alpha(1f).translationY(0).setDuration(250).start();
                        btnSave.setEnabled(true);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wires the buttons by viewer. Guests and other signed-in viewers get the same follow and
     * message layout, and guest taps are routed to the auth dialog inside toggleFollow and
     * startConversation. Only the owner gets edit profile, photo and banner editing, saved posts
     * and settings.
     */
    private void setupProfileActions() {

        if (isGuest) {
            llFollowButton.setVisibility(View.VISIBLE);
            btnSecondaryAction.setVisibility(View.VISIBLE);
            btnSecondaryAction.setText("Message");
            btnSecondaryAction.setOnClickListener(v -> startConversation());
            cvEditPhoto.setVisibility(View.GONE);
            cvEditBanner.setVisibility(View.GONE);
            llProfileHeader.setClickable(false);
            llFollowButton.setOnClickListener(v -> toggleFollow());
            btnSavedPosts.setVisibility(View.GONE);
            ivSettings.setVisibility(View.GONE);
            return;
        }

        String currentUserId = sanitizeId(tokenManager.getUserId());
        // clickedUserId holds the id of the fetched row at this point, since fetchProfileData sets
        // it before calling here; the sanitised stored id must match it exactly.
        if (clickedUserId.equals(currentUserId)) {
            llFollowButton.setVisibility(View.GONE);
            btnSecondaryAction.setText("Edit Profile");
            btnSecondaryAction.setOnClickListener(v -> showEditProfileDialog());
            cvEditPhoto.setVisibility(View.VISIBLE);
            cvEditPhoto.setOnClickListener(v -> imagePickerLauncher.launch("image/*"));
            cvEditBanner.setVisibility(View.VISIBLE);
            cvEditBanner.setOnClickListener(v -> {
                Intent intent = new Intent(this, BannerCropActivity.class);
                bannerCropLauncher.launch(intent);
            });
            llProfileHeader.setOnClickListener(v -> showEditProfileDialog());
            btnSavedPosts.setVisibility(View.VISIBLE);
            ivSettings.setVisibility(View.VISIBLE);
        } else {
            llFollowButton.setVisibility(View.VISIBLE);
            btnSecondaryAction.setVisibility(View.VISIBLE);
            btnSecondaryAction.setText("Message");
            btnSecondaryAction.setOnClickListener(v -> startConversation());
            cvEditPhoto.setVisibility(View.GONE);
            cvEditBanner.setVisibility(View.GONE);
            llProfileHeader.setClickable(false);
            llFollowButton.setOnClickListener(v -> toggleFollow());
            btnSavedPosts.setVisibility(View.GONE);
            ivSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a share text with the formatted name and a link ending in the lowercased username, or
     * the profile id when no username is set, and hands it to the system share chooser.
     */
    private void shareProfile() {
        if (userProfile == null) return;

        String identifier = (userProfile.getUsername() != null && !userProfile.getUsername().isEmpty())
                ? userProfile.getUsername().toLowerCase()
                : userProfile.getId();

        String shareUrl = "https://profiles.example/u/" + identifier;
        String message = "Check out " + formatName(userProfile.getName()) + " on Campus Connect:\n" + shareUrl;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        Intent shareIntent = Intent.createChooser(sendIntent, "Share profile via");
        startActivity(shareIntent);
    }

    /**
     * Patches only the username column of the row whose id equals clickedUserId. On success the
     * local model is updated and the profile is fetched again to redraw the header. An HTTP error
     * shows a toast, and a network failure only removes the overlay.
     */
    private void saveUsername(String username) {
        showLoading();
        Map<String, Object> updates = new HashMap<>();
        updates.put("username", username);
        String authHeader = getAuthHeader();
        dbApi.updateProfile(SUPABASE_KEY, authHeader, "application/json", "return=representation", "eq." + clickedUserId, updates).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (isFinishing() || isDestroyed()) return;
                hideLoading();
                if (response.isSuccessful()) {
                    userProfile.setUsername(username);
                    fetchProfileData();
                    showCustomToast("Username updated");
                    setResult(RESULT_OK);
                } else {
                    showCustomToast("Failed to update username");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                hideLoading();
            }
        });
    }

    /**
     * Fixed size and no item animator. The scroll listener asks for the next page when the last
     * visible row is within two of the end. Example: 5 items, first visible 1 and 3 visible gives
     * 4, which is at least 5 - 2, so a request is made.
     */
    private void setupRecyclerView() {
        rvUserPosts.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvUserPosts.setLayoutManager(layoutManager);
        userProfilePostAdapter = new UserProfilePostAdapter(this, new ArrayList<>(), viewModel);
        userProfilePostAdapter.setGuest(isGuest);
        rvUserPosts.setAdapter(userProfilePostAdapter);
        rvUserPosts.setItemAnimator(null);

        rvUserPosts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // The counts are read before the guards, and the guards then stop paging until the
                // first bundle is applied and its 300 ms delay has passed, and also while a page
                // is loading or after the last page.
                if (!isPaginationEnabled) return;
                if (!Boolean.TRUE.equals(viewModel.getIsPostsDataLoaded().getValue())) return;
                if (viewModel.isLoading()) return;
                if (viewModel.isLastPage()) return;

                // A list shorter than one page never paginates, since fewer than POSTS_PER_PAGE
                // rows already means everything was returned.
                if (totalItemCount >= POSTS_PER_PAGE) {
                    if ((firstVisibleItemPosition + visibleItemCount) >=
                            totalItemCount - 2) {

                        fetchUserPosts();
                    }
                }
            }
        });
    }

    /**
     * Loads one profile row with the listed columns, by id when one is known and otherwise by
     * username. Both queries share one callback. It runs at start and again after each successful
     * edit, and success always re-renders the header and re-wires the actions.
     */
    private void fetchProfileData() {
        String authHeader = getAuthHeader();
        String select = "id,name,username,avatar_url,banner_url,department,year,total_uploads,contributor_level,role,teacher_verified,student_verified,teacher_verification_status,student_verification_status,contribution_points";

        Callback<List<UserProfile>> profileCallback = new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(
                    Call<List<UserProfile>> call,
                    Response<List<UserProfile>> response
            ) {

                if (isFinishing() || isDestroyed()) return;

                // ✅ Profile fetch SUCCESS
                if (response.isSuccessful()
                        && response.body() != null
                        && !response.body().isEmpty()) {

                    // Only the first row is used. clickedUserId takes the row's id, so a profile
                    // opened by username is from here on addressed by id in every write and
                    // filter.
                    userProfile = response.body().get(0);
                    clickedUserId = userProfile.getId();

                    displayProfile();
                    setupProfileActions();

                    // Contribution stats
                    viewModel.fetchContributionData(userProfile, authHeader);
                    fetchFollowStats(authHeader);

                    viewModel.setProfileDataLoaded(true);

                    if (!isInitialBundleFetched) {
                        isInitialBundleFetched = true;
                        fetchProfileBundle(clickedUserId);
                    }
                }

                // ✅ Profile fetch FAILED → username fallback
                else if (clickedUsername != null
                        && !clickedUsername.isEmpty()
                        && (clickedUserId == null || clickedUserId.isEmpty())) {

                    // Retry using the username as the id
                    clickedUserId = clickedUsername;
                    clickedUsername = null;
                    fetchProfileData();
                }

                // ❌ Complete failure → EXIT SAFELY
                else {
                    hideLoading();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<List<UserProfile>> call, Throwable t) {

                if (isFinishing() || isDestroyed()) return;

                hideLoading();
            }
        };

        // onCreate guarantees that one of the two targets is set, so one of these requests is
        // always made.
        if (clickedUserId != null && !clickedUserId.trim().isEmpty()) {

            dbApi.getUserProfile(
                    SUPABASE_KEY,
                    authHeader,
                    "eq." + clickedUserId.trim(),
                    select
            ).enqueue(profileCallback);

        } else if (clickedUsername != null && !clickedUsername.trim().isEmpty()) {

            // An ilike match with every wildcard escaped acts as a case-insensitive exact match.
            // Backslashes are doubled first, so the escapes added for "%" and "_" afterwards are
            // not doubled themselves.
            dbApi.getUserProfileByUsername(
                    SUPABASE_KEY,
                    authHeader,
                    // LIKE wildcards are escaped: "_" is a username character, not "any one".
                    "ilike." + clickedUsername.trim().toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"),
                    select
            ).enqueue(profileCallback);
        }
    }

    /**
     * Redraws the header from userProfile. It runs after each fetch and after a banner change. The
     * verify button is hidden first, so each branch below only has to show it when it applies.
     */
    private void displayProfile() {
        tvProfileName.setText(formatName(userProfile.getName()));
        String currentUserId = sanitizeId(tokenManager.getUserId());
        // The own-profile test uses the sanitised stored id against the row id, as in
        // setupProfileActions; it decides whether "set username" and "verify now" can appear.
        boolean isCurrentUser = userProfile.getId().equals(currentUserId);

        if (userProfile.getUsername() != null && !userProfile.getUsername().isEmpty()) {
            tvProfileUsername.setText("@" + userProfile.getUsername());
            tvProfileUsername.setVisibility(View.VISIBLE);
            btnSetUsername.setVisibility(View.GONE);
        } else {
            if (isCurrentUser) {
                tvProfileUsername.setVisibility(View.GONE);
                btnSetUsername.setVisibility(View.VISIBLE);
            } else {
                tvProfileUsername.setVisibility(View.GONE);
                btnSetUsername.setVisibility(View.GONE);
            }
        }

        btnVerifyNow.setVisibility(View.GONE);

        String role = userProfile.getRole();
        boolean isTeacher = "teacher".equalsIgnoreCase(role);
        String status = isTeacher ? userProfile.getTeacherVerificationStatus()
                : userProfile.getStudentVerificationStatus();
        boolean isVerified = isTeacher ? userProfile.getTeacherVerified()
                : userProfile.getStudentVerified();

        // The role "campusconnect", matched case-sensitively, always shows its own check icon,
        // whatever the verification flags say; other role checks ignore case.
        if ("campusconnect".equals(role)) {

            ivVerificationIcon.setVisibility(View.VISIBLE);

            ivVerificationIcon.setImageResource(com.app.campusconnect.R.drawable.ic_double_check_3);


            ivVerificationIcon.setImageTintList(null);

            tvVerificationStatus.setVisibility(View.GONE);
            btnVerifyNow.setVisibility(View.GONE);

        }

        else if (isVerified) {
            ivVerificationIcon.setVisibility(View.VISIBLE);

            ivVerificationIcon.setImageResource(
                    isTeacher
                            ? com.app.campusconnect.R.drawable.ic_double_check_1
                            : com.app.campusconnect.R.drawable.ic_double_check_2
            );

            ivVerificationIcon.setImageTintList(null);
            tvVerificationStatus.setVisibility(View.GONE);
            btnVerifyNow.setVisibility(View.GONE);
        } else {
            ivVerificationIcon.setVisibility(View.GONE);
            tvVerificationStatus.setVisibility(View.VISIBLE);

            if ("pending".equalsIgnoreCase(status)) {
                tvVerificationStatus.setText("Verification Pending");

                tvVerificationStatus.setTextColor(Color.parseColor("#F59E0B"));
                btnVerifyNow.setVisibility(View.GONE);
            } else if ("rejected".equalsIgnoreCase(status)) {
                tvVerificationStatus.setText("Verification Rejected");
                tvVerificationStatus.setTextColor(Color.parseColor("#EF4444"));
                if (isCurrentUser)
                    btnVerifyNow.setVisibility(View.VISIBLE);
            } else {
                tvVerificationStatus.setText("Not Verified");
                tvVerificationStatus.setTextColor(Color.parseColor("#6B7280"));
                if (isCurrentUser)
                    btnVerifyNow.setVisibility(View.VISIBLE);
            }
        }

        // Headline is the department label, or "Student" when none is set, followed by " • Year N"
        // when a year exists. Example: no department and year 2 gives "Student • Year 2"; no year
        // gives just "Student".
        String dept = userProfile.getDepartment() != null
                ? PostConstants.getLabel(userProfile.getDepartment())
                : "Student";
        String yr = userProfile.getYear() != null ? "Year " + userProfile.getYear() : "";
        tvHeadline.setText(dept + (!yr.isEmpty() ? " • " + yr : ""));
        tvUniversity.setText("Chandigarh University • Unnao • India");

        // Upload count from the profile row is shown first; updateContributionUI overwrites it
        // when the stats arrive.
        tvUploadCount.setText(String.valueOf(userProfile.getTotalUploads()));
        updateBadgeUI(userProfile.getContributorLevel());

        // The avatar listener marks the avatar loaded on success and on failure alike, so a broken
        // image never holds the overlay. Returning false lets Glide still show the image or the
        // error drawable. The decode is limited to 120×120 pixels.
        if (userProfile.getAvatarUrl() != null && !userProfile.getAvatarUrl().isEmpty()) {
            Glide.with(this)
                    .load(userProfile.getAvatarUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .placeholder(R.drawable.profile_image_placeholder)
                    .error(R.drawable.profile_image_placeholder)
                    .override(120, 120)
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                Target<Drawable> target, boolean isFirstResource) {
                            if (isFinishing() || isDestroyed()) return false;
                            viewModel.setAvatarLoaded(true);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (isFinishing() || isDestroyed()) return false;
                            viewModel.setAvatarLoaded(true);
                            return false;
                        }
                    })
                    .into(ivProfilePhoto);
        } else {
            // With no avatar URL the placeholder is set and the flag is marked at once, because no
            // load callback will come.
            ivProfilePhoto.setImageResource(R.drawable.profile_image_placeholder);
            viewModel.setAvatarLoaded(true);
        }

        if (userProfile.getBannerUrl() != null && !userProfile.getBannerUrl().isEmpty()) {
            // Same pattern as the avatar: the banner flag is set whether the load works or fails,
            // and the image is decoded at 800×400 and centre-cropped.
            Glide.with(this)
                    .load(userProfile.getBannerUrl())
                    .placeholder(R.drawable.default_banner)
                    .centerCrop()
                    .override(800, 400)
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                Target<Drawable> target, boolean isFirstResource) {
                            if (isFinishing() || isDestroyed()) return false;
                            viewModel.setBannerLoaded(true);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (isFinishing() || isDestroyed()) return false;
                            viewModel.setBannerLoaded(true);
                            return false;
                        }
                    })
                    .into(ivBanner);
        } else {
            ivBanner.setImageResource(R.drawable.default_banner);
            viewModel.setBannerLoaded(true);
        }
    }

    /**
     * Null stats are ignored. Points pass through formatCount, and a rank of 0 or below shows a
     * dash instead of "#0". Example: 1500 points and rank 3 show "1.5k" and "#3".
     */
    private void updateContributionUI(ContributionStats stats) {
        if (stats == null) return;
        tvUploadCount.setText(String.valueOf(stats.getUploads()));
        tvImpactCount.setText(formatCount(stats.getContributionPoints()));
        tvRank.setText(stats.getRank() > 0 ? "#" + stats.getRank() : "—");
        updateBadgeUI(stats.getBadge());
    }

    /**
     * Chooses the badge colour by substring of the lowercased name, so order matters:
     * "diamond-top" must be tested before "diamond", or "Diamond-Top" would get the plain diamond
     * colour. Only gold uses dark text, and an unknown badge gets the fixed default colour.
     */
    private void updateBadgeUI(String badge) {

        // Null, empty or "None" in any case hides the badge entirely.
        if (badge == null || badge.isEmpty() || badge.equalsIgnoreCase("None")) {
            tvContributorBadge.setVisibility(View.GONE);
            return;
        }

        tvContributorBadge.setText(badge);
        tvContributorBadge.setVisibility(View.VISIBLE);

        String b = badge.toLowerCase();

        int bg;
        int text = Color.WHITE;

        if (b.contains("diamond-top")) {
            bg = Color.parseColor("#7C3AED");
        } else if (b.contains("diamond")) {
            bg = Color.parseColor("#2563EB");
        } else if (b.contains("platinum")) {
            bg = Color.parseColor("#71717A");
        } else if (b.contains("gold")) {
            bg = Color.parseColor("#C9A227");
            text = Color.BLACK;
        } else if (b.contains("silver")) {
            bg = Color.parseColor("#9CA3AF");
        } else if (b.contains("bronze")) {
            bg = Color.parseColor("#8B5E3C");
        } else {
            // Fallback
            bg = Color.parseColor("#334155");
        }

        tvContributorBadge.setBackgroundTintList(ColorStateList.valueOf(bg));
        tvContributorBadge.setTextColor(text);
    }

    /**
     * Inflates the custom toast layout and shows it for the long duration, centred and shifted
     * down by 800 pixels.
     */
    private void showCustomToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_custom_toast,
                findViewById(R.id.custom_toast_container));

        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 800);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Below 1000 the plain number is shown. Below one million it is divided by 1000 with one
     * decimal and a "k"; above that by one million with an "M". Examples: 999 gives "999", 1500
     * gives "1.5k", 2500000 gives "2.5M". Locale.US keeps a point as the decimal mark.
     */
    private String formatCount(int count) {
        if (count < 1000)
            return String.valueOf(count);
        if (count < 1000000) {
            return String.format(Locale.US, "%.1fk", count / 1000.0);
        }
        return String.format(Locale.US, "%.1fM", count / 1000000.0);
    }

    private void updateFollowStatsUI() {
        tvFollowStats.setText(this.followersCount + " followers • " + this.followingCount + " following");
    }

    /** Loads the shown user's follower and following counts from the stored follows. */
    private void fetchFollowStats(String authHeader) {
        // The two counts come from two independent requests that each select one column and count
        // the returned rows, so the text may briefly show one real count next to 0. clickedUserId
        // must already be the row id.
        String filter = "eq." + clickedUserId;
        dbApi.getFollowers(SUPABASE_KEY, authHeader, filter, "follower_id").enqueue(followCountCallback(true));
        dbApi.getFollowing(SUPABASE_KEY, authHeader, filter, "following_id").enqueue(followCountCallback(false));
    }

    /**
     * Builds a callback that stores the row count in one of the two fields and redraws the stats
     * text. Errors, empty bodies and failures leave the previous count in place.
     */
    private Callback<List<Map<String, Object>>> followCountCallback(boolean followers) {
        return new Callback<List<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                if (isFinishing() || isDestroyed() || !response.isSuccessful() || response.body() == null) return;
                if (followers) followersCount = response.body().size(); else followingCount = response.body().size();
                updateFollowStatsUI();
            }

            @Override
            public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
            }
        };
    }

    /**
     * Entry point for the scroll listener. It repeats the pagination guards and needs a known
     * target before handing off to fetchMorePosts.
     */
    private void fetchUserPosts() {

        if (clickedUserId == null) return;
        if (!isPaginationEnabled) return;
        if (isInitialLoading) return;

        fetchMorePosts(clickedUserId);
    }

    /**
     * Redraws the follow button. A null state is read from the viewModel's following set. It does
     * nothing when the target is unknown or is the viewer. The animated path pulses the scale,
     * fades the icon and text across, and tweens the background between the two fixed colours.
     */
    private void updateFollowButton(Boolean isFollowing, boolean animate) {
        if (clickedUserId == null || clickedUserId.equals(sanitizeId(tokenManager.getUserId())))
            return;
        final boolean finalFollowing = (isFollowing != null) ? isFollowing : viewModel.isUserFollowing(clickedUserId);

        if (animate) {
            llFollowButton.animate()
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(300)
                    .withEndAction(() -> llFollowButton.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(400)
                            .setInterpolator(new android.view.animation.OvershootInterpolator())
                            .start())
                    .start();

            ivFollowIcon.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                ivFollowIcon.setImageResource(finalFollowing ? R.drawable.ic_tick : R.drawable.ic_plus);
                ivFollowIcon.setColorFilter(finalFollowing ? Color.BLACK : Color.WHITE);
                ivFollowIcon.animate().alpha(1f).setDuration(200).start();
            }).start();

            tvFollowText.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                tvFollowText.setText(finalFollowing ? "Following" : "Follow");
                tvFollowText.setTextColor(finalFollowing ? Color.BLACK : Color.WHITE);
                tvFollowText.animate().alpha(1f).setDuration(200).start();
            }).start();

            int colorFrom = finalFollowing ? Color.parseColor("#0074CC") : Color.parseColor("#DBDBDB");
            int colorTo = finalFollowing ? Color.parseColor("#DBDBDB") : Color.parseColor("#0074CC");
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(300);
            // Each animation frame builds a fresh rounded background with a 12 dp radius in the
            // current blended colour. The static path below uses the two drawable resources
            // instead.
            colorAnimation.addUpdateListener(animator -> {
                android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
                drawable.setCornerRadius(12 * getResources().getDisplayMetrics().density);
                drawable.setColor((int) animator.getAnimatedValue());
                llFollowButton.setBackground(drawable);
            });
            colorAnimation.start();
        } else {
            tvFollowText.setText(finalFollowing ? "Following" : "Follow");
            ivFollowIcon.setImageResource(finalFollowing ? R.drawable.ic_tick : R.drawable.ic_plus);
            llFollowButton.setBackgroundResource(
                    finalFollowing ? R.drawable.bg_following_button : R.drawable.bg_follow_button);
            tvFollowText.setTextColor(finalFollowing ? Color.BLACK : Color.WHITE);
            ivFollowIcon.setColorFilter(finalFollowing ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * Updates optimistically: the button and the viewModel flip before the request, and an HTTP
     * error or failure flips the viewModel back and redraws from it. Example: not following, so
     * the button animates to "Following"; a rejected insert restores "Follow". A second tap before
     * the reply reads the already flipped state.
     */
    private void toggleFollow() {
        if (isGuest) {
            showGuestAuthDialog();
            return;
        }
        String currentUserId = sanitizeId(tokenManager.getUserId());
        if (currentUserId.isEmpty() || clickedUserId == null)
            return;

        boolean wasFollowing = viewModel.isUserFollowing(clickedUserId);
        boolean nextState = !wasFollowing;
        String authHeader = getAuthHeader();
        updateFollowButton(nextState, true);
        viewModel.toggleFollow(clickedUserId, nextState);

        if (wasFollowing) {
            dbApi.unfollowUser(
                    SUPABASE_KEY,
                    authHeader,
                    "eq." + currentUserId,
                    "eq." + clickedUserId)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (isFinishing() || isDestroyed()) return;
                            if (response.isSuccessful()) {
                                // The follower count changes only after the server confirms, and
                                // is clamped so an unfollow never shows a negative number.
                                followersCount = Math.max(0, followersCount - 1);
                                updateFollowStatsUI();
                                setResult(RESULT_OK);
                            } else {
                                viewModel.toggleFollow(clickedUserId, true);
                                updateFollowButton(null, false);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (isFinishing() || isDestroyed()) return;
                            viewModel.toggleFollow(clickedUserId, true);
                            updateFollowButton(null, false);
                        }
                    });
        } else {
            java.util.Map<String, String> data = new java.util.HashMap<>();
            data.put("follower_id", currentUserId);
            data.put("following_id", clickedUserId);
            dbApi.followUser(SUPABASE_KEY, authHeader, data).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (isFinishing() || isDestroyed()) return;
                    if (response.isSuccessful()) {
                        followersCount++;
                        updateFollowStatsUI();
                        // A follow notification is sent only after the follow row is stored. No
                        // notification is sent on unfollow.
                        insertNotification(clickedUserId, "follow", null);
                        setResult(RESULT_OK);
                    } else {
                        viewModel.toggleFollow(clickedUserId, false);
                        updateFollowButton(null, false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (isFinishing() || isDestroyed()) return;
                    viewModel.toggleFollow(clickedUserId, false);
                    updateFollowButton(null, false);
                }
            });
        }
    }

    /**
     * Sends an in-app notification. Nothing is sent when the sender id is empty, the receiver is
     * the sender, or the type is not follow, like or comment. The sender name falls back to
     * "Someone". The result is ignored either way, so a failed insert never affects the follow.
     */
    private void insertNotification(String receiverId, String type, String postId) {

        String senderId =
                sanitizeId(tokenManager.getUserId());

        if (senderId.isEmpty() || senderId.equals(receiverId)) return;

        String senderName =
                tokenManager.getUserName() != null
                        ? tokenManager.getUserName()
                        : "Someone";

        String message;

        switch (type) {

            case "follow":
                message = senderName + " started following you.";
                break;

            case "like":
                message = senderName + " liked your post.";
                break;

            case "comment":
                message = senderName + " commented on your post.";
                break;

            default:
                return;
        }

        Notification notification =
                new Notification(
                        receiverId,
                        senderId,
                        postId,
                        type,
                        message
                );

        dbApi.insertNotification(
                SUPABASE_KEY,
                getAuthHeader(),
                "application/json",
                "return=minimal",
                notification
        ).enqueue(new Callback<ResponseBody>() {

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

        });
    }

    /**
     * Edit dialog for name, department and year. ivEditDialog is kept in a field so that an avatar
     * upload started from here can update the dialog's image. Save needs all three fields filled
     * and a name of at most 50 characters. updateProfile then maps the department label back to
     * its stored value.
     */
    private void showEditProfileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_edit_profile, null);
        builder.setView(v);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ivEditDialog = v.findViewById(R.id.ivEditProfilePhoto);
        AutoCompleteTextView actvDept = v.findViewById(R.id.actvEditDepartment);
        AutoCompleteTextView actvYr = v.findViewById(R.id.actvEditYear);
        EditText etEditName = v.findViewById(R.id.etEditName);
        // The length filter stops input past 50 characters as it is typed; the save handler checks
        // the same limit again on the trimmed text.
        etEditName.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(50)
        });

        etEditName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 50) {
                    etEditName.setError("Maximum 50 characters allowed");
                } else {
                    etEditName.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        MaterialButton btnChangeUsername = v.findViewById(R.id.btnChangeUsername);
        MaterialButton btnSave = v.findViewById(R.id.btnSaveEdit);
        MaterialButton btnCancel = v.findViewById(R.id.btnCancelEdit);

        if (userProfile.getAvatarUrl() != null)
            Glide.with(this).load(userProfile.getAvatarUrl()).into(ivEditDialog);
        if (etEditName != null)
            etEditName.setText(userProfile.getName());
        btnChangeUsername.setOnClickListener(v1 -> {
            showUsernameWarningDialog();
        });
        // The dropdown shows labels, not stored values; getDeptValue reverses this mapping when
        // saving.
        List<String> deptLabels = new ArrayList<>();
        for (String d : PostConstants.DEPARTMENTS)
            deptLabels.add(PostConstants.getLabel(d));
        ArrayAdapter<String> deptAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                deptLabels);
        actvDept.setAdapter(deptAdapter);
        if (userProfile.getDepartment() != null)
            actvDept.setText(PostConstants.getLabel(userProfile.getDepartment()), false);

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                PostConstants.YEARS);
        actvYr.setAdapter(yearAdapter);
        if (userProfile.getYear() != null) {
            actvYr.setText(String.valueOf(userProfile.getYear()), false);
        }

        v.findViewById(R.id.btnChangePhoto).setOnClickListener(v1 -> imagePickerLauncher.launch("image/*"));
        btnCancel.setOnClickListener(v1 -> dialog.dismiss());
        btnSave.setOnClickListener(v1 -> {
            String name = etEditName.getText().toString().trim();
            String dept = actvDept.getText().toString();
            String yr = actvYr.getText().toString();

            if (!name.isEmpty() && !dept.isEmpty() && !yr.isEmpty()) {

                if (name.length() > 50) {
                    etEditName.setError("Maximum 50 characters allowed");
                    etEditName.requestFocus();
                    return;
                }

                updateProfile(name, dept, yr);
                dialog.dismiss();

            } else {
                showCustomToast("Please fill all fields");
            }
        });
    }

    /**
     * Registers the three result launchers; this must happen in onCreate, before the activity
     * starts. A cancelled picker returns a null uri, which is ignored. A banner result must be
     * RESULT_OK with a "new_banner_url" extra, and the model is then updated and redrawn without a
     * refetch.
     */
    private void setupLaunchers() {
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null)
                uploadImage(uri);
        });

        bannerCropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                String newUrl = result.getData().getStringExtra("new_banner_url");
                if (newUrl != null) {
                    userProfile.setBannerUrl(newUrl);
                    displayProfile();
                    setResult(RESULT_OK);
                }
            }
        });
        verificationLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A verification result reruns the profile fetch. isInitialBundleFetched stops
                    // the posts bundle from being requested again.
                    if (result.getResultCode() == RESULT_OK) {
                        fetchProfileData(); // refresh UI
                    }
                });
    }

    /**
     * Decodes the picked image, crops the centred square and scales it to 160×160 JPEG at quality
     * 90. Example: 1200×800 gives a side of 800, cropped from x 200, y 0. The file name joins the
     * user id and the current millis, so each upload gets a new object.
     */
    private void uploadImage(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            // A stream the decoder cannot read yields a null bitmap, so this line throws; the
            // catch below logs it and shows "Could not read the image".
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2,
                    size, size);
            Bitmap resized = Bitmap.createScaledBitmap(cropped, 160, 160, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            resized.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray());
            String fileName = clickedUserId + "_" + System.currentTimeMillis() + ".jpg";
            // The overlay appears only after decoding succeeds. An exception in the block above is
            // logged and reported with a toast, and never shows a loading screen.
            showLoading();
            RetrofitClient.getStorageApi()
                    .uploadFile(SUPABASE_KEY, getAuthHeader(), "image/jpeg", BUCKET_NAME, fileName, body)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (isFinishing() || isDestroyed()) return;
                            if (response.isSuccessful()) {
                                // After a successful upload the public URL is built from the base
                                // URL, bucket and file name and written to the profile. The
                                // overlay stays up during that second request.
                                updateAvatarUrl(BASE_URL + "storage/v1/object/public/" + BUCKET_NAME + "/" + fileName);
                            } else {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (isFinishing() || isDestroyed()) return;
                            hideLoading();
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Error uploading image", e);
            showCustomToast("Could not read the image");
        }
    }

    /**
     * Writes the new avatar URL to the profile row. Success refetches the profile, reloads the
     * edit dialog's image if that dialog was opened, and refreshes the local cache when the row is
     * the viewer's own. No hideLoading call is made on success; the overlay is left to
     * checkAllLoaded after the refetch.
     */
    private void updateAvatarUrl(String newUrl) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("avatar_url", newUrl);
        dbApi.updateProfile(SUPABASE_KEY, getAuthHeader(), "application/json", "return=representation",
                "eq." + clickedUserId, updates).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (isFinishing() || isDestroyed()) return;
                        if (response.isSuccessful()) {
                            fetchProfileData();
                            if (ivEditDialog != null)
                                Glide.with(UserProfileActivity.this).load(newUrl).into(ivEditDialog);
                            if (clickedUserId.equals(sanitizeId(tokenManager.getUserId()))) {
                                downloadAndCacheProfileImage(newUrl);
                            }
                            setResult(RESULT_OK);
                        } else {
                            hideLoading();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        hideLoading();
                    }
                });
    }

    /**
     * Downloads the avatar on diskExecutor and copies it into the cache file in 8 KB chunks,
     * overwriting any earlier file. The preference records the URL only after a complete copy. An
     * exception is logged, and the stored URL then keeps its previous value.
     */
    private void downloadAndCacheProfileImage(String imageUrl) {
        diskExecutor.execute(() -> {
            try (okhttp3.Response response = com.app.campusconnect.api.NetworkClient.getClient()
                    .newCall(new Request.Builder().url(imageUrl).build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    try (InputStream is = response.body().byteStream();
                            FileOutputStream fos = new FileOutputStream(
                                    new File(getFilesDir(), PROFILE_IMAGE_CACHE_NAME))) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                    getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE).edit().putString(KEY_CACHED_IMAGE_URL, imageUrl)
                            .apply();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error updating profile cache", e);
            }
        });
    }

    /**
     * Writes name, department value and year, with the year text parsed as an int, so "3" is sent
     * as 3. Empty arguments send nothing. Success refetches the profile, and errors or failures
     * remove the overlay.
     */
    private void updateProfile(String name, String dept, String yearStr) {
        if (name.isEmpty() || dept.isEmpty() || yearStr.isEmpty())
            return;
        Map<String, Object> updates = new HashMap<>();
        updates.put("name", name);
        updates.put("department", getDeptValue(dept));
        updates.put("year", Integer.parseInt(yearStr));
        showLoading();
        dbApi.updateProfile(SUPABASE_KEY, getAuthHeader(), "application/json", "return=representation",
                "eq." + clickedUserId, updates).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (isFinishing() || isDestroyed()) return;
                        if (response.isSuccessful()) {
                            fetchProfileData();
                            setResult(RESULT_OK);
                        } else {
                            hideLoading();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        hideLoading();
                    }
                });
    }

    /**
     * Shows the overlay and starts the shimmer. Alpha is set back to 1 because hideLoading fades
     * the overlay to 0 before hiding it.
     */
    private void showLoading() {
        if (contentRoot != null)
            contentRoot.setVisibility(View.INVISIBLE);
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.setAlpha(1f);
        }
        if (shimmerLayout != null)
            shimmerLayout.startShimmer();
    }

    /**
     * Reverse lookup from a label to its stored department value, ignoring case. A label that
     * matches no department is sent lowercased as typed.
     */
    private String getDeptValue(String label) {
        for (String d : PostConstants.DEPARTMENTS) {
            if (PostConstants.getLabel(d).equalsIgnoreCase(label)) {
                return d;
            }
        }
        return label.toLowerCase();
    }

    /**
     * Acts only while the shimmer runs, so repeated calls are harmless and a second call does
     * nothing. It shows the content again and fades the overlay out over 60 ms before setting it
     * GONE.
     */
    private void hideLoading() {
        if (isFinishing() || isDestroyed()) return;

        if (shimmerLayout != null && shimmerLayout.isShimmerStarted()) {
            shimmerLayout.stopShimmer();
            if (contentRoot != null)
                contentRoot.setVisibility(View.VISIBLE);
            if (loadingOverlay != null) {
                loadingOverlay.animate().alpha(0f).setDuration(60).withEndAction(() -> loadingOverlay.setVisibility(View.GONE)).start();
            }
        }
    }

    /**
     * Asks the server for the conversation between the stored user id, sent as is, and the shown
     * user, creating it when needed. The body is a JSON string, so its quotes are removed before
     * use; "\"abc\"" becomes abc. Guests get the auth dialog instead.
     */
    private void startConversation() {
        if (isGuest) {
            showGuestAuthDialog();
            return;
        }
        if (clickedUserId == null || userProfile == null)
            return;

        showLoading();
        Map<String, Object> body = new HashMap<>();
        body.put("p_user1", tokenManager.getUserId());
        body.put("p_user2", clickedUserId);

        dbApi.getOrCreateConversation(
                SUPABASE_KEY,
                getAuthHeader(),
                body).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The overlay is removed before the body is read. A failed read or parse
                        // is only logged, and the screen stays as it is.
                        hideLoading();
                        if (response.isSuccessful() && response.body() != null) {
                            try {
                                String convId = response.body().string().replace("\"", "");
                                Intent intent = new Intent(UserProfileActivity.this, ChatActivity.class);
                                intent.putExtra("conversation_id", convId);
                                intent.putExtra("other_user_id", clickedUserId);
                                intent.putExtra("other_user_name", userProfile.getName());
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing conv ID", e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoading();
                    }
                });
    }
}
