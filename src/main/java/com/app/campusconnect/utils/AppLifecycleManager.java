/*
 * Follows the whole process's foreground state through ProcessLifecycleOwner. When the app becomes
 * visible and an access token is stored, it starts the notification and chat realtime connections,
 * and it stops them whenever the app is no longer visible. init registers the single observer, and
 * later calls do nothing. The static isAppInForeground flag can be read from anywhere.
 */
package com.app.campusconnect.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.app.campusconnect.chat.ChatRepository;
import com.app.campusconnect.notification.NotificationRepository;

public class AppLifecycleManager implements DefaultLifecycleObserver {
    private static AppLifecycleManager instance;
    private final Context context;
    /**
     * Static so callers can read it without an instance. It is false until the first onStart.
     */
    private static boolean isAppInForeground = false;

    private AppLifecycleManager(Context context) {
        // The application context is kept so that the long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        // Only the first call's context is used, and the observer is added just once, so repeated
        // init calls cannot register it twice.
        if (instance == null) {
            instance = new AppLifecycleManager(context);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
        }
    }

    public static boolean isAppInForeground() {
        return isAppInForeground;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        isAppInForeground = true;
        TokenManager tokenManager = new TokenManager(context);
        // Realtime starts only when a token is stored, but onStop stops both connections whether
        // or not a token is present.
        if (tokenManager.getAccessToken() != null) {
            // App came to Foreground - Reconnect Realtime
            NotificationRepository.getInstance(context).startListening();
            ChatRepository.getInstance(context).startRealtime();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        isAppInForeground = false;
        // App went to Background - Disconnect Realtime
        NotificationRepository.getInstance(context).stopListening();
        ChatRepository.getInstance(context).stopRealtime();
    }
}
