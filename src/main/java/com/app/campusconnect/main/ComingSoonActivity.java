/*
 * Shows a countdown screen with a back button, a header padded below the status bar, and day,
 * hour, minute and second fields refreshed once a second. onCreate finds the views and calls
 * setupTimer, whose runnable reschedules itself on the main-thread handler until the target
 * instant passes; after that it shows zeros and stops. onDestroy removes the pending runnable so
 * the ticks end with the activity.
 */
package com.app.campusconnect.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.campusconnect.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ComingSoonActivity extends AppCompatActivity {

    private TextView tvDays, tvHours, tvMinutes, tvSeconds;
    /**
     * Bound to the main looper, so each tick can update views directly.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Handle Edge-to-Edge (Status bar transparency)
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        setContentView(R.layout.activity_coming_soon);

        View header = findViewById(R.id.header);
        ImageView btnBack = findViewById(R.id.btnBack);

        btnBack.setOnClickListener(v -> finish());
        
        // With decor fitting turned off, the layout draws under the status bar, so only the
        // header's top padding is replaced by the bar's height and the other sides keep their
        // layout values.
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        // Initialize views
        tvDays = findViewById(R.id.tvTimerDays);
        tvHours = findViewById(R.id.tvTimerHours);
        tvMinutes = findViewById(R.id.tvTimerMinutes);
        tvSeconds = findViewById(R.id.tvTimerSeconds);

        ((TextView) findViewById(R.id.tvHeaderTitle)).setText("Complaints");

        setupTimer();
    }

    private void setupTimer() {
        // Target: April 10, 2026
        Calendar targetCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Built in UTC so the target is the same instant whatever the device's time zone.
        targetCal.set(2026, Calendar.APRIL, 10, 0, 0, 0);
        long targetMillis = targetCal.getTimeInMillis();

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long diff = targetMillis - now;

                // Once the target has passed, the fields read 00 and the runnable returns without
                // reposting, so ticking ends.
                if (diff <= 0) {
                    // Timer expired
                    tvDays.setText("00");
                    tvHours.setText("00");
                    tvMinutes.setText("00");
                    tvSeconds.setText("00");
                    return;
                }

                // Worked example: a diff of 90,061,000 ms gives 1 day, then 25 hours mod 24 = 1,
                // 1,501 minutes mod 60 = 1 and 90,061 seconds mod 60 = 1.
                long days = diff / (1000 * 60 * 60 * 24);
                long hours = (diff / (1000 * 60 * 60)) % 24;
                long minutes = (diff / (1000 * 60)) % 60;
                long seconds = (diff / 1000) % 60;

                tvDays.setText(String.format(Locale.getDefault(), "%02d", days));
                tvHours.setText(String.format(Locale.getDefault(), "%02d", hours));
                tvMinutes.setText(String.format(Locale.getDefault(), "%02d", minutes));
                tvSeconds.setText(String.format(Locale.getDefault(), "%02d", seconds));

                // Pulse effect on each tick
                View timerContainer = findViewById(R.id.timerContainer);
                if (timerContainer != null) {
                    // Grows the container by 1% over 100 ms and then shrinks it back, giving one
                    // pulse per tick.
                    timerContainer.animate().scaleX(1.01f).scaleY(1.01f).setDuration(100).withEndAction(() ->
                        timerContainer.animate().scaleX(1f).scaleY(1f).setDuration(100)
                    );
                }

                // Rescheduled from inside the tick, so the gap is 1000 ms plus the tick's own
                // work, but each tick recomputes from the clock, so the shown values do not drift.
                timerHandler.postDelayed(this, 1000);
            }
        };

        timerHandler.post(timerRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
    }
}
