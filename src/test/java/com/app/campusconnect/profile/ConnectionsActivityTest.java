/*
 * Seeds a follower and a followed user for the signed-in user, then opens the profile and taps its
 * follow stats. It checks that the started intent carries the user id with show_following false.
 * It then builds the connections screen from that intent and checks the followers list first, then
 * the Following tab after it is tapped.
 */
package com.app.campusconnect.profile;

import static com.app.campusconnect.profile.ProfileScreens.count;
import static com.app.campusconnect.profile.ProfileScreens.openProfile;
import static com.app.campusconnect.profile.ProfileScreens.rowText;
import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.profile.ProfileScreens.text;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.campusconnect.R;
import com.app.campusconnect.testutil.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 24: the follow stats open the followers list, and the other tab lists who the user follows. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsActivityTest {

    @Test
    public void followersAndFollowingTabsListTheConnections() {
        StandIn.reset();
        StandIn.User fan = StandIn.signUp("fan@campus.test", "secret123", "Fan Das", "student");
        StandIn.User star = StandIn.signUp("star@campus.test", "secret123", "Star Iyer", "teacher");
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        // One insert adds both edges: fan follows me, and me follows star. Each count is therefore
        // 1, and each tab shows a different name.
        StandIn.exec("INSERT INTO follows (follower_id, following_id) VALUES (?, ?), (?, ?)", fan.id, me.id, me.id, star.id);
        UserProfileActivity profile = openProfile("user_id", me.id);

        profile.findViewById(R.id.tvFollowStats).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(me.id, intent.getStringExtra("user_id"));
        // The default is true, so this passes only when the extra is present and set to false.
        assertFalse(intent.getBooleanExtra("show_following", true));

        ConnectionsActivity a = Robolectric.buildActivity(ConnectionsActivity.class, intent).setup().get();
        // rowText returns null until the first row is laid out, so polling waits for the
        // asynchronous load.
        until(() -> "Fan Das".equals(rowText(a, R.id.rvConnections, 0, R.id.tvUsername)));
        assertEquals("1", text(a, R.id.tvFollowersCount));
        assertEquals("1", text(a, R.id.tvFollowingCount));

        a.findViewById(R.id.btnFollowing).performClick();
        until(() -> "Star Iyer".equals(rowText(a, R.id.rvConnections, 0, R.id.tvUsername)));
        // A count of exactly 1 shows the followers were replaced by the following list rather than
        // added to.
        assertEquals(1, count(a, R.id.rvConnections));
    }
}
