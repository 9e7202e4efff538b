/*
 * Shows lost and found posts from the Supabase REST backend under five tabs, and lets signed-in
 * users resolve, delete or contact on posts. onCreate reads the session from TokenManager, builds
 * the views and adapter, then loads the first tab; each tab click or swipe-to-refresh goes through
 * applyFilter to loadPosts, whose callbacks feed handlePostResponse or handlePostFailure. The
 * adapter calls back into the OnPostActionListener methods, which open either the guest sign-in
 * dialog or a confirmation dialog followed by an update request and a reload of the current tab.
 * selectedTabPosition is the shared state that drives the indicator position, the filter choice
 * and the dropping of late answers.
 */
package com.app.campusconnect.main;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.app.campusconnect.main.adapter.LostFoundAdapter;
import com.app.campusconnect.model.LostFoundBundle;
import com.app.campusconnect.model.LostFoundPost;
import com.app.campusconnect.notification.model.Notification;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.TokenManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the adapter's action listener; every action except onProfileClick checks isGuest first
 * and shows the sign-in dialog instead of acting.
 */
public class LostFoundActivity extends AppCompatActivity implements LostFoundAdapter.OnPostActionListener {

    /**
     * Passed as the first argument of every API call here, and also used as the bearer value
     * whenever no access token is stored.
     */
    private static final String API_KEY = "YOUR_SUPABASE_API_KEY";
    private static final String TAG = "LostFoundActivity";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * shimmerLayout shows while a request runs; emptyStateLayout appears only after a successful
     * load that leaves no posts to show.
     */
    private LinearLayout emptyStateLayout, shimmerLayout;

    /**
     * Tab positions are 0 All, 1 Lost, 2 Found, 3 Urgent, 4 My Reports; handleTabClick and
     * applyFilter rely on this order.
     */
    private TextView tabAll, tabLost, tabFound, tabUrgent, tabMyReports;
    private View tabIndicator;
    private FrameLayout tabsInnerContainer;

    private LostFoundAdapter adapter;
    private SupabaseDatabaseApi dbApi;
    private TokenManager tokenManager;

    /**
     * Set once in onCreate and never re-read, so a guest who signs in through the dialog still
     * counts as a guest here until the activity is created again.
     */
    private String currentUserId;
    /**
     * Stays null until fetchCurrentUserAvatar succeeds, then is pushed to the adapter.
     */
    private String currentUserAvatarUrl;
    private boolean isGuest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Draws behind the system bars; the inset listener in initViews pads the header top so it
        // is not covered by the status bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_lost_found);

        tokenManager = new TokenManager(this);
        currentUserId = tokenManager.getUserId();
        // Guest mode depends only on a null access token; guests still load posts, with API_KEY as
        // the bearer value.
        isGuest = (tokenManager.getAccessToken() == null);
        dbApi = RetrofitClient.getDatabaseApi();

        // Views and the adapter must exist before loadPosts, which toggles shimmerLayout and
        // recyclerView, and before the avatar callback, which writes to the adapter.
        initViews();
        setupRecyclerView();
        
        if (!isGuest) {
            fetchCurrentUserAvatar();
        }

        // Loads the All tab, matching the initial selectedTabPosition of 0.
        loadPosts(null, null, null);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnReportHeader).setOnClickListener(v -> {
            if (isGuest) showGuestAuthDialog();
            else openCreateActivity(null);
        });
    }

    /**
     * Looks up the signed-in user's avatar so the adapter can draw it; only called for non-guests,
     * since it needs the access token.
     */
    private void fetchCurrentUserAvatar() {
        String authHeader = "Bearer " + tokenManager.getAccessToken();
        // The "eq." prefix is the PostgREST equality filter on the user id, and only avatar_url is
        // selected.
        dbApi.getUserProfile(API_KEY, authHeader, "eq." + currentUserId, "avatar_url")
                .enqueue(new Callback<List<UserProfile>>() {
                    @Override
                    public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                        // Only the first returned profile row is used; an empty list leaves the
                        // avatar null.
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            currentUserAvatarUrl = response.body().get(0).getAvatarUrl();
                            if (adapter != null) {
                                adapter.setCurrentUserAvatar(currentUserAvatarUrl);
                                // The adapter was built with a null avatar, so a full rebind is
                                // needed to show the one that arrives later.
                                adapter.notifyDataSetChanged(); // Refresh to show avatar
                            }
                        }
                    }
                    // Failure is ignored and rows keep the null avatar.
                    @Override public void onFailure(Call<List<UserProfile>> call, Throwable t) {}
                });
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        emptyStateLayout = findViewById(R.id.empty_state_layout);
        shimmerLayout = findViewById(R.id.shimmer_layout);

        tabAll = findViewById(R.id.tab_all);
        tabLost = findViewById(R.id.tab_lost);
        tabFound = findViewById(R.id.tab_found);
        tabUrgent = findViewById(R.id.tab_urgent);
        tabMyReports = findViewById(R.id.tab_my_reports);
        tabIndicator = findViewById(R.id.tab_indicator);
        tabsInnerContainer = findViewById(R.id.tabs_inner_container);

        View header = findViewById(R.id.header);
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only the top padding changes, keeping the layout's own side and bottom padding.
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        // The indicator width can only be computed once the container has a real width, so this
        // waits for the first layout with a width above zero.
        tabsInnerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int totalWidth = right - left;
                if (totalWidth > 0) {
                    // Five equal slots: a 1000 px container with 20 px padding each side gives
                    // (1000 - 40) / 5 = 192 px, and tab 3 then sits at translationX 576.
                    int indicatorWidth = (totalWidth - v.getPaddingLeft() - v.getPaddingRight()) / 5;
                    ViewGroup.LayoutParams params = tabIndicator.getLayoutParams();
                    params.width = indicatorWidth;
                    tabIndicator.setLayoutParams(params);
                    tabIndicator.setTranslationX(selectedTabPosition * indicatorWidth);
                    // Runs once; later moves are animated by updateTabUI, which reads the width
                    // directly.
                    v.removeOnLayoutChangeListener(this);
                }
            }
        });

        tabAll.setOnClickListener(v -> handleTabClick(0));
        tabLost.setOnClickListener(v -> handleTabClick(1));
        tabFound.setOnClickListener(v -> handleTabClick(2));
        tabUrgent.setOnClickListener(v -> handleTabClick(3));
        // My Reports needs a user id, so guests get the sign-in dialog and the tab never changes.
        tabMyReports.setOnClickListener(v -> {
            if (isGuest) showGuestAuthDialog();
            else handleTabClick(4);
        });

        // Refresh reloads the current tab through applyFilter, because handleTabClick ignores a
        // tap on the already selected tab.
        swipeRefreshLayout.setOnRefreshListener(() -> applyFilter(selectedTabPosition));
        swipeRefreshLayout.setColorSchemeResources(R.color.app_green);
    }

    /**
     * Also read inside request callbacks to drop answers that belong to a tab the user has left.
     */
    private int selectedTabPosition = 0;

    private void handleTabClick(int position) {
        // A tap on the selected tab neither animates nor reloads.
        if (selectedTabPosition == position) return;
        selectedTabPosition = position;
        updateTabUI();
        applyFilter(position);
    }

    private void updateTabUI() {
        // Recomputes the slot width from the live container width, with the same formula as the
        // layout listener, so both place the indicator at position times one fifth of the inner
        // width.
        int containerWidth = tabsInnerContainer.getWidth() - tabsInnerContainer.getPaddingLeft() - tabsInnerContainer.getPaddingRight();
        int indicatorWidth = containerWidth / 5;
        float targetTranslationX = selectedTabPosition * indicatorWidth;

        // Animates over 250 ms; a second tap during the animation restarts it from the current
        // position.
        tabIndicator.animate()
                .translationX(targetTranslationX)
                .setDuration(250)
                .start();

        updateTextStyle(tabAll, selectedTabPosition == 0);
        updateTextStyle(tabLost, selectedTabPosition == 1);
        updateTextStyle(tabFound, selectedTabPosition == 2);
        updateTextStyle(tabUrgent, selectedTabPosition == 3);
        updateTextStyle(tabMyReports, selectedTabPosition == 4);
    }

    private void updateTextStyle(TextView tv, boolean isSelected) {
        tv.setTypeface(null, isSelected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        // Selected tab text is bold white; the rest use the secondary text color, normal weight.
        tv.setTextColor(isSelected ? Color.WHITE : ContextCompat.getColor(this, R.color.text_secondary));
    }

    private void setupRecyclerView() {
        // The adapter gets the user id, and this activity as its action listener.
        adapter = new LostFoundAdapter(currentUserId, this);
        // currentUserAvatarUrl is still null here, because the avatar request has not been sent
        // yet.
        adapter.setCurrentUserAvatar(currentUserAvatarUrl);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Turns a tab position into the three loadPosts filters; any position outside 0 to 4 loads
     * nothing.
     */
    private void applyFilter(int position) {
        switch (position) {
            case 0: loadPosts(null, null, null); break;
            case 1: loadPosts("lost", null, null); break;
            case 2: loadPosts("found", null, null); break;
            case 3: loadPosts(null, true, null); break;
            case 4: loadPosts(null, null, true); break;
        }
    }

    /**
     * A null argument means no filter on that field; postType is "lost" or "found", and onlyMine
     * picks the per-user query.
     */
    private void loadPosts(String postType, Boolean isUrgent, Boolean onlyMine) {
        // Shows the shimmer and hides both the list and the empty state until a callback runs.
        shimmerLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyStateLayout.setVisibility(View.GONE);

        String accessToken = tokenManager.getAccessToken();
        final String authHeader;
        // An empty token falls back to API_KEY just like a missing one.
        if (accessToken != null && !accessToken.isEmpty()) {
            authHeader = "Bearer " + accessToken;
        } else {
            authHeader = "Bearer " + API_KEY;
        }

        // Only the My Reports tab passes true here. It uses a per-user query, newest first, that
        // adds an "eq.false" filter. Every other tab uses the bundle call, so p_only_mine is
        // always null there. An answer that arrives after a switch to another tab is dropped.
        final int tab = selectedTabPosition;
        if (Boolean.TRUE.equals(onlyMine)) {
            dbApi.getMyLostFoundPosts(API_KEY, authHeader, "eq." + currentUserId, "*", "eq.false", "created_at.desc")
                    .enqueue(new Callback<List<LostFoundPost>>() {
                        @Override
                        public void onResponse(Call<List<LostFoundPost>> call, Response<List<LostFoundPost>> response) {
                            // A stale answer returns without touching the views, so the shimmer
                            // stays up until the current tab's request finishes.
                            if (tab != selectedTabPosition) return;
                            handlePostResponse(response.isSuccessful(), response.body());
                        }
                        @Override
                        public void onFailure(Call<List<LostFoundPost>> call, Throwable t) {
                            if (tab != selectedTabPosition) return;
                            handlePostFailure(t);
                        }
                    });
        } else {
            // Parameters for the bundle call; null filters are still put in the map under their
            // keys.
            Map<String, Object> body = new HashMap<>();
            body.put("user_uuid", currentUserId);
            body.put("p_post_type", postType);
            body.put("p_is_urgent", isUrgent);
            body.put("p_only_mine", onlyMine);
            // Asks for the first 20 posts only; offset is always 0 and this class has no paging.
            body.put("p_limit", 20);
            body.put("p_offset", 0);

            dbApi.getLostFoundBundle(API_KEY, authHeader, body).enqueue(new Callback<LostFoundBundle>() {
                @Override
                public void onResponse(Call<LostFoundBundle> call, Response<LostFoundBundle> response) {
                    if (tab != selectedTabPosition) return;
                    // A successful answer with an empty body counts as a failure.
                    if (response.isSuccessful() && response.body() != null) {
                        handlePostResponse(true, response.body().getPosts());
                    } else {
                        handlePostResponse(false, null);
                    }
                }
                @Override
                public void onFailure(Call<LostFoundBundle> call, Throwable t) {
                    if (tab != selectedTabPosition) return;
                    handlePostFailure(t);
                }
            });
        }
    }

    /**
     * Hides the shimmer and shows the list in both branches, then either replaces the adapter's
     * posts or keeps the old ones and shows an error toast.
     */
    private void handlePostResponse(boolean success, List<LostFoundPost> posts) {
        swipeRefreshLayout.setRefreshing(false);
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        if (success) {
            // Builds a fresh list, so posts the adapter held from an earlier load are all
            // replaced.
            List<LostFoundPost> filteredPosts = new ArrayList<>();
            // loadPosts drops the answers of an earlier tab, so this is also the tab that started
            // the request.
            boolean isMyReports = (selectedTabPosition == 4);
            
            if (posts != null) {
                for (LostFoundPost post : posts) {
                    // Marks posts by the current user as owned; with a null user id no post is
                    // marked.
                    if (currentUserId != null && currentUserId.equals(post.getUserId())) {
                        post.setOwner(true);
                    }

                    // My Reports keeps every post whatever its moderation state; other tabs keep
                    // only "approved", case-insensitive, so statuses approved, pending and
                    // APPROVED leave two posts on the All tab.
                    if (isMyReports) {
                        filteredPosts.add(post);
                    } else {
                        if ("approved".equalsIgnoreCase(post.getModerationStatus())) {
                            filteredPosts.add(post);
                        }
                    }
                }
            }

            adapter.setPosts(filteredPosts);
            // The empty state also shows when posts arrived but none passed the moderation filter.
            emptyStateLayout.setVisibility(filteredPosts.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            // On failure the list keeps the posts from the last successful load, and the empty
            // state stays hidden because loadPosts hid it.
            Log.e(TAG, "Failed to load posts");
            showCustomToast("Failed to load posts");
        }
    }

    /**
     * Same view reset as a failed response, but it logs the throwable and shows a network error
     * toast.
     */
    private void handlePostFailure(Throwable t) {
        swipeRefreshLayout.setRefreshing(false);
        shimmerLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        Log.e(TAG, "Network error", t);
        showCustomToast("Network error");
    }

    /**
     * Called here only with null, so no post_type extra is added and the create screen opens
     * without a preset type.
     */
    private void openCreateActivity(String type) {
        Intent intent = new Intent(this, CreateLostFoundActivity.class);
        if (type != null) intent.putExtra("post_type", type);
        startActivity(intent);
    }

    @Override
    public void onResolve(LostFoundPost post) {
        if (isGuest) showGuestAuthDialog();
        else showResolveConfirmation(post);
    }

    /**
     * Reuses the delete dialog layout and overwrites its title, message and confirm button for
     * resolving.
     */
    private void showResolveConfirmation(LostFoundPost post) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_post);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The dialog takes 85 percent of the screen width, 918 px on a 1080 px screen.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setAttributes(lp);
        }

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvMessage = dialog.findViewById(R.id.tv_message);
        MaterialButton btnConfirm = dialog.findViewById(R.id.btn_delete);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);

        // Any type other than "lost", including null, gets the hand-over wording; both branches
        // use the same green tint.
        boolean isLost = "lost".equalsIgnoreCase(post.getPostType());
        if (isLost) {
            tvTitle.setText("Item Found");
            tvMessage.setText("Are you sure you want to mark this item as found? This will resolve the post.");
            btnConfirm.setText("I Found It");
            btnConfirm.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.app_green));
        } else {
            tvTitle.setText("Hand Over Confirmation");
            tvMessage.setText("Are you sure you want to mark this item as handed over? This will resolve the post.");
            btnConfirm.setText("Handed Over");
            btnConfirm.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.app_green));
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // Dismisses first, so the dialog is gone before the request result arrives.
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            performResolve(post);
        });

        dialog.show();
    }

    /**
     * Marks the post resolved on the server by id, then reloads the current tab on success;
     * nothing changes locally before the answer.
     */
    private void performResolve(LostFoundPost post) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("is_resolved", true);
        updates.put("status", "resolved");
        // Both timestamps are sent as the text "now()", not as a time worked out on the device.
        updates.put("resolved_at", "now()");
        updates.put("updated_at", "now()");

        String accessToken = tokenManager.getAccessToken();
        // Same bearer choice as loadPosts: the stored token, or API_KEY when the token is missing
        // or empty.
        String authHeader = (accessToken != null && !accessToken.isEmpty()) ? "Bearer " + accessToken : "Bearer " + API_KEY;

        dbApi.updateLostFoundPost(API_KEY, authHeader, "application/json", "eq." + post.getId(), updates)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            showCustomToast("Marked as resolved");
                            // Success reloads the current tab.
                            applyFilter(selectedTabPosition);
                        } else {
                            showCustomToast("Failed to resolve post");
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network errors show the throwable's message, which may be null.
                        showCustomToast("Error: " + t.getMessage());
                    }
                });
    }

    @Override
    public void onDelete(LostFoundPost post) {
        if (isGuest) showGuestAuthDialog();
        else showDeleteConfirmation(post);
    }

    /**
     * Opens the shared delete dialog; deleting someone else's post as a teacher or campusconnect
     * role requires a reason that is later sent to the owner.
     */
    private void showDeleteConfirmation(LostFoundPost post) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_post);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setAttributes(lp);
        }

        TextInputLayout tilReason = dialog.findViewById(R.id.til_reason);
        TextInputEditText etReason = dialog.findViewById(R.id.et_reason);

        String currentUserRole = tokenManager.getUserRole();
        // A "Teacher" user deleting another user's post gets true; deleting their own post, or a
        // post with a null owner id, gives false and hides the reason field.
        boolean isAdminDeletingOther = ("teacher".equalsIgnoreCase(currentUserRole) || 
                                      "campusconnect".equalsIgnoreCase(currentUserRole)) &&
                                     post.getUserId() != null &&
                                     !post.getUserId().equals(currentUserId);
        
        if (isAdminDeletingOther) {
            tilReason.setVisibility(View.VISIBLE);
        }

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_delete).setOnClickListener(v -> {
            // The reason is trimmed, so "  spam " becomes "spam" and a reason of only spaces
            // counts as empty.
            String reason = (etReason.getText() != null) ? etReason.getText().toString().trim() : "";
            // Sets the error and returns without dismissing, so the user can type a reason and tap
            // again.
            if (isAdminDeletingOther && reason.isEmpty()) {
                tilReason.setError("Please provide a reason for deletion");
                return;
            }
            dialog.dismiss();
            // Only an admin deleting another user's post passes a reason; everyone else passes
            // null, which skips the notification.
            performDelete(post, isAdminDeletingOther ? reason : null);
        });

        dialog.show();
    }

    /**
     * Deletes by setting is_deleted on the row, not by removing it, then reloads the current tab.
     */
    private void performDelete(LostFoundPost post, String deletionReason) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("is_deleted", true);
        updates.put("updated_at", "now()");

        String accessToken = tokenManager.getAccessToken();
        String authHeader = (accessToken != null && !accessToken.isEmpty()) ? "Bearer " + accessToken : "Bearer " + API_KEY;

        dbApi.updateLostFoundPost(API_KEY, authHeader, "application/json", "eq." + post.getId(), updates)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            showCustomToast("Post deleted");
                            applyFilter(selectedTabPosition);
                            // The owner is notified only after the server accepts the delete, and
                            // only when a reason was given.
                            if (deletionReason != null) insertDeletionNotification(post.getUserId(), deletionReason);
                        } else {
                            showCustomToast("Failed to delete post");
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        showCustomToast("Error: " + t.getMessage());
                    }
                });
    }

    /**
     * Sends the post owner a message naming the deleter and the reason; the sender falls back to
     * "A teacher" when no user name is stored.
     */
    private void insertDeletionNotification(String receiverId, String reason) {
        String senderName = (tokenManager.getUserName() != null) ? tokenManager.getUserName() : "A teacher";
        String message = senderName + " deleted your lost/found post. Reason: " + reason;
        // Arguments are the post owner's id first, then the current user's id, then null, then the
        // type "message" and the text.
        Notification notif = new Notification(receiverId, currentUserId, null, "message", message);
        String accessToken = tokenManager.getAccessToken();
        String authHeader = (accessToken != null && !accessToken.isEmpty()) ? "Bearer " + accessToken : "Bearer " + API_KEY;
        // "return=minimal" asks PostgREST for no row in the answer; both callbacks are empty, so a
        // failed notification is never shown.
        dbApi.insertNotification(API_KEY, authHeader, "application/json", "return=minimal", notif)
                .enqueue(new Callback<ResponseBody>() {
                    @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}
                    @Override public void onFailure(Call<ResponseBody> call, Throwable t) {}
                });
    }

    @Override
    public void onContact(LostFoundPost post) {
        if (isGuest) showGuestAuthDialog();
        else {
            // Guests are sent to the sign-in dialog; others get a bottom sheet built from the
            // post.
            ContactBottomSheetFragment f = ContactBottomSheetFragment.newInstance(post);
            f.show(getSupportFragmentManager(), "ContactBottomSheet");
        }
    }

    /**
     * Open to guests too, since it has no isGuest check.
     */
    @Override
    public void onProfileClick(String userId) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    /**
     * Public so other code holding this activity can show it; each button dismisses the dialog
     * before acting.
     */
    public void showGuestAuthDialog() {
        Dialog guestDialog = new Dialog(this);
        guestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        guestDialog.setContentView(R.layout.dialog_guest_auth);
        if (guestDialog.getWindow() != null) {
            guestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            // Width is 85 percent of the screen and height wraps the content, centered.
            guestDialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams lp = guestDialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            guestDialog.getWindow().setAttributes(lp);
        }
        guestDialog.findViewById(R.id.btn_signup).setOnClickListener(v -> { guestDialog.dismiss(); startActivity(new Intent(this, SignupActivity.class)); });
        guestDialog.findViewById(R.id.btn_login).setOnClickListener(v -> { guestDialog.dismiss(); startActivity(new Intent(this, LoginActivity.class)); });
        guestDialog.findViewById(R.id.btn_later).setOnClickListener(v -> guestDialog.dismiss());
        guestDialog.show();
    }

    /**
     * Shows the message in the app's custom toast layout for the long duration.
     */
    public void showCustomToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_custom_toast, findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        // Centered, then moved 800 px down from the center.
        toast.setGravity(Gravity.CENTER, 0, 800);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
