package com.app.campusconnect.profile;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.campusconnect.R;
import com.app.campusconnect.auth.LoginActivity;
import com.app.campusconnect.chat.ChatRepository;
import com.app.campusconnect.notification.NotificationRepository;
import com.app.campusconnect.utils.TokenManager;

import java.io.File;

/**
 * Settings, opened from the own profile. Its account section holds log out, which asks for
 * confirmation first.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnLogout).setOnClickListener(v -> confirmLogout());
    }

    private void confirmLogout() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_logout_confirmation);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_logout).setOnClickListener(v -> {
            dialog.dismiss();
            logout();
        });
        dialog.show();
    }

    /**
     * Stops the realtime listeners and forgets the session and every per-user cache (liked/saved/
     * followed ids, avatar), so the next user starts clean; then opens the feed as a guest.
     */
    private void logout() {
        NotificationRepository.getInstance(this).stopListening();
        ChatRepository.getInstance(this).stopRealtime();
        new TokenManager(this).clearSession();
        getSharedPreferences("StateCache", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("ProfilePrefs", MODE_PRIVATE).edit().clear().apply();
        new File(getFilesDir(), "profile_cache.jpg").delete();
        LoginActivity.openMain(this, false);
    }
}
