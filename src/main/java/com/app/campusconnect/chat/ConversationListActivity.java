/*
 * Shows a list of chat conversations from ChatRepository, with a shimmer placeholder while
 * loading, an empty-state view when there are none, and pull-to-refresh. loadConversations starts
 * the shimmer and asks the repository to fetch. The repository's conversations LiveData feeds
 * handleConversations, which hides the shimmer and either shows the empty state or hands the list
 * to ConversationAdapter. A second LiveData of new messages drives showChatNotification, which
 * posts a system notification unless that conversation is the one the repository marks as current.
 * Taps open ChatActivity with the conversation's details as extras, and long taps or the more
 * button open ConversationOptionsBottomSheet, whose actions call the repository and confirm with a
 * custom toast.
 */
package com.app.campusconnect.chat;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.campusconnect.R;
import com.app.campusconnect.chat.adapter.ConversationAdapter;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.List;

public class ConversationListActivity extends AppCompatActivity implements ConversationAdapter.OnConversationClickListener {

    private RecyclerView rvConversations;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShimmerFrameLayout shimmerContainer;
    private LinearLayout emptyState;
    private ConversationAdapter adapter;
    private ChatRepository repository;

    /**
     * Channel that every chat notification from this screen is posted to; this class names it but
     * does not create it.
     */
    private static final String CHAT_CHANNEL_ID = "campus_connect_chat_channel";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lays the content out behind the system bars. The transparent status bar and the
        // light-status-bar flag let the header show through with dark status icons, and the insets
        // listener below pads the header so its content clears the bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        
        setContentView(R.layout.activity_conversation_list);

        View header = findViewById(R.id.header);
        // Only the top padding is replaced with the system bar inset, while left, right and bottom
        // keep the layout's values. The insets are returned unconsumed so other views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        // Order matters: the views must exist before the adapter is attached, and the repository's
        // observers and first load touch the shimmer, the list and the empty state.
        initViews();
        setupRecyclerView();
        setupRepository();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnMore).setOnClickListener(v -> showGlobalOptions());
    }

    private void initViews() {
        rvConversations = findViewById(R.id.rvConversations);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        shimmerContainer = findViewById(R.id.shimmer_view_container);
        emptyState = findViewById(R.id.empty_state_layout);

        // Pull-to-refresh takes the same path as the first load, so the shimmer shows again; the
        // refresh spinner is cleared in handleConversations.
        swipeRefreshLayout.setOnRefreshListener(this::loadConversations);
    }

    private void setupRecyclerView() {
        adapter = new ConversationAdapter(this);
        rvConversations.setLayoutManager(new LinearLayoutManager(this));
        rvConversations.setAdapter(adapter);
    }

    private void setupRepository() {
        // Both observers are tied to this activity's lifecycle, so updates arrive only while it is
        // started and stop when it is destroyed.
        repository = ChatRepository.getInstance(this);
        
        repository.getConversationsLiveData().observe(this, this::handleConversations);

        repository.getNewMessageLiveData().observe(this, this::showChatNotification);
        
        loadConversations();
    }

    /**
     * Runs on every conversations update. Both loading indicators are ended first, so a null or
     * empty list still stops the shimmer and the spinner; then either the empty state or the list
     * is shown.
     */
    private void handleConversations(List<com.app.campusconnect.chat.model.Conversation> conversations) {
        swipeRefreshLayout.setRefreshing(false);
        shimmerContainer.stopShimmer();
        shimmerContainer.setVisibility(View.GONE);
        
        if (conversations == null || conversations.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            rvConversations.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            rvConversations.setVisibility(View.VISIBLE);
            adapter.setConversations(conversations);
        }
    }

    /**
     * Builds a notification that reopens ChatActivity for the message's conversation, passing the
     * sender id as the other user and a fixed name extra.
     */
    private void showChatNotification(com.app.campusconnect.chat.model.Message message) {
        if (message == null) return;

        // No notification for the conversation that is currently open
        if (repository.getCurrentConversationId() != null && 
            repository.getCurrentConversationId().equals(message.getConversationId())) {
            return;
        }

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("conversation_id", message.getConversationId());
        intent.putExtra("other_user_id", message.getSenderId());
        intent.putExtra("other_user_name", "Chat");
        // CLEAR_TOP closes any activities above an existing ChatActivity in the task rather than
        // stacking a new one on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The hash of the conversation id serves as both the request code and the notification id,
        // so each conversation keeps one pending intent and one notification that later messages
        // replace. FLAG_UPDATE_CURRENT refreshes the stored extras, and a mutability flag is
        // required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, message.getConversationId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHAT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_chat_bubble_outline)
                .setContentTitle("New Message")
                .setContentText(message.getMessage())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        
        // From Android 13 on, posting needs the runtime POST_NOTIFICATIONS grant. Without it the
        // message is dropped without asking for the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        
        notificationManager.notify(message.getConversationId().hashCode(), builder.build());
    }

    /**
     * Hides the list and starts the shimmer before fetching. Only handleConversations switches
     * them back.
     */
    private void loadConversations() {
        shimmerContainer.setVisibility(View.VISIBLE);
        shimmerContainer.startShimmer();
        rvConversations.setVisibility(View.GONE);
        repository.fetchConversations();
    }

    private void showGlobalOptions() {
        ConversationOptionsBottomSheet bottomSheet = new ConversationOptionsBottomSheet(true, new ConversationOptionsBottomSheet.OnOptionsClickListener() {
            // Open Chat is hidden in the global sheet, so this callback has nothing to do.
            @Override public void onOpenChat() {}
            @Override public void onMarkAsRead() {
                repository.markAllAsRead();
                showCustomToast("All marked as read");
            }
            @Override public void onDelete() {
                repository.deleteAllConversations();
                showCustomToast("All conversations deleted");
            }
        });
        bottomSheet.show(getSupportFragmentManager(), "GlobalOptions");
    }

    @Override
    public void onConversationClick(com.app.campusconnect.chat.model.Conversation conversation) {
        // Sends the keys ChatActivity is started with. The notification path sends the same keys
        // except the avatar.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("conversation_id", conversation.getConversationId());
        intent.putExtra("other_user_id", conversation.getOtherUserId());
        intent.putExtra("other_user_name", conversation.getOtherUserName());
        intent.putExtra("other_user_avatar", conversation.getOtherUserAvatar());
        startActivity(intent);
    }

    @Override
    public void onConversationLongClick(com.app.campusconnect.chat.model.Conversation conversation) {
        // The per-conversation sheet captures this conversation, so every action targets it by id.
        ConversationOptionsBottomSheet bottomSheet = new ConversationOptionsBottomSheet(false, new ConversationOptionsBottomSheet.OnOptionsClickListener() {
            @Override public void onOpenChat() {
                onConversationClick(conversation);
            }
            @Override public void onMarkAsRead() {
                repository.markAsRead(conversation.getConversationId());
                showCustomToast("Marked as read");
            }
            @Override public void onDelete() {
                repository.deleteConversation(conversation.getConversationId());
                showCustomToast("Conversation deleted");
            }
        });
        bottomSheet.show(getSupportFragmentManager(), "ConversationOptions");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches each time the screen returns to the foreground, without showing the shimmer.
        // On first start this fetch runs in addition to the load from onCreate.
        repository.fetchConversations();
    }

    public void showCustomToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_custom_toast,
                findViewById(R.id.custom_toast_container));

        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        // Centred on screen, then moved 800 pixels down by the y offset.
        toast.setGravity(Gravity.CENTER, 0, 800);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
