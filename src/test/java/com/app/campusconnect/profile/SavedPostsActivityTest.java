/*
 * Seeds two posts by another author, both saved by the signed-in user, and opens the saved posts
 * screen from the profile's button. It checks that the grid lists the later save first and holds
 * both. It then long-presses that row, removes the save through the options sheet, and checks both
 * the grid and the database.
 */
package com.app.campusconnect.profile;

import static com.app.campusconnect.profile.ProfileScreens.count;
import static com.app.campusconnect.profile.ProfileScreens.openProfile;
import static com.app.campusconnect.profile.ProfileScreens.rowText;
import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.testutil.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 30: the saved posts grid, and unsaving one from its long-press sheet. */
@RunWith(RobolectricTestRunner.class)
public class SavedPostsActivityTest {

    @Test
    public void savedPostsShowInGridAndOneIsUnsaved() {
        StandIn.reset();
        StandIn.User author = StandIn.signUp("vik@campus.test", "secret123", "Vik Sen", "student");
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        for (String title : new String[]{"Older save", "Newer save"}) {
            // The CTE inserts the post and feeds its RETURNING id into post_saves in the same
            // statement. "Newer save" is inserted second.
            StandIn.exec("WITH p AS (INSERT INTO posts (user_id, title, content, category) VALUES (?, ?, 'Body', 'discussion') RETURNING id) "
                    + "INSERT INTO post_saves (post_id, user_id) SELECT id, ? FROM p", author.id, title, me.id);
        }
        UserProfileActivity profile = openProfile("user_id", me.id);
        profile.findViewById(R.id.btnSavedPosts).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();

        SavedPostsActivity a = Robolectric.buildActivity(SavedPostsActivity.class, intent).setup().get();
        // Row 0 holds "Newer save" only if the grid puts the later save first.
        until(() -> "Newer save".equals(rowText(a, R.id.rvSavedPosts, 0, R.id.tvPostTitle)));
        assertEquals(2, count(a, R.id.rvSavedPosts));

        RecyclerView grid = a.findViewById(R.id.rvSavedPosts);
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Idling the main looper commits the sheet's fragment transaction; before that, the lookup
        // by tag finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        SavedPostOptionsFragment sheet = (SavedPostOptionsFragment) a.getSupportFragmentManager().findFragmentByTag("SavedPostOptions");
        // requireView throws if the sheet's view was never created.
        sheet.requireView().findViewById(R.id.btnRemoveSave).performClick();

        until(() -> count(a, R.id.rvSavedPosts) == 1);
        // The remaining save is "Older save", so the removed one was row 0, the newer post.
        assertEquals("Older save", StandIn.rows("SELECT title FROM posts JOIN post_saves s ON s.post_id = posts.id WHERE s.user_id = ?",
                me.id).get(0).get("title"));
    }
}
