/*
 * Shows a ranked list of up to 20 profiles ordered by contribution points, with an Overall and a
 * Department tab and a bottom card holding the signed-in user's badge, points and rank. On create
 * it reads the user id from TokenManager and loads that user's profile first, so the department is
 * known, before fetchLeaderboard runs; fetchLeaderboard fetches the list and also re-counts the
 * user's rank. The shared flags isOverall and isFirstLoad steer the list and rank queries and the
 * choice of shimmer: the first load uses a full-screen shimmer, and later tab switches or
 * refreshes use a smaller one over the list. Each response is checked against the tab that sent it
 * and dropped if the tab has changed since.
 */
package com.app.campusconnect.main;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.auth.LoginActivity;
import com.app.campusconnect.auth.SignupActivity;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Guests, meaning no stored user id, can browse only the Overall tab. Tapping Department opens a
 * sign-up or login dialog instead, and the rank card is never revealed for them.
 */
public class LeaderboardActivity extends AppCompatActivity {

    /**
     * Passed as the first argument of every database call here, and used as the bearer token
     * whenever TokenManager has no access token.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";
    
    private View tabsContainer, tabIndicator, userRankContainer;
    private FrameLayout tabsInnerContainer;
    private TextView tabOverall, tabDepartment, tvEmpty;
    private TextView userName, userRankNumber, userUploadsCount, userBadge;
    private ShapeableImageView userAvatar;
    private RecyclerView rvLeaderboard;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private ShimmerFrameLayout shimmerViewContainer;
    private ShimmerFrameLayout shimmerTabSwitch;

    private TokenManager tokenManager;
    /**
     * A null value marks a guest. It is read once in onCreate and gates the Department tab, the
     * rank card and the profile request.
     */
    private String currentUserId;
    /**
     * Set only after the profile request succeeds. While it is null, the department filter is left
     * out, so the Department tab returns the same rows as Overall.
     */
    private String currentUserDepartment;
    private UserProfile currentUserProfile;

    private LeaderboardAdapter adapter;
    /**
     * True while the Overall tab is selected. It is read by the indicator layout, the tab styling
     * and both query builders, and each callback captures it to recognise stale answers.
     */
    private boolean isOverall = true;
    /**
     * True until the first leaderboard answer or error arrives. Until then, fetchLeaderboard hides
     * the whole layout behind the full-screen shimmer instead of the tab shimmer.
     */
    private boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars, so the two inset listeners below pad the header at
        // the top and the rank card at the bottom to keep them clear of the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_leaderboard);

        tokenManager = new TokenManager(this);
        currentUserId = tokenManager.getUserId();
        
        // Hide user rank container immediately if not logged in
        if (currentUserId == null) {
            findViewById(R.id.user_rank_container).setVisibility(View.GONE);
        }

        initViews();
        setupRecyclerView();

        View header = findViewById(R.id.header);
        userRankContainer = findViewById(R.id.user_rank_container);

        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        ViewCompat.setOnApplyWindowInsetsListener(userRankContainer, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBars.bottom);
            return insets;
        });

        // The profile has to load before the list, because the department it supplies is needed
        // for the Department filter. Both branches of fetchCurrentUserProfile end in one
        // fetchLeaderboard call.
        fetchCurrentUserProfile();
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        swipeRefresh = findViewById(R.id.swipe_refresh);
        rvLeaderboard = findViewById(R.id.rv_leaderboard);
        progressBar = findViewById(R.id.progress_bar);
        tvEmpty = findViewById(R.id.tv_empty);

        tabOverall = findViewById(R.id.tab_overall);
        tabDepartment = findViewById(R.id.tab_department);

        userRankContainer = findViewById(R.id.user_rank_container);
        userAvatar = findViewById(R.id.user_avatar);
        userName = findViewById(R.id.user_name);
        userRankNumber = findViewById(R.id.user_rank_number);
        userUploadsCount = findViewById(R.id.user_uploads_count);
        userBadge = findViewById(R.id.user_badge);
        
        shimmerViewContainer = findViewById(R.id.shimmer_view_container);
        shimmerTabSwitch = findViewById(R.id.shimmer_tab_switch);

        tabsContainer = findViewById(R.id.tabs_container);
        tabIndicator = findViewById(R.id.tab_indicator);
        tabsInnerContainer = findViewById(R.id.tabs_inner_container);

        // Sizes the sliding indicator to half of the inner width minus padding. For example, a
        // width of 600 px with 20 px padding on each side gives an indicator of (600 - 40) / 2 =
        // 280 px, shifted by 280 px when the Department tab is active.
        tabsInnerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                if (width > 0) {
                    int indicatorWidth = (width - v.getPaddingLeft() - v.getPaddingRight()) / 2;
                    ViewGroup.LayoutParams params = tabIndicator.getLayoutParams();
                    params.width = indicatorWidth;
                    tabIndicator.setLayoutParams(params);
                    tabIndicator.setTranslationX(isOverall ? 0 : indicatorWidth);
                    // The listener removes itself after the first layout with a non-zero width.
                    // From then on, updateTabUI recomputes the offset on each tab switch.
                    v.removeOnLayoutChangeListener(this);
                }
            }
        });

        tabOverall.setOnClickListener(v -> {
            // Tapping the tab that is already active does nothing, which avoids a duplicate
            // request.
            if (!isOverall) {
                isOverall = true;
                updateTabUI();
                fetchLeaderboard();
            }
        });

        tabDepartment.setOnClickListener(v -> {
            // Guests are stopped here before isOverall changes, so the Overall tab stays selected.
            if (currentUserId == null) {
                showGuestAuthDialog();
                return;
            }
            if (isOverall) {
                isOverall = false;
                updateTabUI();
                fetchLeaderboard();
            }
        });

        // A pull re-runs the query for whichever tab is current; fetchLeaderboard then hides the
        // refresh spinner and shows the tab shimmer in its place.
        swipeRefresh.setOnRefreshListener(this::fetchLeaderboard);
        
        // Taps are ignored until the profile has loaded, because the profile supplies the id to
        // open.
        userRankContainer.setOnClickListener(v -> {
            if (currentUserProfile != null) {
                openUserProfile(currentUserProfile.getId());
            }
        });
    }

    /**
     * Trims the name and returns it unchanged if it has at most 20 characters. Otherwise it
     * shortens to the first word plus the last word's initial, for example "Alexandria Catherine
     * Montgomery" becomes "Alexandria M." (13 characters).
     */
    private String formatName(String fullName) {
        if (fullName == null) return "";
        String name = fullName.trim();
        if (name.length() <= 20) return name;

        String[] parts = name.split(" ");
        // A single word longer than 20 characters is cut to its first 17 characters plus "...",
        // giving exactly 20.
        if (parts.length < 2) return name.substring(0, 17) + "...";

        String firstName = parts[0];
        String lastName = parts[parts.length - 1];
        String lastNameInitial = lastName.substring(0, 1).toUpperCase() + ".";

        String result = firstName + " " + lastNameInitial;
        if (result.length() <= 20) {
            return result;
        }

        // The initial plus its dot is always 2 characters, so this is 17, and the first name is
        // cut to 14 characters. A 22-letter first name followed by " M." therefore becomes 14
        // letters + "..." + " M." = 20 characters.
        int maxFirstNameLength = 20 - (lastNameInitial.length() + 1);
        if (maxFirstNameLength > 3) {
            String trimmedFirstName = firstName.substring(0, maxFirstNameLength - 3) + "...";
            return trimmedFirstName + " " + lastNameInitial;
        }

        return name.substring(0, 17) + "...";
    }

    private void showGuestAuthDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guest_auth);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog width is 85% of the screen width, for example 1080 px × 0.85 = 918 px,
            // centred, with a transparent window background so the layout's own shape shows.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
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

    private void openUserProfile(String userId) {
        Intent intent = new Intent(LeaderboardActivity.this, UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    private void updateTabUI() {
        // The width is read at click time, when layout has already happened. The indicator slides
        // by half of the inner width over 40 ms, and the active tab turns bold white while the
        // other uses the secondary text colour.
        int indicatorWidth = (tabsInnerContainer.getWidth() - tabsInnerContainer.getPaddingLeft() - tabsInnerContainer.getPaddingRight()) / 2;
        float targetTranslationX = isOverall ? 0 : indicatorWidth;

        tabIndicator.animate().translationX(targetTranslationX).setDuration(40).start();

        tabOverall.setTypeface(null, isOverall ? Typeface.BOLD : Typeface.NORMAL);
        tabOverall.setTextColor(isOverall ? Color.WHITE : ContextCompat.getColor(this, R.color.text_secondary));

        tabDepartment.setTypeface(null, !isOverall ? Typeface.BOLD : Typeface.NORMAL);
        tabDepartment.setTextColor(!isOverall ? Color.WHITE : ContextCompat.getColor(this, R.color.text_secondary));
    }

    private void setupRecyclerView() {
        rvLeaderboard.setLayoutManager(new LinearLayoutManager(this));
        // Each setList call replaces the whole list through notifyDataSetChanged. The item
        // animator is set to null so that no change animations play on top of the slide-up and
        // fade used here.
        rvLeaderboard.setHasFixedSize(true);
        rvLeaderboard.setItemAnimator(null);
        adapter = new LeaderboardAdapter();
        rvLeaderboard.setAdapter(adapter);
    }

    private void fetchCurrentUserProfile() {
        if (currentUserId == null) {
            fetchLeaderboard();
            return;
        }

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String jwtToken = tokenManager.getAccessToken();
        // Uses the user's access token when one is stored, and otherwise falls back to the key, so
        // guests still get the public rows.
        String authToken = (jwtToken != null) ? "Bearer " + jwtToken : "Bearer " + SUPABASE_KEY;

        // Filters on id equal to the stored user id, requests only the columns the card and rank
        // need, and uses the first row returned.
        dbApi.getUserProfile(
                SUPABASE_KEY,
                authToken,
                "eq." + currentUserId,
                "id,name,avatar_url,department,total_uploads,contributor_level,contribution_points"
        ).enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(@NonNull Call<List<UserProfile>> call, @NonNull Response<List<UserProfile>> response) {
                // The user may have left the screen meanwhile; Glide refuses a destroyed activity.
                if (isDestroyed()) return;
                // An unsuccessful or empty answer leaves currentUserProfile null, so the card
                // stays empty and only the list is loaded.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    currentUserProfile = response.body().get(0);
                    currentUserDepartment = currentUserProfile.getDepartment();
                    updateCurrentUserUI(currentUserProfile);
                    fetchLeaderboard();
                } else {
                    fetchLeaderboard();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<UserProfile>> call, @NonNull Throwable t) {
                // A network failure still loads the list, without user data and without a
                // department filter.
                fetchLeaderboard();
            }
        });
    }

    private void updateCurrentUserUI(UserProfile user) {
        userName.setText(formatName(user.getName()));
        // The card shows contribution points in the uploads view, matching what the list rows
        // show.
        userUploadsCount.setText(String.valueOf(user.getContributionPoints()));
        Glide.with(this)
                .load(user.getAvatarUrl())
                .placeholder(R.drawable.profile_image_placeholder)
                .circleCrop()
                .into(userAvatar);

        setupBadge(userBadge, user.getContributorLevel());
        // This first rank count uses the tab that is current when the profile arrives.
        calculateUserRank(user.getContributionPoints());
    }

    /**
     * Computes rank as one plus the number of profiles with strictly more points, counted by the
     * server. The count is restricted to the user's department on the Department tab. Users with
     * equal points do not count against each other, so tied users get the same rank.
     */
    private void calculateUserRank(int points) {
        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String jwtToken = tokenManager.getAccessToken();
        String authToken = (jwtToken != null) ? "Bearer " + jwtToken : "Bearer " + SUPABASE_KEY;

        Map<String, String> filters = new HashMap<>();
        filters.put("contribution_points", "gt." + points);
        if (!isOverall && currentUserDepartment != null) {
            filters.put("department", "eq." + currentUserDepartment);
        }

        // An answer that arrives after a tab switch belongs to the other tab and is dropped.
        final boolean overall = isOverall;
        // count=exact asks the server to report the total number of matches in the Content-Range
        // header.
        dbApi.getProfilesCount(SUPABASE_KEY, authToken, "count=exact", "id", filters)
                .enqueue(new Callback<List<UserProfile>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<UserProfile>> call, @NonNull Response<List<UserProfile>> response) {
                        if (overall != isOverall) return;
                        // "-" (unknown) stays when the count cannot be read.
                        userRankNumber.setText("-");
                        if (response.isSuccessful()) {
                            String contentRange = response.headers().get("Content-Range");
                            if (contentRange != null && contentRange.contains("/")) {
                                try {
                                    // The part after "/" is the total number of matching rows. For
                                    // example, a header ending in "/4" means four profiles have
                                    // more points, which gives rank 5. If the text does not parse,
                                    // the "-" set above stays.
                                    int higherCount = Integer.parseInt(contentRange.split("/")[1]);
                                    userRankNumber.setText(String.valueOf(higherCount + 1));
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                    @Override
                    public void onFailure(@NonNull Call<List<UserProfile>> call, @NonNull Throwable t) {
                        if (overall == isOverall) userRankNumber.setText("-");
                    }
                });
    }

    /**
     * Shows the loading state that fits isFirstLoad, refreshes the user's rank for the current
     * tab, then requests the list. The response handler swaps the shimmer out again or reports an
     * error.
     */
    private void fetchLeaderboard() {
        if (isFirstLoad) {
            shimmerViewContainer.startShimmer();
            shimmerViewContainer.setVisibility(View.VISIBLE);
            tabsContainer.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.GONE);
            // On the first load the rank card is hidden too; hideShimmerWithAnimation or
            // handleLoadError shows it again for signed-in users.
            userRankContainer.setVisibility(View.GONE);
        } else {
            showTabShimmer();
            rvLeaderboard.setVisibility(View.GONE);
            // The spinner is stopped at once because the tab shimmer takes over as the loading
            // indicator.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
        
        tvEmpty.setVisibility(View.GONE);

        // This recounts the rank when the tab changes. It is skipped until a profile with a
        // department has loaded, so guests and profiles without a department keep the rank shown
        // earlier.
        if (currentUserProfile != null && currentUserDepartment != null) {
            calculateUserRank(currentUserProfile.getContributionPoints());
        }

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String jwtToken = tokenManager.getAccessToken();
        String authToken = (jwtToken != null) ? "Bearer " + jwtToken : "Bearer " + SUPABASE_KEY;

        Map<String, String> filters = new HashMap<>();
        // Profiles with zero points or fewer are excluded, so a new user never appears in the
        // list.
        filters.put("contribution_points", "gt.0");
        if (!isOverall && currentUserDepartment != null) {
            filters.put("department", "eq." + currentUserDepartment);
        }

        // The query fetches the top 20 by points, in descending order. The adapter relies on this
        // order for ranks and medals. An answer that arrives after a tab switch is dropped.
        final boolean overall = isOverall;
        dbApi.getUserProfiles(
                SUPABASE_KEY,
                authToken,
                "id,name,avatar_url,total_uploads,contributor_level,contribution_points",
                "contribution_points.desc",
                20,
                filters
        ).enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(@NonNull Call<List<UserProfile>> call, @NonNull Response<List<UserProfile>> response) {
                if (overall != isOverall) return;
                // An empty body is treated as a successful load: the adapter is cleared and the
                // empty text is shown.
                if (response.isSuccessful() && response.body() != null) {
                    List<UserProfile> sortedList = response.body();
                    adapter.setList(sortedList);
                    
                    tvEmpty.setVisibility(sortedList.isEmpty() ? View.VISIBLE : View.GONE);

                    if (isFirstLoad) {
                        hideShimmerWithAnimation();
                        isFirstLoad = false;
                    } else {
                        hideTabShimmer();
                    }
                } else {
                    // An HTTP error status is handled like a network failure.
                    handleLoadError();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<UserProfile>> call, @NonNull Throwable t) {
                if (overall == isOverall) handleLoadError();
            }
        });
    }

    /**
     * Shows a toast and always leaves the screen usable. On the first load it reveals the layout
     * directly, without the fade, and clears isFirstLoad so later loads use the tab shimmer. On
     * later loads hideTabShimmer shows the list again, which still holds the previous entries.
     */
    private void handleLoadError() {
        Toast.makeText(this, "Failed to load leaderboard", Toast.LENGTH_SHORT).show();

        if (isFirstLoad) {
            shimmerViewContainer.stopShimmer();
            shimmerViewContainer.setVisibility(View.GONE);
            tabsContainer.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.VISIBLE);
            
            if (currentUserId != null) {
                userRankContainer.setVisibility(View.VISIBLE);
            }
            
            isFirstLoad = false;
        } else {
            hideTabShimmer();
        }
    }

    /**
     * Starts fully transparent and fades the tab shimmer in over 20 ms while the list is hidden.
     */
    private void showTabShimmer() {
        shimmerTabSwitch.setAlpha(0f);
        shimmerTabSwitch.setVisibility(View.VISIBLE);
        shimmerTabSwitch.startShimmer();
        shimmerTabSwitch.animate().alpha(1f).setDuration(20).start();
    }

    /**
     * Fades the shimmer out over 20 ms. Only when that fade ends does it stop the shimmer and
     * bring the list back with a fade and a slide-up, so the two never show at the same time.
     */
    private void hideTabShimmer() {
        shimmerTabSwitch.animate()
                .alpha(0f)
                .setDuration(20)
                .withEndAction(() -> {
                    shimmerTabSwitch.stopShimmer();
                    shimmerTabSwitch.setVisibility(View.GONE);
                    rvLeaderboard.setAlpha(0f);
                    rvLeaderboard.setVisibility(View.VISIBLE);
                    rvLeaderboard.animate().alpha(1f).setDuration(20).start();
                    
                    Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_subtle);
                    rvLeaderboard.startAnimation(slideUp);
                }).start();
    }

    /**
     * Fades the full-screen shimmer out over 30 ms. When the fade ends, the tabs, the list
     * container and, for signed-in users only, the rank card fade in over 20 ms each, and the list
     * slides up.
     */
    private void hideShimmerWithAnimation() {
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(30);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                shimmerViewContainer.stopShimmer();
                shimmerViewContainer.setVisibility(View.GONE);
                
                // Fade in the main layout elements
                tabsContainer.setAlpha(0f);
                tabsContainer.setVisibility(View.VISIBLE);
                tabsContainer.animate().alpha(1f).setDuration(20).start();
                
                swipeRefresh.setAlpha(0f);
                swipeRefresh.setVisibility(View.VISIBLE);
                swipeRefresh.animate().alpha(1f).setDuration(20).start();
                
                if (currentUserId != null) {
                    userRankContainer.setAlpha(0f);
                    userRankContainer.setVisibility(View.VISIBLE);
                    userRankContainer.animate().alpha(1f).setDuration(20).start();
                }

                Animation slideUp = AnimationUtils.loadAnimation(LeaderboardActivity.this, R.anim.slide_up_subtle);
                rvLeaderboard.startAnimation(slideUp);
            }
        });
        shimmerViewContainer.startAnimation(fadeOut);
    }

    /**
     * Maps a level string to a badge label, background and text colour by lowercase substring
     * matching. A null, empty, "None" or unrecognised level hides the badge.
     */
    private void setupBadge(TextView tvBadge, String level) {
        if (tvBadge == null) return;
        if (level == null || level.isEmpty() || level.equalsIgnoreCase("None")) {
            tvBadge.setVisibility(View.GONE);
            return;
        }

        String l = level.toLowerCase();
        
        // Diamond-top has to be tested before the plain diamond check, because any text containing
        // "diamond-top" also contains "diamond".
        if (l.contains("diamond-top") || l.contains("diamond_top")) {
            tvBadge.setText("DIAMOND TOP");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_diamond_top);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.badge_diamond_top_text));
        } else if (l.contains("diamond")) {
            tvBadge.setText("DIAMOND");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_diamond);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.badge_diamond_text));
        } else if (l.contains("platinum")) {
            tvBadge.setText("PLATINUM");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_platinum);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.badge_platinum_text));
        } else if (l.contains("gold")) {
            tvBadge.setText("GOLD");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_gold);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.badge_gold_text));
        } else if (l.contains("silver")) {
            tvBadge.setText("SILVER");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_silver);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.badge_silver_text));
        } else if (l.contains("bronze")) {
            tvBadge.setText("BRONZE");
            tvBadge.setBackgroundResource(R.drawable.bg_badge_bronze);
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.badge_bronze_text));
        } else {
            tvBadge.setVisibility(View.GONE);
            return;
        }
        // Visibility is restored here because a recycled row may have had its badge hidden by an
        // earlier bind.
        tvBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Rounds dp × screen density to whole pixels, for example 56 dp at density 2.75 gives 154 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Turns the sorted list into rows with section headers inserted. Each row's rank comes from
     * its place in that list, so the adapter depends on the descending order the query requests.
     */
    private class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds two kinds of entry: a String is a section header and a UserProfile is a ranked
         * row.
         */
        private final List<Object> items = new ArrayList<>();
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        /**
         * For a list of five profiles, items becomes "Top Performers", profiles 1 to 3, "General
         * Rankings", then profiles 4 and 5. A list of three or fewer gets no second header, and an
         * empty or null list leaves no rows at all.
         */
        public void setList(List<UserProfile> list) {
            items.clear();
            if (list == null || list.isEmpty()) {
                notifyDataSetChanged();
                return;
            }

            items.add("Top Performers");
            for (int i = 0; i < list.size(); i++) {
                if (i == 3) {
                    items.add("General Rankings");
                }
                items.add(list.get(i));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is decided only by the class of the entry, matching the two kinds of
            // object that setList adds.
            return (items.get(position) instanceof String) ? TYPE_HEADER : TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).tvHeader.setText((String) items.get(position));
            } else if (holder instanceof ItemViewHolder) {
                UserProfile user = (UserProfile) items.get(position);
                
                // Counts profile entries from the start up to the one at this position, skipping
                // headers. For example, at position 5 (after two headers) the count stops at 4,
                // which is that profile's rank.
                int actualRank = 0;
                for (Object obj : items) {
                    if (obj instanceof UserProfile) actualRank++;
                    // The check compares references, so the loop stops at this exact object rather
                    // than at an equal one.
                    if (obj == items.get(position)) break;
                }
                
                ((ItemViewHolder) holder).bind(user, actualRank);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView tvHeader;

            HeaderViewHolder(@NonNull View v) {
                super(v);
                // The header layout's root view is itself the TextView, so the root is cast
                // instead of looked up by id.
                tvHeader = (TextView) v;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvRank, tvName, tvUploadsCount, tvBadge, tvUploadsLabel;
            ImageView ivAvatar, medalIcon;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                tvRank = itemView.findViewById(R.id.tv_rank);
                tvName = itemView.findViewById(R.id.tv_name);
                tvBadge = itemView.findViewById(R.id.tv_badge);
                tvUploadsCount = itemView.findViewById(R.id.tv_uploads_count);
                tvUploadsLabel = itemView.findViewById(R.id.tv_uploads_label);
                ivAvatar = itemView.findViewById(R.id.iv_avatar);
                medalIcon = itemView.findViewById(R.id.medalIcon);
            }

            void bind(UserProfile user, int rank) {
                tvRank.setText(String.valueOf(rank));
                tvName.setText(formatName(user.getName()));
                tvUploadsCount.setText(String.valueOf(user.getContributionPoints()));
                
                setupBadge(tvBadge, user.getContributorLevel());

                // Ranks 1 to 3 get a medal image at 56, 48 or 40 dp instead of the number. Every
                // branch sets both views' visibility, so a recycled row never shows a medal and a
                // number together.
                if (rank == 1) {
                    medalIcon.setVisibility(View.VISIBLE);
                    medalIcon.setImageResource(R.drawable.leaderboard_1);
                    setMedalSize(medalIcon, 56);
                    tvRank.setVisibility(View.GONE);
                } else if (rank == 2) {
                    medalIcon.setVisibility(View.VISIBLE);
                    medalIcon.setImageResource(R.drawable.leaderboard_2);
                    setMedalSize(medalIcon, 48);
                    tvRank.setVisibility(View.GONE);
                } else if (rank == 3) {
                    medalIcon.setVisibility(View.VISIBLE);
                    medalIcon.setImageResource(R.drawable.leaderboard_3);
                    setMedalSize(medalIcon, 40);
                    tvRank.setVisibility(View.GONE);
                } else {
                    medalIcon.setVisibility(View.GONE);
                    tvRank.setVisibility(View.VISIBLE);
                }

                String avatarUrl = user.getAvatarUrl();
                // The URL is stored in the view's tag so rebinding a holder with the same URL
                // skips a new Glide load. A profile without avatar clears the holder's previous one.
                if (avatarUrl != null && !avatarUrl.equals(ivAvatar.getTag())) {
                    ivAvatar.setTag(avatarUrl);
                    Glide.with(itemView.getContext())
                            .load(avatarUrl)
                            .placeholder(R.drawable.profile_image_placeholder)
                            .circleCrop()
                            .into(ivAvatar);
                } else if (avatarUrl == null) {
                    ivAvatar.setTag(null);
                    Glide.with(itemView.getContext()).clear(ivAvatar);
                    ivAvatar.setImageResource(R.drawable.profile_image_placeholder);
                }

                // The listener captures this bind's profile, so a recycled row opens the profile
                // it currently shows. Rows without an id do nothing when tapped.
                itemView.setOnClickListener(v -> {
                    if (user.getId() != null) {
                        openUserProfile(user.getId());
                    }
                });
            }

            /**
             * Changes only the width and height of the existing layout params, converting dp to px
             * with dpToPx.
             */
            private void setMedalSize(ImageView imageView, int dpSize) {
                int pxSize = dpToPx(dpSize);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = pxSize;
                params.height = pxSize;
                imageView.setLayoutParams(params);
            }
        }
    }
}
