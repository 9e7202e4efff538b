/*
 * Shows a user's followers and following in a two-tab list: the user comes from the "user_id"
 * extra, or the signed-in user if that extra is missing. Both lists load at the same time through
 * separate asynchronous queries into two list fields; each response refreshes its own count and,
 * if its tab is the selected one, redraws the shared RecyclerView. Which tab is current is
 * recorded only in the two buttons' selected state, set by updateButtonStyles, and the fetch
 * callbacks read that state. Tab taps share one 300 ms debounce.
 */
package com.app.campusconnect.profile;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.utils.TokenManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectionsActivity extends AppCompatActivity {

    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";
    /**
     * The debounce window in milliseconds, shared by both tab buttons through lastClickTime.
     */
    private static final long CLICK_THRESHOLD = 300;

    private TokenManager tokenManager;
    private String targetUserId;
    private ConnectionsAdapter adapter;

    private TextView tvFollowersCount, tvFollowingCount, tvEmptyMessage;
    private TextView btnFollowers, btnFollowing;
    private RecyclerView rvConnections;
    private LinearLayout emptyStateLayout;

    /**
     * Both lists are cleared and refilled in place rather than replaced, and the adapter is handed
     * these same list objects.
     */
    private List<Map<String, Object>> followersList = new ArrayList<>();
    private List<Map<String, Object>> followingList = new ArrayList<>();
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections);

        tokenManager = new TokenManager(this);

        // Get target user ID from Intent (or fallback to logged-in user)
        targetUserId = getIntent().getStringExtra("user_id");
        // A missing extra shows the signed-in user's own connections; if that is also null, both
        // fetches stop early.
        if (targetUserId == null) {
            targetUserId = tokenManager.getUserId();
        }

        initViews();
        setupRecyclerView();
        setupClickListeners();

        // Fetch data
        fetchFollowers();
        // The two requests run in parallel and may finish in either order; each callback only
        // touches its own list and count.
        fetchFollowing();

        // Check if we need to show "Following" tab initially
        boolean showFollowing = getIntent().getBooleanExtra("show_following", false);
        // This runs before either response can arrive, so the chosen tab first shows its empty
        // state and is redrawn by its fetch callback. With no "show_following" extra the Followers
        // tab is selected.
        updateButtonStyles(!showFollowing);
    }

    private void initViews() {
        tvFollowersCount = findViewById(R.id.tvFollowersCount);
        tvFollowingCount = findViewById(R.id.tvFollowingCount);
        rvConnections = findViewById(R.id.rvConnections);
        tvEmptyMessage = findViewById(R.id.tvEmptyMessage);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);

        btnFollowers = findViewById(R.id.btnFollowers);
        btnFollowing = findViewById(R.id.btnFollowing);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        rvConnections.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ConnectionsAdapter(new ArrayList<>());
        rvConnections.setAdapter(adapter);
    }

    private void setupClickListeners() {
        btnFollowers.setOnClickListener(v -> {
            // Example: taps at 1000 ms and 1200 ms are 200 ms apart, so the second is ignored; an
            // ignored tap does not reset lastClickTime, so a tap at 1350 ms is accepted.
            if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_THRESHOLD) return;
            lastClickTime = SystemClock.elapsedRealtime();
            updateButtonStyles(true);
        });

        btnFollowing.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_THRESHOLD) return;
            lastClickTime = SystemClock.elapsedRealtime();
            updateButtonStyles(false);
        });
    }

    private void fetchFollowers() {
        String token = tokenManager.getAccessToken();
        // Only this fetch shows the session toast; fetchFollowing returns silently on the same
        // condition, so the user sees one message and not two.
        if (targetUserId == null || token == null) {
            Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_SHORT).show();
            return;
        }

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String authHeader = "Bearer " + token;

        // Expand "follower_id" to get the follower's profile
        String filter = "eq." + targetUserId;
        // PostgREST embedding: each row returns its follower_id as a nested object holding that
        // profile's id, name and avatar_url.
        String select = "follower_id(id,name,avatar_url)";

        dbApi.getFollowers(SUPABASE_KEY, authHeader, filter, select).enqueue(new Callback<List<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    followersList.clear();
                    // The list is replaced only on success; on errors below just the count is
                    // reset, and the rows already held stay as they are.
                    followersList.addAll(response.body());
                    tvFollowersCount.setText(String.valueOf(followersList.size()));

                    // If currently viewing followers, update list
                    if (btnFollowers.isSelected()) {
                        // The selected state set by updateButtonStyles decides whether this
                        // response redraws the list now or waits until the tab is chosen.
                        updateAdapterData(followersList, true);
                    }
                } else {
                    Log.e("ConnectionsActivity", "Failed to fetch followers: " + response.code());
                    tvFollowersCount.setText("0");
                }
            }

            @Override
            public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
                Log.e("ConnectionsActivity", "Error fetching followers", t);
                tvFollowersCount.setText("0");
            }
        });
    }

    private void fetchFollowing() {
        String token = tokenManager.getAccessToken();
        if (targetUserId == null || token == null) return;

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String authHeader = "Bearer " + token;

        // Expand "following_id" to get the followed user's profile
        String filter = "eq." + targetUserId;
        // Same shape as the followers query, but each row embeds the followed profile under
        // following_id.
        String select = "following_id(id,name,avatar_url)";

        dbApi.getFollowing(SUPABASE_KEY, authHeader, filter, select).enqueue(new Callback<List<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<List<Map<String, Object>>> call, Response<List<Map<String, Object>>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    followingList.clear();
                    followingList.addAll(response.body());
                    tvFollowingCount.setText(String.valueOf(followingList.size()));

                    // If currently viewing following, update list
                    if (btnFollowing.isSelected()) {
                        // The false flag only picks the empty-state wording; the rows themselves
                        // come from followingList.
                        updateAdapterData(followingList, false);
                    }
                } else {
                    Log.e("ConnectionsActivity", "Failed to fetch following: " + response.code());
                    tvFollowingCount.setText("0");
                }
            }

            @Override
            public void onFailure(Call<List<Map<String, Object>>> call, Throwable t) {
                Log.e("ConnectionsActivity", "Error fetching following", t);
                tvFollowingCount.setText("0");
            }
        });
    }

    private void updateAdapterData(List<Map<String, Object>> data, boolean isFollowers) {
        // An empty list hides the RecyclerView and leaves the adapter as it was, so the old rows
        // are hidden rather than removed.
        if (data == null || data.isEmpty()) {
            rvConnections.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
            String text = isFollowers ? "No followers yet" : "Not following anyone yet";
            tvEmptyMessage.setText(text);
        } else {
            rvConnections.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
            // The adapter receives the activity's list object itself, which later fetches clear
            // and refill in place.
            adapter.updateData(data);
            animateRecyclerView();
        }
    }

    private void updateButtonStyles(boolean isFollowersSelected) {
        // The two selected flags are always opposite, and they are the only record of the current
        // tab.
        btnFollowers.setSelected(isFollowersSelected);
        btnFollowing.setSelected(!isFollowersSelected);

        if (isFollowersSelected) {
            btnFollowers.setBackgroundResource(R.drawable.segmented_control_selected);
            btnFollowers.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            btnFollowing.setBackgroundResource(R.drawable.segmented_control_unselected);
            btnFollowing.setTextColor(ContextCompat.getColor(this, R.color.primary_blue));
            // Switching tabs redraws straight from the list held in memory; no new request is
            // made.
            updateAdapterData(followersList, true);
        } else {
            btnFollowing.setBackgroundResource(R.drawable.segmented_control_selected);
            btnFollowing.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            btnFollowers.setBackgroundResource(R.drawable.segmented_control_unselected);
            btnFollowers.setTextColor(ContextCompat.getColor(this, R.color.primary_blue));
            updateAdapterData(followingList, false);
        }
    }

    private void animateRecyclerView() {
        // This fade-in runs on every non-empty update, whether from a tab switch or from a fetch
        // response.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        rvConnections.startAnimation(fadeIn);
    }
}
