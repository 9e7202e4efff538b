/*
 * Fetches the single highest-priority active announcement from the Supabase REST API and drops it
 * if its end time has passed. It also throttles how often each announcement is shown by keeping
 * its last display time in SharedPreferences. The callback receives null when there is nothing to
 * show. The caller then asks shouldShowAnnouncement and, after displaying, calls markAsShown so
 * the next check measures from that moment.
 */
package com.app.campusconnect.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.api.SupabaseDatabaseApi;
import com.app.campusconnect.model.Announcement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnnouncementRepository {

    private static final String TAG = "AnnouncementRepository";
    private static final String PREFS_NAME = "announcement_prefs";
    /**
     * Prefix for per-announcement keys: id 42 is stored under "last_show_time_42", so each
     * announcement is throttled independently.
     */
    private static final String KEY_LAST_SHOW_TIME = "last_show_time_";

    private final SupabaseDatabaseApi databaseApi;
    private final SharedPreferences sharedPreferences;
    private static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

    public AnnouncementRepository(Context context) {
        this.databaseApi = RetrofitClient.getDatabaseApi();
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public interface AnnouncementCallback {
        void onSuccess(Announcement announcement);

        void onError(Throwable t);
    }

    /**
     * Fetch the top priority active announcement and check that it has not
     * expired. The interval check is left to the caller.
     */
    public void fetchActiveAnnouncement(AnnouncementCallback callback) {
        String authHeader = "Bearer " + SUPABASE_KEY;
        String currentTime = getCurrentTimeIso();

        // Supabase REST: ?is_active=eq.true, ordered by priority desc, limit 1
        Map<String, String> filters = new HashMap<>();
        filters.put("is_active", "eq.true");
        // End time is checked on the client side

        Call<List<Announcement>> call = databaseApi.getAnnouncements(
                SUPABASE_KEY,
                authHeader,
                "*",
                "priority.desc", // Order by priority descending
                1, // Limit 1
                filters);

        call.enqueue(new Callback<List<Announcement>>() {
            @Override
            public void onResponse(Call<List<Announcement>> call, Response<List<Announcement>> response) {
                // Only the first row is examined, so an expired top announcement yields null even
                // when a lower-priority one is current. A non-2xx status, a null body and an empty
                // list all end in onSuccess(null). onError is reached only when no response
                // arrived.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    Announcement ann = response.body().get(0);

                    // Client-side Validation: End Time
                    if (isValid(ann)) {
                        Log.d(TAG, "Announcement fetched: " + ann.getTitle());
                        callback.onSuccess(ann);
                    } else {
                        Log.d(TAG, "Fetched announcement is not valid (expired).");
                        callback.onSuccess(null);
                    }
                } else {
                    Log.d(TAG, "No active announcements found or API error. Code: " + response.code());
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<List<Announcement>> call, Throwable t) {
                Log.e(TAG, "Failed to fetch announcements", t);
                callback.onError(t);
            }
        });
    }

    /**
     * A missing or empty end time never expires. Otherwise the text is cut at the first dot, else
     * at the first plus sign, else before a trailing Z. The rest is read as UTC and compared with
     * now, and a parse failure counts as valid.
     */
    private boolean isValid(Announcement ann) {
        if (ann.getEndTime() == null || ann.getEndTime().isEmpty())
            return true;

        try {
            // Timestamps come in ISO format, e.g. "2023-10-27T12:00:00+00:00"
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            String endTimeStr = ann.getEndTime();
            // Strip fractional seconds, offset or trailing Z before parsing
            if (endTimeStr.contains(".")) {
                endTimeStr = endTimeStr.substring(0, endTimeStr.indexOf("."));
            } else if (endTimeStr.contains("+")) {
                endTimeStr = endTimeStr.substring(0, endTimeStr.indexOf("+"));
            } else if (endTimeStr.endsWith("Z")) {
                endTimeStr = endTimeStr.substring(0, endTimeStr.length() - 1);
            }

            Date endDate = sdf.parse(endTimeStr);
            return endDate != null && endDate.after(new Date());
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing end_time: " + ann.getEndTime(), e);
            return true; // Treat unparsable end times as valid
        }
    }

    /**
     * Checks if the announcement should be shown based on its frequency settings
     * and user history.
     */
    public boolean shouldShowAnnouncement(Announcement ann) {
        // An announcement never marked reads as 0, so the elapsed time is the whole epoch time and
        // the check passes. With showIntervalMinutes 30 the interval is 1,800,000 ms, so one shown
        // 20 minutes ago is held back, while one shown 31 minutes ago passes.
        long lastShownTime = sharedPreferences.getLong(KEY_LAST_SHOW_TIME + ann.getId(), 0);
        long currentTime = System.currentTimeMillis();
        // The long literals make the multiplication use long arithmetic, so large minute counts
        // cannot overflow int.
        long intervalMillis = ann.getShowIntervalMinutes() * 60L * 1000L;

        boolean shouldShow = (currentTime - lastShownTime) >= intervalMillis;
        Log.d(TAG, "Interval check for " + ann.getId() + ": " + shouldShow + " (Last shown: " + lastShownTime
                + ", Interval: " + intervalMillis + ")");
        return shouldShow;
    }

    /**
     * Marks the announcement as shown by updating the last show time.
     */
    public void markAsShown(Announcement ann) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate shouldShowAnnouncement already sees the new time.
        sharedPreferences.edit()
                .putLong(KEY_LAST_SHOW_TIME + ann.getId(), System.currentTimeMillis())
                .apply();
        Log.d(TAG, "Marked announcement " + ann.getId() + " as shown at " + System.currentTimeMillis());
    }

    /**
     * Formats the current moment in UTC at whole-second precision, with a literal Z suffix.
     */
    private String getCurrentTimeIso() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }
}
