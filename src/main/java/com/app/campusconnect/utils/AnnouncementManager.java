/*
 * Fetches at most one active announcement from AnnouncementRepository and, if the repository
 * allows it, shows it in a custom dialog that an outside tap does not close. Two flags keep checks
 * from overlapping: isFetching while a request is in flight and isAnnouncementShowing while the
 * dialog is open. The listener hears the outcome of every check that gets past those flags, and
 * again when the dialog closes. The action button either opens a web address or an internal
 * screen. Both buttons record the announcement as shown through the repository before dismissing.
 */
package com.app.campusconnect.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.campusconnect.R;
import com.app.campusconnect.main.KnowledgeHubActivity;
import com.app.campusconnect.main.LeaderboardActivity;
import com.app.campusconnect.model.Announcement;
import com.app.campusconnect.notification.NotificationActivity;
import com.app.campusconnect.repository.AnnouncementRepository;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public class AnnouncementManager {

    private static final String TAG = "AnnouncementManager";
    private final Activity activity;
    private final AnnouncementRepository repository;
    /**
     * Set in showAnnouncementDialog and cleared only by the dialog's dismiss listener.
     */
    private boolean isAnnouncementShowing = false;
    /**
     * True from the start of a fetch until either repository callback runs.
     */
    private boolean isFetching = false;
    private AnnouncementListener listener;

    /**
     * onAnnouncementResult fires once for each check that is not skipped, and
     * onAnnouncementDismissed fires once each time a dialog closes.
     */
    public interface AnnouncementListener {
        void onAnnouncementResult(boolean shown);
        void onAnnouncementDismissed();
    }

    public AnnouncementManager(Activity activity) {
        this.activity = activity;
        this.repository = new AnnouncementRepository(activity);
    }

    public void setAnnouncementListener(AnnouncementListener listener) {
        this.listener = listener;
    }

    public void checkAndShowAnnouncement() {
        // A skipped check calls no listener method at all.
        if (isAnnouncementShowing || isFetching) {
            Log.d(TAG, "Check skipped: Showing=" + isAnnouncementShowing + ", Fetching=" + isFetching);
            return;
        }

        isFetching = true;
        Log.d(TAG, "Checking for announcements...");
        repository.fetchActiveAnnouncement(new AnnouncementRepository.AnnouncementCallback() {
            @Override
            public void onSuccess(Announcement data) {
                isFetching = false;
                // The listener gets false for a null announcement, for one the repository rules
                // out, and for one the closing activity could not show.
                if (data != null && repository.shouldShowAnnouncement(data)) {
                    showAnnouncementDialog(data);
                    // The flag is read after the call because showAnnouncementDialog returns
                    // without setting it when the activity is finishing or destroyed.
                    if (listener != null) listener.onAnnouncementResult(isAnnouncementShowing);
                } else {
                    Log.d(TAG, "No valid announcement to show at this time.");
                    if (listener != null) listener.onAnnouncementResult(false);
                }
            }

            @Override
            public void onError(Throwable t) {
                isFetching = false;
                Log.e(TAG, "Failed to fetch announcement", t);
                if (listener != null) listener.onAnnouncementResult(false);
            }
        });
    }

    private void showAnnouncementDialog(Announcement announcement) {
        // Returning here leaves isAnnouncementShowing false, so a later check may try again.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // Set before the dialog is built, so any check that arrives while it is open gets skipped.
        isAnnouncementShowing = true;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.TransparentDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_announcement, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // The back key can still close the dialog. That runs the dismiss listener but not
        // markAsShown, which only the two buttons call.
        dialog.setCanceledOnTouchOutside(false);

        // Initialize Views
        MaterialCardView cardContainer = view.findViewById(R.id.cardContainer);
        ImageView ivImage = view.findViewById(R.id.announcementImage);
        TextView tvTitle = view.findViewById(R.id.announcementTitle);
        TextView tvDescription = view.findViewById(R.id.announcementDescription);
        MaterialButton btnAction = view.findViewById(R.id.actionButton);
        MaterialButton btnClose = view.findViewById(R.id.dismissButton);

        // Apply colors provided by the announcement
        try {
            // Color.parseColor throws on an unknown or null string. All four calls share one try,
            // so if the title color is bad, the background is applied but the title, description
            // and button keep their layout colors.
            cardContainer.setCardBackgroundColor(Color.parseColor(announcement.getBackgroundColor()));
            tvTitle.setTextColor(Color.parseColor(announcement.getTitleColor()));
            tvDescription.setTextColor(Color.parseColor(announcement.getDescriptionColor()));
            btnAction.setBackgroundColor(Color.parseColor(announcement.getButtonColor()));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing colors for announcement UI", e);
        }

        // Set Text and Image
        tvTitle.setText(announcement.getTitle());
        tvDescription.setText(announcement.getDescription());
        btnAction.setText(announcement.getButtonText());

        // The image view is hidden when the URL is null or empty, and Glide loads it otherwise.
        if (announcement.getImageUrl() != null && !announcement.getImageUrl().isEmpty()) {
            ivImage.setVisibility(View.VISIBLE);
            Glide.with(activity).load(announcement.getImageUrl()).into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }

        // Handle Main Action Button Click
        btnAction.setOnClickListener(v -> {
            // The action is started before markAsShown and dismiss. Whatever type the action has,
            // even one with no effect, this tap still marks the announcement shown and closes the
            // dialog.
            handleAction(announcement);
            repository.markAsShown(announcement);
            dialog.dismiss();
        });

        // Handle Dismiss Button Click
        btnClose.setOnClickListener(v -> {
            repository.markAsShown(announcement);
            dialog.dismiss();
        });

        // Reset flag when dismissed
        dialog.setOnDismissListener(dialogInterface -> {
            // Clearing the flag here lets the next checkAndShowAnnouncement show a new dialog.
            isAnnouncementShowing = false;
            if (listener != null) listener.onAnnouncementDismissed();
        });

        dialog.show();
        Log.d(TAG, "Announcement popup displayed: " + announcement.getTitle());
    }

    private void handleAction(Announcement announcement) {
        String type = announcement.getActionType();
        String value = announcement.getActionValue();

        // "open_url" and "link" are matched ignoring case. A null value, or a type that matches
        // neither branch, does nothing.
        if (("open_url".equalsIgnoreCase(type) || "link".equalsIgnoreCase(type)) && value != null) {
            try {
                String url = value;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "https://" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Error opening URL: " + value, e);
            }
        } else if ("open_screen".equalsIgnoreCase(type) && value != null) {
            navigateToScreen(value);
        }
    }

    private void navigateToScreen(String screen) {
        Log.d(TAG, "Navigating to internal screen: " + screen);
        Intent intent = null;
        // The name is lowercased, so "Leaderboard" still matches. Both "knowledge_hub" and "notes"
        // open the same screen, and any other name leaves the intent null.
        switch (screen.toLowerCase()) {
            case "knowledge_hub":
            case "notes":
                intent = new Intent(activity, KnowledgeHubActivity.class);
                break;
            case "notifications":
                intent = new Intent(activity, NotificationActivity.class);
                break;
            case "leaderboard":
                intent = new Intent(activity, LeaderboardActivity.class);
                break;
        }

        if (intent != null) {
            activity.startActivity(intent);
        } else {
            Log.w(TAG, "Unknown screen name: " + screen);
        }
    }
}
