/*
 * Turns Firebase Cloud Messaging data pushes into system notifications while the app is not in the
 * foreground. onMessageReceived drops a message unless TokenManager holds both a user id and an
 * access token, the app is backgrounded, the data map is non-empty and NotificationDeduplicator
 * does not flag its id. Chat messages that carry a sender id first fetch the sender's name and
 * avatar over Retrofit. Other types go straight to showEnhancedNotification, which sets up the
 * channel, a PendingIntent carrying the payload to MainActivity and a type-specific button.
 * onNewToken forwards a refreshed token through ProfileRepository when a session exists.
 */
package com.app.campusconnect.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.profile.model.UserProfile;
import com.app.campusconnect.repository.ProfileRepository;
import com.app.campusconnect.utils.AppLifecycleManager;
import com.app.campusconnect.utils.NotificationDeduplicator;
import com.app.campusconnect.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String CHANNEL_ID = "campusconnect_notifications";
    private static final String CHANNEL_NAME = "CampusConnect Notifications";
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "Notification received from: " + remoteMessage.getFrom());

        // 1. Verify User is Logged In (Prevent showing data if user logged out)
        TokenManager tokenManager = new TokenManager(this);
        // Both values must be present; if either is null, handling ends before the payload is
        // read.
        if (tokenManager.getUserId() == null || tokenManager.getAccessToken() == null) {
            Log.d(TAG, "User not logged in. FCM ignoring message.");
            return;
        }

        // 2. Foreground Check
        // If the user is actively using the app (Foreground), WebSocket handles the UI.
        // FCM should only show Banner notifications when the app is Backgrounded/Terminated.
        if (AppLifecycleManager.isAppInForeground()) {
            Log.d(TAG, "App is in foreground. FCM ignoring message, expecting WebSocket to handle it.");
            return; 
        }

        // Pushes with an empty data map produce no notification here, because every later step
        // reads from the data map.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            
            String notificationId = data.get("notification_id");
            // If both keys are missing, notificationId stays null and is still passed to
            // isDuplicate.
            if (notificationId == null) notificationId = data.get("message_id"); // Fallback
            
            // Real-Time De-Duplication
            if (NotificationDeduplicator.isDuplicate(notificationId)) {
                Log.d(TAG, "Duplicate notification ignored: " + notificationId);
                return;
            }

            String type = data.get("type");
            String senderId = data.get("sender_id");
            // The body and title fallbacks apply only when the key is missing from the payload.
            String body = data.getOrDefault("body", "You have a new update on CampusConnect");

            // If it's a message, we try to fetch the sender's profile for a rich notification
            if ("message".equals(type) && senderId != null) {
                // This call is asynchronous: the notification is posted from the Retrofit
                // callback, so onMessageReceived returns before it appears.
                fetchSenderAndShowNotification(senderId, body, data);
            } else {
                String title = data.getOrDefault("title", "Campus Connect");
                showEnhancedNotification(title, body, data, null);
            }
        }
    }

    /**
     * Fetches the sender's name and avatar directly from Supabase to enrich the local notification.
     */
    private void fetchSenderAndShowNotification(String senderId, String body, Map<String, String> data) {
        SupabaseDatabaseApi dbApi = RetrofitClient.getDatabaseApi();
        TokenManager tokenManager = new TokenManager(this);
        String token = tokenManager.getAccessToken();
        // When no access token is stored, the key constant becomes the bearer value; the same
        // constant is also passed as the first argument.
        String authHeader = token != null ? "Bearer " + token : "Bearer " + SUPABASE_KEY;

        // The "eq." prefix and the column list follow Supabase's PostgREST query syntax, filtering
        // on the sender id and fetching only name and avatar_url.
        dbApi.getUserProfile(
                SUPABASE_KEY,
                authHeader,
                "eq." + senderId,
                "name,avatar_url") // avatar_url is needed for the large icon
                .enqueue(new Callback<List<UserProfile>>() {
                    @Override
                    public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                        // Only the first row is used. An empty list, an error status or a null
                        // body all fall back to the "New Message" title.
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            UserProfile sender = response.body().get(0);
                            showEnhancedNotification(sender.getName(), body, data, sender.getAvatarUrl());
                        } else {
                            // Fallback to generic title if fetch fails
                            showEnhancedNotification("New Message", body, data, null);
                        }
                    }

                    // A network failure still shows the notification, so this path does not drop
                    // the message for lack of profile data.
                    @Override
                    public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                        // Fallback
                        showEnhancedNotification("New Message", body, data, null);
                    }
                });
    }

    /**
     * Renders the native Android notification.
     * Includes BigTextStyle and dynamic Action Buttons.
     */
    private void showEnhancedNotification(String title, String body, Map<String, String> data, String avatarUrl) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later. Creating one again with the same id leaves a
        // user-changed importance as it is, so this runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Real-time alerts and messages from CampusConnect");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Generate a stable hash for notifyId. If notificationId is missing, fallback to message_id.
        String idStr = data.get("notification_id");
        if (idStr == null) idStr = data.get("message_id");
        // String.hashCode gives the same int for the same id, so a repeated id replaces the
        // earlier notification instead of stacking; for example "abc" maps to 96354. Different ids
        // can still share a hash. Without an id, the millisecond clock cut to an int is used, and
        // it varies with call time.
        final int notificationId = (idStr != null) ? idStr.hashCode() : (int) System.currentTimeMillis();

        // Intent to open MainActivity when tapped
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings an
        // existing MainActivity forward and removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Pass all data payload down so MainActivity can know where to deep-link
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Every payload entry, including type and the ids, becomes a string extra under its
            // own key.
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // The notification id doubles as the request code, so different ids get distinct
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same id recurs, and
        // Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getResources().getColor(R.color.primary_blue))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body)) // Allows expanding long text
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // --- DYNAMIC ACTIONS (Reply / View) ---
        String type = data.get("type");
        // Both buttons reuse the tap PendingIntent, so pressing Reply or View Post opens
        // MainActivity with the same extras as tapping the notification. Other types get no
        // button.
        if ("message".equals(type)) {
            // "Reply" button
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_chat_bubble_outline,
                    "Reply",
                    pendingIntent).build();
            builder.addAction(replyAction);
        } else if ("like".equals(type) || "comment".equals(type)) {
            // "View Post" button
            NotificationCompat.Action viewAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_notification,
                    "View Post",
                    pendingIntent).build();
            builder.addAction(viewAction);
        }

        // --- CIRCULAR AVATAR SUPPORT ---
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // The notification is posted from onResourceReady with the circular avatar as the
            // large icon, or from onLoadFailed without it. The builder and notificationId are
            // captured by the callback.
            Glide.with(this)
                    .asBitmap()
                    .load(avatarUrl)
                    .circleCrop() // Circular avatar appearance
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            builder.setLargeIcon(resource);
                            notificationManager.notify(notificationId, builder.build());
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {}

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // Show without image on failure
                            notificationManager.notify(notificationId, builder.build());
                        }
                    });
        } else {
            // With no avatar URL, which covers non-message types, a failed profile fetch or an
            // empty string, the notification is posted at once.
            notificationManager.notify(notificationId, builder.build());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Sync token with Supabase
        TokenManager tokenManager = new TokenManager(this);
        String userId = tokenManager.getUserId();
        String accessToken = tokenManager.getAccessToken();
        
        // With no stored session the new token is not sent anywhere here.
        if (userId != null && accessToken != null) {
            ProfileRepository profileRepository = new ProfileRepository();
            String bearerToken = "Bearer " + accessToken;
            profileRepository.updateFcmToken(userId, bearerToken, token);
        }
    }
}
