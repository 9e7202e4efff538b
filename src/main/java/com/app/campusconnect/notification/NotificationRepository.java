package com.app.campusconnect.notification;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.notification.model.Notification;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.utils.NotificationDeduplicator;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import retrofit2.Call;
import retrofit2.Callback;

public class NotificationRepository {

    private static final String TAG = "NotificationRepo";
    private static final String CHANNEL_ID = "campus_connect_channel";

    private static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    private static final String WEBSOCKET_URL = RetrofitClient.BASE_URL.replaceFirst("^http", "ws") + "realtime/v1/websocket?apikey="
            + SUPABASE_KEY + "&vsn=1.0.0";

    private static NotificationRepository instance;

    private final Context context;
    private final TokenManager tokenManager;
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    private WebSocket webSocket;
    private boolean isConnected = false;
    private int reconnectAttempts = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private long lastSyncTime = 0;
    private static final long SYNC_THROTTLE_MS = 5000;

    private final MutableLiveData<List<Notification>> notificationsLiveData = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Integer> unreadCountLiveData = new MutableLiveData<>(0);

    private NotificationRepository(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.tokenManager = new TokenManager(this.context);
        this.client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance.
     */
    public static synchronized NotificationRepository getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationRepository(context);
        }
        return instance;
    }

    public LiveData<List<Notification>> getNotifications() {
        return notificationsLiveData;
    }

    public LiveData<Integer> getUnreadCount() {
        return unreadCountLiveData;
    }

    public void setUnreadCount(int count) {
        // postValue is used because callers may be on any thread.
        unreadCountLiveData.postValue(count);
    }

    public synchronized void startListening() {
        // webSocket is set as soon as a connection is requested, but isConnected only turns true
        // in onOpen. Checking both keeps a second socket from opening while the first is still
        // connecting.
        if (isConnected || webSocket != null) {
            Log.d(TAG, "Notification WebSocket already active or connecting. State: "
                    + (isConnected ? "CONNECTED" : "CONNECTING"));
            return;
        }

        String userId = tokenManager.getUserId();
        if (userId == null) {
            Log.w(TAG, "Cannot start WebSocket: No User ID");
            return;
        }

        Log.i(TAG, "Starting Notification WebSocket... URL: " + WEBSOCKET_URL);
        Request request = new Request.Builder().url(WEBSOCKET_URL).build();
        // OkHttp calls the listener on its own thread, not the main thread. That is why UI and
        // LiveData work in onMessage goes through mainHandler.
        webSocket = client.newWebSocket(request, socketListener);
    }

    private void subscribeToNotifications() {
        String userId = tokenManager.getUserId();
        if (userId == null)
            return;

        Log.d(TAG, "Subscribing to notifications for user: " + userId);

        JsonObject subscribeMsg = new JsonObject();
        subscribeMsg.addProperty("topic", "realtime:public");
        subscribeMsg.addProperty("event", "phx_join");

        JsonObject payload = new JsonObject();
        JsonObject config = new JsonObject();
        JsonArray changes = new JsonArray();

        JsonObject notifChange = new JsonObject();
        notifChange.addProperty("event", "INSERT");
        notifChange.addProperty("schema", "public");
        notifChange.addProperty("table", "notifications");
        // The server filters inserts by receiver, so only this user's rows arrive.
        notifChange.addProperty("filter", "receiver_id=eq." + userId);
        changes.add(notifChange);

        config.add("postgres_changes", changes);
        payload.add("config", config);

        subscribeMsg.add("payload", payload);
        subscribeMsg.addProperty("ref", "1");

        if (webSocket != null) {
            boolean sent = webSocket.send(gson.toJson(subscribeMsg));
            Log.d(TAG, "Subscription message sent: " + sent);
        }
    }

    private void startHeartbeat() {
        // Removing the callback first keeps a reconnect from starting a second heartbeat chain.
        mainHandler.removeCallbacks(heartbeatRunnable);
        mainHandler.postDelayed(heartbeatRunnable, 30000);
    }

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain ends once the socket is gone, and the next onOpen starts it again.
            if (webSocket != null && isConnected) {
                Log.v(TAG, "Sending WebSocket Heartbeat");
                JsonObject hbMsg = new JsonObject();
                hbMsg.addProperty("topic", "phoenix");
                hbMsg.addProperty("event", "heartbeat");
                hbMsg.add("payload", new JsonObject());
                hbMsg.addProperty("ref", "hb");
                webSocket.send(gson.toJson(hbMsg));
                mainHandler.postDelayed(this, 30000);
            }
        }
    };

    private void reconnectWithBackoff() {
        if (tokenManager.getUserId() == null) {
            Log.d(TAG, "User logged out, skipping reconnect");
            return;
        }

        reconnectAttempts++;
        // Exponential backoff capped at 30 seconds
        long delay = Math.min((long) Math.pow(2, reconnectAttempts) * 1000, 30000);
        Log.i(TAG, "Reconnecting WebSocket in " + delay + "ms (Attempt " + reconnectAttempts + ")");

        // This calls startListening again, so a socket that opened in the meantime makes the call
        // a no-op.
        mainHandler.postDelayed(this::startListening, delay);
    }

    private void handleInMemoryUpdate(Notification notification) {
        List<Notification> currentList = notificationsLiveData.getValue();
        if (currentList == null)
            currentList = new ArrayList<>();

        // Inserting at index 0 keeps the newest notification first.
        currentList.add(0, notification);
        notificationsLiveData.setValue(currentList);

        if (!notification.isRead()) {
            Integer currentCount = unreadCountLiveData.getValue();
            // A missing count is treated as 0, so the first unread notification gives 1.
            unreadCountLiveData.setValue((currentCount != null ? currentCount : 0) + 1);
        }
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            isConnected = true;
            reconnectAttempts = 0;
            Log.i(TAG, "Notification WebSocket CONNECTED");
            subscribeToNotifications();
            startHeartbeat();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            Log.v(TAG, "WebSocket Message: " + text);
            try {
                // A message after logout closes the socket instead of being processed.
                if (tokenManager.getUserId() == null) {
                    Log.d(TAG, "User logged out, ignoring WebSocket message");
                    stopListening();
                    return;
                }

                JsonObject message = gson.fromJson(text, JsonObject.class);
                if (message == null)
                    return;

                // A message without "event" throws here and is swallowed by the catch below.
                String event = message.get("event").getAsString();
                if ("postgres_changes".equals(event)) {
                    JsonObject payloadRoot = message.getAsJsonObject("payload");
                    if (payloadRoot == null)
                        return;

                    JsonObject record;
                    // The change record comes in two shapes: under payload.data.record, or
                    // directly under payload.new.
                    if (payloadRoot.has("data")) {
                        JsonObject data = payloadRoot.getAsJsonObject("data");
                        record = data.getAsJsonObject("record");
                    } else {
                        record = payloadRoot.getAsJsonObject("new");
                    }

                    if (record != null) {
                        Notification newNotification = gson.fromJson(record, Notification.class);
                        if (newNotification != null && newNotification.getId() != null) {
                            // Duplicates are dropped by id before anything is posted, so the same
                            // row arriving twice shows one notification and counts once.
                            if (NotificationDeduplicator.isDuplicate(newNotification.getId())) {
                                Log.d(TAG, "Duplicate notification ignored: " + newNotification.getId());
                                return;
                            }
                            // setValue in handleInMemoryUpdate requires the main thread, so both
                            // steps run inside this post.
                            mainHandler.post(() -> {
                                fetchSenderAndShowNotification(newNotification);
                                handleInMemoryUpdate(newNotification);
                            });
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Socket message parse error", e);
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            // Clearing webSocket here lets startListening pass its guard when the backoff fires.
            // Only a failure schedules a reconnect; a close from either side does not. A socket
            // that stopListening already let go reports late here and changes nothing.
            if (ws != webSocket) return;
            isConnected = false;
            webSocket = null;
            Log.e(TAG, "Notification WebSocket FAILURE: " + t.getMessage());
            reconnectWithBackoff();
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // There is no reconnect here, so a server-side close leaves the repository idle until
            // startListening is called again. A stopped socket's close must not clear a newer one.
            if (ws != webSocket) return;
            isConnected = false;
            webSocket = null;
            Log.i(TAG, "Notification WebSocket CLOSING: " + reason + " (code: " + code + ")");
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            if (ws != webSocket) return;
            isConnected = false;
            webSocket = null;
            Log.i(TAG, "Notification WebSocket CLOSED: " + reason);
        }
    };

    private void fetchSenderAndShowNotification(Notification notification) {
        if (notification.getSenderId() == null) {
            showNotification(notification, null);
            return;
        }

        com.app.campusconnect.api.SupabaseDatabaseApi dbApi = com.app.campusconnect.api.RetrofitClient
                .getDatabaseApi();
        // Without an access token, the request is authorized with the publishable key instead.
        String authToken = "Bearer " + (tokenManager.getAccessToken() != null ? tokenManager.getAccessToken()
                : SUPABASE_KEY);

        // The "eq." prefix is a PostgREST filter on the sender id, and only avatar_url is
        // selected.
        dbApi.getUserProfile(SUPABASE_KEY, authToken, "eq." + notification.getSenderId(), "avatar_url")
                .enqueue(new Callback<List<UserProfile>>() {
                    @Override
                    public void onResponse(Call<List<UserProfile>> call,
                            retrofit2.Response<List<UserProfile>> response) {
                        String avatarUrl = null;
                        // Only the first row is used. A failed or empty response shows the
                        // notification without an avatar.
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            avatarUrl = response.body().get(0).getAvatarUrl();
                        }
                        showNotification(notification, avatarUrl);
                    }

                    @Override
                    public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                        showNotification(notification, null);
                    }
                });
    }

    public void showNotification(Notification notification, String avatarUrl) {
        // This is checked again here because the profile callback can arrive after logout.
        if (tokenManager.getUserId() == null)
            return;

        String title = "Campus Connect";
        // getType() must not be null, because a switch on a null String throws
        // NullPointerException. Unknown types keep the default title.
        switch (notification.getType()) {
            case "comment":
                title = "New Comment \uD83D\uDCAC";
                break;
            case "like":
                title = "New Like ❤\uFE0F";
                break;
            case "follow":
                title = "New Follower \uD83D\uDC64";
                break;
            case "message":
                title = "New Message \uD83D\uDCE9";
                break;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", notification.getType());
        intent.putExtra("sender_id", notification.getSenderId());
        intent.putExtra("post_id", notification.getPostId());
        intent.putExtra("conversation_id", notification.getConversationId());
        intent.putExtra("notification_id", notification.getId());

        // The hash of the id serves as both the request code and the notification id. Each
        // notification gets its own PendingIntent, and showing the same id again replaces the
        // earlier one. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notification.getId().hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.primary_blue))
                .setContentTitle(title)
                .setContentText(notification.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            Glide.with(context)
                    .asBitmap()
                    .load(avatarUrl)
                    .circleCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource,
                                @Nullable Transition<? super Bitmap> transition) {
                            builder.setLargeIcon(resource);
                            // The notification is issued exactly once, either here or in
                            // onLoadFailed. onLoadCleared issues nothing.
                            issueNotification(notification.getId().hashCode(), builder.build());
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            issueNotification(notification.getId().hashCode(), builder.build());
                        }
                    });
        } else {
            issueNotification(notification.getId().hashCode(), builder.build());
        }
    }

    private void issueNotification(int id, android.app.Notification notification) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // On Android 13 and later, the notification is dropped without a message if
        // POST_NOTIFICATIONS is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        manager.notify(id, notification);
    }

    public synchronized void stopListening() {
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code.
            webSocket.close(1000, "App manually stopping");
            webSocket = null;
        }
        isConnected = false;
        // This cancels every pending task on the handler: the heartbeat chain and any scheduled
        // reconnect.
        mainHandler.removeCallbacksAndMessages(null);
        Log.i(TAG, "Notification WebSocket STOPPED");
    }

    public void syncUnreadCountOnce() {
        long now = System.currentTimeMillis();
        // Calls within 5000 ms of the last one are skipped. The time is recorded before the user
        // check, so a call while logged out still starts a new window.
        if (now - lastSyncTime < SYNC_THROTTLE_MS) {
            Log.d(TAG, "Sync throttled. Last sync was " + (now - lastSyncTime) + "ms ago");
            return;
        }
        lastSyncTime = now;

        SupabaseDatabaseApi api = com.app.campusconnect.api.RetrofitClient.getDatabaseApi();
        String userId = tokenManager.getUserId();
        if (userId == null)
            return;

        Log.d(TAG, "Syncing unread notifications count...");
        String authToken = "Bearer " + (tokenManager.getAccessToken() != null ? tokenManager.getAccessToken()
                : SUPABASE_KEY);

        api.getUnreadNotificationsCount(
                SUPABASE_KEY,
                authToken,
                "count=exact",
                "eq." + userId,
                "eq.false",
                "id").enqueue(new Callback<List<Notification>>() {
                    @Override
                    public void onResponse(Call<List<Notification>> call,
                            retrofit2.Response<List<Notification>> response) {
                        if (response.isSuccessful()) {
                            String contentRange = response.headers().get("Content-Range");
                            if (contentRange != null && contentRange.contains("/")) {
                                try {
                                    int count = Integer.parseInt(contentRange.split("/")[1]);
                                    Log.d(TAG, "Unread count synced: " + count);
                                    unreadCountLiveData.postValue(count);
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            Log.w(TAG, "Sync unread count failed: " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Notification>> call, Throwable t) {
                        // A network error leaves the badge as it was, like an HTTP error response.
                        Log.e(TAG, "Sync unread count network error", t);
                    }
                });
    }
}
