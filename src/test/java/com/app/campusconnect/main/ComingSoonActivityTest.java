package com.app.campusconnect.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.app.campusconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 53: the Complaints card opens the "coming soon" countdown. */
@RunWith(RobolectricTestRunner.class)
public class ComingSoonActivityTest {

    @Test
    public void showsComplaintsHeaderAndFilledTimer() {
        // Started as FeedAdapter's complaints card does: an explicit intent with no extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComingSoonActivity.class);
        ComingSoonActivity activity = Robolectric.buildActivity(ComingSoonActivity.class, intent).setup().get();

        // The committed id names this layout in the linked table, and its views are on screen.
        assertEquals("activity_coming_soon", activity.getResources().getResourceEntryName(R.layout.activity_coming_soon));
        assertEquals("Complaints", ((TextView) activity.findViewById(R.id.tvHeaderTitle)).getText().toString());
        for (int id : new int[]{R.id.tvTimerDays, R.id.tvTimerHours, R.id.tvTimerMinutes, R.id.tvTimerSeconds}) {
            assertTrue(((TextView) activity.findViewById(id)).getText().toString().matches("\\d{2,}"));
        }
    }
}
