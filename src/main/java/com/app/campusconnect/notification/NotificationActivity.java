/*
 * Shows the signed-in user's notifications as a paged list, loaded newest first through the
 * Supabase database API and merged with live rows that NotificationRepository pushes.
 * loadNotifications fetches one page keyed by a created_at cursor. fetchProfilesForNotifications
 * then attaches sender profiles with one batched query and hands the rows to the adapter.
 * handleLoadFinished clears the loading state, hides the shimmer and runs any queued refresh. A
 * shared set of notification IDs keeps a row from appearing twice, whether it arrives by paging,
 * refresh or the live stream. Clicks mark a row read and open the related profile, chat or post;
 * the options sheet and long-press menu mark or delete rows on the server and then update the
 * adapter.
 */
package com.app.campusconnect.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.app.campusconnect.chat.ChatActivity;
import com.app.campusconnect.notification.adapter.NotificationAdapter;
import com.app.campusconnect.notification.model.Notification;
import com.app.campusconnect.post.PostDetailActivity;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.TokenManager;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also serves as the adapter's click listener, so row taps and long presses arrive in
 * onNotificationClick and onNotificationLongClick.
 */
public class NotificationActivity extends AppCompatActivity implements NotificationAdapter.OnNotificationClickListener {

    private static final String TAG = "NotificationActivity";
    /**
     * Rows requested per page. A response shorter than this ends paging: 7 rows against a size of
     * 10 sets isLastPage.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Passed as the column selection, so each page returns every notification column.
     */
    private static final String SELECT_QUERY = "*";
    /**
     * Sent as the key argument on every request, and used as the bearer token when TokenManager
     * has no access token.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShimmerFrameLayout shimmerViewContainer;
    private View emptyStateLayout;
    private NotificationAdapter adapter;
    private NotificationRepository notificationRepository;
    private TokenManager tokenManager;

    /**
     * Blocks overlapping page loads. It is set in loadNotifications and cleared only in
     * handleLoadFinished, so every path that ends a load must reach that method.
     */
    private boolean isLoading = false;
    /**
     * Set once a page comes back short, which stops the scroll listener from asking for more;
     * refreshNotifications resets it.
     */
    private boolean isLastPage = false;
    /**
     * Holds the created_at of the oldest row loaded so far. The next page asks only for strictly
     * older rows through an "lt." filter, and null means start again from the newest.
     */
    private String lastCreatedAt = null;
    /**
     * True until the first load finishes. It chooses the full-screen shimmer over the swipe
     * spinner and keeps updateEmptyState from showing either list or empty view.
     */
    private boolean isFirstLoad = true;
    /**
     * Records a refresh asked for while a load was running; handleLoadFinished starts it once that
     * load ends.
     */
    private boolean refreshPending = false;

    // Track loaded IDs to prevent duplicates across live updates, pagination and refresh
    private final Set<String> loadedNotificationIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the content draw behind the system bars; the header inset listener below then
        // pushes the header down.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_notification);

        tokenManager = new TokenManager(this);
        notificationRepository = NotificationRepository.getInstance(this);

        View header = findViewById(R.id.header);
        ImageView btnBack = findViewById(R.id.btnBack);
        ImageView btnMore = findViewById(R.id.btnMore);

        btnBack.setOnClickListener(v -> onBackPressed());
        btnMore.setOnClickListener(v -> showOptionsBottomSheet());

        // Replaces only the header's top padding with the status bar height and keeps its other
        // padding, so the back and more buttons sit below the system bar.
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        shimmerViewContainer = findViewById(R.id.shimmer_view_container);
        emptyStateLayout = findViewById(R.id.empty_state_layout);

        swipeRefreshLayout.setColorSchemeResources(R.color.app_green);

        // The adapter must exist before the first load and the live observer, because both of
        // their callbacks add rows to it.
        setupRecyclerView();

        swipeRefreshLayout.setOnRefreshListener(this::refreshNotifications);

        // The first call runs with isFirstLoad still true, so it shows the shimmer rather than the
        // swipe spinner.
        loadNotifications(true);

        // Each live notification with a non-null ID not yet in the set is recorded and then added
        // at the top once its sender is looked up. Rows without an ID are ignored here.
        notificationRepository.getNotifications().observe(this, notifications -> {
            if (notifications != null && !notifications.isEmpty()) {
                for (Notification n : notifications) {
                    if (n.getId() != null && !loadedNotificationIds.contains(n.getId())) {
                        loadedNotificationIds.add(n.getId());
                        fetchSenderAndAddNotification(n);
                    }
                }
            }
        });
    }

    /**
     * Adds one live notification at the top of the list after looking up its sender's id, name and
     * avatar. A failed lookup or an empty result still adds the row, just without a sender.
     */
    private void fetchSenderAndAddNotification(Notification notification) {
        // Recording the ID before the asynchronous lookup means a page that arrives meanwhile
        // drops this row instead of listing it a second time.
        if (notification.getId() != null) {
            loadedNotificationIds.add(notification.getId());
        }

        if (notification.getSenderId() == null) {
            adapter.addNotificationAtTop(notification);
            updateEmptyState();
            return;
        }
        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        // A signed-in user's access token authorises the request; without one, the key itself is
        // sent as the bearer.
        String authHeader = token != null ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        // The "eq." prefix turns the sender ID into an equality filter on the profile id, and the
        // column list limits the reply to id, name and avatar_url.
        dbApi.getUserProfile(SUPABASE_KEY, authHeader, "eq." + notification.getSenderId(), "id,name,avatar_url").enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                // Only the first matching profile is used; the row is added whether or not one
                // came back.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    notification.setSender(response.body().get(0));
                }
                adapter.addNotificationAtTop(notification);
                updateEmptyState();
            }

            @Override
            public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                adapter.addNotificationAtTop(notification);
                updateEmptyState();
            }
        });
    }

    /**
     * Each button closes the sheet before it starts its network call, so the sheet does not stay
     * open while the request runs.
     */
    private void showOptionsBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_notification_options, null);
        bottomSheetDialog.setContentView(view);

        view.findViewById(R.id.btnMarkAllRead).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            markAllAsRead();
        });

        view.findViewById(R.id.btnDeleteAll).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            deleteAllNotifications();
        });

        bottomSheetDialog.show();
    }

    /**
     * Sets every unread row for this receiver to read in one request filtered on receiver_id and
     * is_read. On success it reloads the list and zeroes the shared unread counter. With no user
     * ID nothing happens; a non-success reply is silent, while a network failure shows a toast.
     */
    private void markAllAsRead() {
        String userId = tokenManager.getUserId();
        if (userId == null) return;

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        String authHeader = token != null ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        Map<String, String> filters = new HashMap<>();
        filters.put("receiver_id", "eq." + userId);
        filters.put("is_read", "eq.false");
        Map<String, Object> updates = new HashMap<>();
        updates.put("is_read", true);

        dbApi.updateNotifications(SUPABASE_KEY, authHeader, filters, updates).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Reloading picks up the read state from the server; if a page is loading at
                    // that moment, the refresh is queued instead.
                    refreshNotifications();
                    notificationRepository.setUnreadCount(0);
                    showCustomToast("All marked as read");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showCustomToast("Failed to update");
            }
        });
    }

    /**
     * Deletes every row whose receiver_id matches the user. On success it empties both the ID set
     * and the adapter, so live rows that arrive later are not treated as duplicates.
     */
    private void deleteAllNotifications() {
        String userId = tokenManager.getUserId();
        if (userId == null) return;

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        String authHeader = token != null ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        Map<String, String> filters = new HashMap<>();
        filters.put("receiver_id", "eq." + userId);

        dbApi.deleteNotifications(SUPABASE_KEY, authHeader, filters).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    loadedNotificationIds.clear();
                    adapter.setNotifications(new ArrayList<>());
                    notificationRepository.setUnreadCount(0);
                    updateEmptyState();
                    showCustomToast("All notifications deleted");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showCustomToast("Failed to delete");
            }
        });
    }

    /**
     * Builds the list with a vertical LinearLayoutManager and requests the next page as the user
     * scrolls near the bottom.
     */
    private void setupRecyclerView() {
        adapter = new NotificationAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolling can trigger paging; scrolling back up never starts a
                // load.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    if (!isLoading && !isLastPage) {
                        // Loads more when the last visible item is within three of the end. With 5
                        // visible from position 3 and 10 in total, 5 + 3 = 8 ≥ 7, so a page is
                        // requested. The second check rules out -1, which means nothing is laid
                        // out.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 3
                                && firstVisibleItemPosition >= 0) {
                            loadNotifications(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Paging starts again from the newest row. The cursor and last-page flag are reset, and the ID
     * set is emptied before the request. A refresh asked for while a page loads runs once that
     * load has finished.
     */
    private void refreshNotifications() {
        if (isLoading) {
            refreshPending = true;
            return;
        }
        // Clear deduplication set on refresh
        loadedNotificationIds.clear();
        lastCreatedAt = null;
        isLastPage = false;
        loadNotifications(true);
    }

    /**
     * Requests one page of the user's notifications in created_at descending order, limited to
     * PAGE_SIZE and, once a cursor exists, older than lastCreatedAt. isRefresh true makes the page
     * replace the adapter's list, and false appends it. If a load is already running, the call
     * returns at once.
     */
    private void loadNotifications(boolean isRefresh) {
        if (isLoading) return;

        isLoading = true;
        // Only refreshes show progress: the shimmer with the list hidden on the first load, and
        // the swipe spinner after that. Next-page loads show no indicator.
        if (isRefresh) {
            if (isFirstLoad) {
                shimmerViewContainer.setVisibility(View.VISIBLE);
                shimmerViewContainer.startShimmer();
                recyclerView.setVisibility(View.GONE);
                emptyStateLayout.setVisibility(View.GONE);
            } else {
                swipeRefreshLayout.setRefreshing(true);
            }
        }

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        String authHeader = token != null ? "Bearer " + token : "Bearer " + SUPABASE_KEY;
        String userId = tokenManager.getUserId();

        // isLoading is already set at this point, so handleLoadFinished must run to clear it and
        // hide the indicator.
        if (userId == null) {
            handleLoadFinished();
            return;
        }
        Map<String, String> filters = new HashMap<>();
        if (lastCreatedAt != null) {
            filters.put("created_at", "lt." + lastCreatedAt);
        }

        String receiverIdFilter = "eq." + userId;

        dbApi.getNotifications(SUPABASE_KEY, authHeader, receiverIdFilter, SELECT_QUERY, "created_at.desc", PAGE_SIZE, filters).enqueue(new Callback<List<Notification>>() {
            @Override
            public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Notification> notifications = response.body();

                    // A full page may still be followed by an empty one.
                    // fetchProfilesForNotifications handles that empty page and leaves the cursor
                    // where it was.
                    if (notifications.size() < PAGE_SIZE) {
                        isLastPage = true;
                    }

                    if (!notifications.isEmpty()) {
                        // With descending order, the last row is the oldest, so the cursor moves
                        // to it for the next request.
                        lastCreatedAt = notifications.get(notifications.size() - 1).getCreatedAt();
                    }

                    // isLoading stays true until the profile step hands the rows to the adapter
                    // and calls handleLoadFinished.
                    fetchProfilesForNotifications(notifications, isRefresh);
                } else {
                    // A failed page leaves the cursor and the last-page flag unchanged, so a later
                    // scroll asks for the same page again.
                    handleLoadFinished();
                }
            }

            @Override
            public void onFailure(Call<List<Notification>> call, Throwable t) {
                handleLoadFinished();
            }
        });
    }

    /**
     * Ends every load path. It clears isLoading, stops the spinner, retires the shimmer only once
     * and recomputes the empty state. Any queued refresh starts only after isLoading is false;
     * otherwise refreshNotifications would just queue itself again.
     */
    private void handleLoadFinished() {
        isLoading = false;
        swipeRefreshLayout.setRefreshing(false);
        if (isFirstLoad) {
            shimmerViewContainer.stopShimmer();
            shimmerViewContainer.setVisibility(View.GONE);
            isFirstLoad = false;
        }

        updateEmptyState();
        if (refreshPending) {
            refreshPending = false;
            refreshNotifications();
        }
    }

    /**
     * While the shimmer shows, both the list and the empty view stay hidden. Otherwise the empty
     * view appears only when the adapter has no rows and no load is running, so an empty list
     * during a load keeps the list view shown.
     */
    private void updateEmptyState() {
        if (shimmerViewContainer.getVisibility() == View.VISIBLE) {
            recyclerView.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.GONE);
            return;
        }

        if (adapter.getItemCount() == 0 && !isLoading) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyStateLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaches sender profiles to a fetched page, gives the rows to the adapter (replacing the
     * list on refresh, appending otherwise) and then finishes the load. Sender IDs are gathered
     * once each, queried in a single "in." request and matched back by id. A failed profile
     * request still shows the rows, without senders.
     */
    private void fetchProfilesForNotifications(List<Notification> notifications, boolean isRefresh) {
        // An empty refresh page clears the adapter, while an empty later page adds nothing.
        if (notifications.isEmpty()) {
            if (isRefresh) adapter.setNotifications(notifications);
            handleLoadFinished();
            return;
        }

        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        String authHeader = token != null ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        // A refresh replaces the list, so its rows alone make up the ID set; a later page drops the
        // rows that live updates already added.
        if (isRefresh) loadedNotificationIds.clear();
        else notifications.removeIf(n -> n.getId() != null && loadedNotificationIds.contains(n.getId()));

        // Keeps each sender ID once, in first-seen order; the same loop records every kept row's
        // ID in the set.
        List<String> senderIds = new ArrayList<>();
        for (Notification notification : notifications) {
            if (notification.getSenderId() != null && !senderIds.contains(notification.getSenderId())) {
                senderIds.add(notification.getSenderId());
            }
            // Add fetched ID to dedup set
            if (notification.getId() != null) {
                loadedNotificationIds.add(notification.getId());
            }
        }

        // When no row has a sender, for example only system notices, the profile request is
        // skipped and the rows go straight to the adapter.
        if (senderIds.isEmpty()) {
            if (isRefresh) adapter.setNotifications(notifications);
            else adapter.addNotifications(notifications);
            handleLoadFinished();
            return;
        }

        // Joins the IDs with commas only between entries: senders a and b give "in.(a,b)".
        StringBuilder idFilter = new StringBuilder("in.(");
        for (int i = 0; i < senderIds.size(); i++) {
            idFilter.append(senderIds.get(i));
            if (i < senderIds.size() - 1) idFilter.append(",");
        }
        idFilter.append(")");

        Map<String, String> filters = new HashMap<>();
        filters.put("id", idFilter.toString());

        dbApi.getUserProfiles(SUPABASE_KEY, authHeader, "id,name,avatar_url", filters).enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Profiles are keyed by id. A sender whose profile did not come back receives
                    // a null sender, which handleNavigation treats as having no name.
                    Map<String, UserProfile> profileMap = new HashMap<>();
                    for (UserProfile profile : response.body()) {
                        if (profile != null && profile.getId() != null) {
                            profileMap.put(profile.getId(), profile);
                        }
                    }

                    // Sets the sender on the same Notification objects that the adapter receives
                    // next.
                    for (Notification notification : notifications) {
                        if (notification.getSenderId() != null) {
                            notification.setSender(profileMap.get(notification.getSenderId()));
                        }
                    }
                }
                // Rows reach the adapter even when the profile reply is unsuccessful; they simply
                // carry no senders.
                if (isRefresh) {
                    adapter.setNotifications(notifications);
                } else {
                    adapter.addNotifications(notifications);
                }
                handleLoadFinished();
            }

            @Override
            public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                if (isRefresh) {
                    adapter.setNotifications(notifications);
                } else {
                    adapter.addNotifications(notifications);
                }
                handleLoadFinished();
            }
        });
    }

    /**
     * Navigation starts at once without waiting for the server. The local read flag changes only
     * after markAsRead succeeds.
     */
    @Override
    public void onNotificationClick(Notification notification, int position) {
        if (!notification.isRead()) {
            markAsRead(notification, position);
        }
        handleNavigation(notification);
    }

    /**
     * Opens the per-row options menu. Visit takes the same path as a tap, and Delete removes only
     * this row.
     */
    @Override
    public void onNotificationLongClick(Notification notification, int position) {
        NotificationOptionsFragment fragment = new NotificationOptionsFragment();
        fragment.setOnOptionSelectedListener(new NotificationOptionsFragment.OnOptionSelectedListener() {
            @Override
            public void onVisit() {
                onNotificationClick(notification, position);
            }

            @Override
            public void onDelete() {
                deleteSingleNotification(notification, position);
            }
        });
        fragment.show(getSupportFragmentManager(), "NotificationOptions");
    }

    /**
     * Deletes one row by an equality filter on its ID. On success the ID also leaves the set, so
     * the same row arriving again from the live stream or a page would be listed anew.
     */
    private void deleteSingleNotification(Notification notification, int position) {
        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        String authHeader = token != null ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        Map<String, String> filters = new HashMap<>();
        filters.put("id", "eq." + notification.getId());

        dbApi.deleteNotifications(SUPABASE_KEY, authHeader, filters)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            loadedNotificationIds.remove(notification.getId()); // Remove from tracker
                            // The row is found again, since live rows or deletes may have moved it.
                            int current = adapter.indexOf(notification);
                            if (current >= 0) adapter.removeNotification(current);
                            updateEmptyState();
                            showCustomToast("Notification deleted");
                        } else {
                            showCustomToast("Failed to delete notification");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        showCustomToast("Error deleting notification");
                    }
                });
    }

    /**
     * Sets is_read true for this notification's ID. On success it updates the local object, finds
     * the row again and redraws it. The unread counter drops by one but never below zero: 3
     * becomes 2, while 0 or null is left as is.
     */
    private void markAsRead(Notification notification, int position) {
        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        String token = tokenManager.getAccessToken();
        String authHeader = token != null ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        Map<String, Object> updates = new HashMap<>();
        updates.put("is_read", true);

        String idFilter = "eq." + notification.getId();

        dbApi.markNotificationAsRead(SUPABASE_KEY, authHeader, idFilter, updates).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    notification.setRead(true);
                    int current = adapter.indexOf(notification);
                    if (current >= 0) adapter.updateNotification(current, notification);
                    Integer currentCount = notificationRepository.getUnreadCount().getValue();
                    if (currentCount != null && currentCount > 0) {
                        notificationRepository.setUnreadCount(currentCount - 1);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Error marking as read", t);
            }
        });
    }

    /**
     * Picks one destination, checked in order: the sender's profile for post deletions and
     * follows, the chat for messages with a conversation, otherwise the post. If none applies,
     * nothing opens.
     */
    private void handleNavigation(Notification notification) {
        // Lowercasing makes the match ignore case, so "Admin Deleted Your Post" also counts as a
        // deletion.
        boolean isDeletion = notification.getMessage() != null &&
                notification.getMessage().toLowerCase().contains("deleted your post");

        if (isDeletion || "follow".equals(notification.getType())) {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("user_id", notification.getSenderId());
            startActivity(intent);
        } else if ("message".equals(notification.getType()) && notification.getConversationId() != null) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("conversation_id", notification.getConversationId());
            intent.putExtra("other_user_id", notification.getSenderId());
            if (notification.getSender() != null) {
                intent.putExtra("other_user_name", notification.getSender().getName());
            } else {
                // "Chat" is the title used when the sender's profile was never loaded.
                intent.putExtra("other_user_name", "Chat");
            }
            startActivity(intent);
        } else if (notification.getPostId() != null) {
            Intent intent = new Intent(this, PostDetailActivity.class);
            intent.putExtra("post_id", notification.getPostId());
            startActivity(intent);
        }
    }

    /**
     * Shows the message in the custom toast layout, placed with centre gravity and a vertical
     * offset of 800 and kept on screen for the long duration.
     */
    public void showCustomToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_custom_toast, findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 800);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
