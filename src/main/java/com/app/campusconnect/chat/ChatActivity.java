/*
 * A one-to-one chat screen. It reads the conversation and other-user details from the launching
 * Intent and the current user id from TokenManager. It then binds the views and a MessageAdapter
 * and subscribes to a shared ChatRepository whose LiveData drives every list update. Sending,
 * fetching, read marking and realtime delivery all go through that repository, and the screen
 * registers its conversation as current while resumed and clears it on pause or destroy. While
 * resumed, a main-thread timer rebinds the list every minute. If the Intent lacks a usable name or
 * avatar, the profile is fetched over the REST database API.
 */
package com.app.campusconnect.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.chat.adapter.MessageAdapter;
import com.app.campusconnect.chat.model.Message;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity {

    /**
     * Passed as the API key argument on profile requests, and used as the bearer token when no
     * access token is stored.
     */
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    private ChatRepository repository;
    private MessageAdapter adapter;
    private RecyclerView rvMessages;
    private EditText etMessage;
    private ImageButton btnSend;
    private TextView tvUserName;
    private ShimmerFrameLayout shimmerContainer;
    private View emptyState;
    private ShapeableImageView ivCurrentUserAvatar;
    private ShapeableImageView ivOtherUserAvatar;

    private String conversationId;
    private String otherUserId;
    private String otherUserName;
    private String otherUserAvatar;
    private String currentUserId;

    /**
     * Bound to the main looper so the runnable can touch the adapter directly.
     */
    private final Handler timeUpdateHandler = new Handler(Looper.getMainLooper());
    /**
     * Rebinds every row, then reposts itself 60000 ms later, so it repeats until removed in
     * onPause or onDestroy.
     */
    private final Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null && adapter.getItemCount() > 0) {
                adapter.notifyDataSetChanged();
            }
            timeUpdateHandler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge; setupWindowInsets then pads the header and root by hand so content
        // clears the bars and keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Window window = getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_chat);

        conversationId = getIntent().getStringExtra("conversation_id");
        otherUserId = getIntent().getStringExtra("other_user_id");
        otherUserName = getIntent().getStringExtra("other_user_name");
        otherUserAvatar = getIntent().getStringExtra("other_user_avatar");
        TokenManager tokenManager = new TokenManager(this);
        currentUserId = tokenManager.getUserId();
        // Order matters: views must exist before the adapter is attached, and the adapter before
        // the repository observer can deliver messages to handleMessages.
        setupWindowInsets();
        initViews();
        setupRecyclerView();
        setupRepository();
        repository.startRealtime();
        // A missing avatar, a null name, or the literal name "Chat" counts as incomplete data and
        // triggers a fetch of the real profile.
        if (otherUserAvatar == null || otherUserAvatar.isEmpty() || otherUserName == null || otherUserName.equals("Chat")) {
            fetchOtherUserProfile();
        }
    }

    private void setupWindowInsets() {
        View mainView = findViewById(R.id.main);
        View header = findViewById(R.id.header);

        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            // Only the header takes the status-bar height, so the background still draws behind
            // the status bar.
            header.setPadding(header.getPaddingLeft(), systemBars.top,
                    header.getPaddingRight(), header.getPaddingBottom());

            // The union of system bars and IME yields the larger bottom inset, so the input stays
            // above the keyboard when it is open and above the navigation bar otherwise.
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime()).bottom;
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), bottomInset);

            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    /**
     * Shortens a display name to at most 20 characters. For example, "Bartholomew Jonathan
     * Smithers" (29 chars) becomes "Bartholomew S." (14), and a single word longer than 20 keeps
     * its first 17 characters plus "...".
     */
    private String formatName(String fullName) {
        if (fullName == null) return "";
        
        String trimmed = fullName.trim();
        if (trimmed.length() <= 20) return trimmed;
        
        // The string is trimmed, so the last part is never empty and substring(0, 1) on it is
        // safe.
        String[] parts = trimmed.split(" ");
        if (parts.length < 2) return trimmed.substring(0, 17) + "...";
        
        String firstName = parts[0];
        String surname = parts[parts.length - 1];
        String abbreviatedSurname = surname.substring(0, 1).toUpperCase() + ".";
        
        String candidate = firstName + " " + abbreviatedSurname;
        if (candidate.length() <= 20) return candidate;
        
        // The abbreviated surname is always two characters, so this is 17. A first name over 17
        // characters is cut to 14 plus "...", giving exactly 20 with " X.".
        int allowedFirstLength = 20 - (abbreviatedSurname.length() + 1);
        if (allowedFirstLength > 3) {
            String truncatedFirst = firstName.substring(0, allowedFirstLength - 3) + "...";
            return truncatedFirst + " " + abbreviatedSurname;
        }
        
        return trimmed.substring(0, 17) + "...";
    }

    private void initViews() {
        rvMessages = findViewById(R.id.rvMessages);
        etMessage = findViewById(R.id.etMessage);
        btnSend = findViewById(R.id.btnSend);
        tvUserName = findViewById(R.id.tvChatUserName);
        shimmerContainer = findViewById(R.id.shimmer_view_container);
        emptyState = findViewById(R.id.empty_state_layout);
        ivCurrentUserAvatar = findViewById(R.id.ivCurrentUserAvatar);
        ivOtherUserAvatar = findViewById(R.id.ivOtherUserAvatar);

        if (otherUserName != null && !otherUserName.isEmpty()) {
            tvUserName.setText(formatName(otherUserName));
        }

        // The same listener on name and avatar opens the other user's profile; it does nothing
        // until otherUserId is known.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        View.OnClickListener openProfileListener = v -> {
            if (otherUserId != null) {
                Intent intent = new Intent(this, UserProfileActivity.class);
                intent.putExtra("user_id", otherUserId);
                startActivity(intent);
            }
        };

        tvUserName.setOnClickListener(openProfileListener);
        ivOtherUserAvatar.setOnClickListener(openProfileListener);

        btnSend.setOnClickListener(v -> sendMessage());

        // Both loaders run here because the avatar views were just looked up.
        loadCurrentUserProfileImage();
        loadOtherUserProfileImage();
    }

    private void fetchOtherUserProfile() {
        if (otherUserId == null) return;
        TokenManager tokenManager = new TokenManager(this);
        String token = tokenManager.getAccessToken();
        // The user's own token is preferred; otherwise the API key serves as the bearer.
        String authHeader = token != null ? "Bearer " + token : "Bearer " + SUPABASE_KEY;
        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        // PostgREST-style filter and column list: one row matching the id, with only id, name and
        // avatar.
        dbApi.getUserProfile(SUPABASE_KEY, authHeader, "eq." + otherUserId, "id,name,avatar_url").enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    // Only the first matching row is used. On an empty body or failure, the header
                    // keeps whatever the Intent supplied.
                    UserProfile profile = response.body().get(0);
                    otherUserName = profile.getName();
                    otherUserAvatar = profile.getAvatarUrl();
                    tvUserName.setText(formatName(otherUserName));
                    loadOtherUserProfileImage();
                }
            }
            @Override
            public void onFailure(Call<List<UserProfile>> call, Throwable t) {}
        });
    }

    private void loadOtherUserProfileImage() {
        // Glide.with on a finishing or destroyed Activity is refused, which matters because this
        // also runs from a network callback.
        if (isFinishing() || isDestroyed()) return;
        if (otherUserAvatar != null && !otherUserAvatar.isEmpty()) {
            Glide.with(this)
                    .load(otherUserAvatar)
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .error(R.drawable.ic_profile_placeholder)
                    .circleCrop()
                    .into(ivOtherUserAvatar);
        } else {
            ivOtherUserAvatar.setImageResource(R.drawable.ic_profile_placeholder);
        }
    }

    private void loadCurrentUserProfileImage() {
        if (isFinishing() || isDestroyed()) return;
        // Reads the current user's avatar from a fixed file in internal storage; a zero-length
        // file is treated as absent.
        File cacheFile = new File(getFilesDir(), "profile_cache.jpg");
        if (cacheFile.exists() && cacheFile.length() > 0) {
            Glide.with(this)
                    .load(cacheFile)
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .error(R.drawable.ic_profile_placeholder)
                    .circleCrop()
                    .into(ivCurrentUserAvatar);
        } else {
            ivCurrentUserAvatar.setImageResource(R.drawable.ic_profile_placeholder);
        }
    }

    private void setupRecyclerView() {
        adapter = new MessageAdapter(currentUserId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps short conversations anchored to the bottom, above the input.
        layoutManager.setStackFromEnd(true);
        rvMessages.setLayoutManager(layoutManager);
        rvMessages.setAdapter(adapter);

        LayoutAnimationController animation =
                AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);
        rvMessages.setLayoutAnimation(animation);
        // The list's bottom shrinks when the keyboard opens and the root padding grows; after 100
        // ms it scrolls to the newest message.
        rvMessages.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom < oldBottom) {
                rvMessages.postDelayed(() -> {
                    if (adapter.getItemCount() > 0) {
                        rvMessages.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }, 100);
            }
        });
    }

    private void setupRepository() {
        // The repository is shared across screens via getInstance, so the current conversation id
        // must be set before fetching.
        repository = ChatRepository.getInstance(this);
        repository.setCurrentConversationId(conversationId);
        // Observing with this Activity as the lifecycle owner stops delivery once it is destroyed.
        repository.getMessagesLiveData().observe(this, this::handleMessages);
        loadMessages();
    }

    private void loadMessages() {
        shimmerContainer.setVisibility(android.view.View.VISIBLE);
        shimmerContainer.startShimmer();
        repository.fetchMessages(conversationId);
        // Read marking is delayed 1 s on a handler for the current (main) thread, rather than
        // waiting for the fetch to finish.
        new android.os.Handler().postDelayed(() -> {
            repository.markAsRead(conversationId);
        }, 1000);
    }

    /**
     * Every LiveData emission ends the shimmer, whether the list is empty or not.
     */
    private void handleMessages(List<Message> messages) {
        shimmerContainer.stopShimmer();
        shimmerContainer.setVisibility(View.GONE);

        if (messages == null || messages.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            rvMessages.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            rvMessages.setVisibility(View.VISIBLE);
            
            // Captured before setMessages so it reflects the old list. With no prior items it is
            // -1.
            int previousLast = adapter.getItemCount() - 1;
            adapter.setMessages(messages);

            // Handle intelligent scrolling
            int newLast = messages.size() - 1;
            LinearLayoutManager lm = (LinearLayoutManager) rvMessages.getLayoutManager();
            if (lm != null) {
                int lastVisible = lm.findLastVisibleItemPosition();
                // If we were already near the bottom
                if (lastVisible >= previousLast - 2) {
                    rvMessages.scrollToPosition(newLast);
                }
            }
        }
    }

    private void sendMessage() {
        // Trimmed text that is empty is ignored. The field is cleared right after handing off,
        // without waiting for the send result.
        String text = etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        repository.sendMessage(conversationId, otherUserId, text);
        etMessage.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the conversation, because onPause clears it whenever the screen leaves the
        // foreground.
        if (repository != null && conversationId != null) {
            // Set this as the current active conversation
            repository.setCurrentConversationId(conversationId);
        }
        // Starts the minute ticker immediately; onPause removes it so it never runs in the
        // background.
        timeUpdateHandler.post(timeUpdateRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (repository != null) {
            repository.clearCurrentConversation();
        }
        timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears again in case destruction happens without a preceding pause path having cleared
        // it.
        if (repository != null) {
            repository.clearCurrentConversation();
        }
        timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
    }
}
