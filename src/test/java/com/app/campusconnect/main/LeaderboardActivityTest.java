/*
 * Checks LeaderboardActivity against five seeded contributors whose points fix the expected order:
 * Ana 50, Cai 40, Ben 30, Dev 10, Zero 0. Signed-in tests give Mei 20 points in CSE, which places
 * her fourth overall and third in her department. The helpers read rows by adapter position and
 * keep only those with a tv_name or iv_avatar, so their indexes count users alone. Loads are
 * awaited with until and settle, and a lock on profiles holds back answers that read that table.
 */
package com.app.campusconnect.main;

import static com.app.campusconnect.testutil.StandIn.settle;
import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.testutil.StandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 46: the overall and department lists, the signed-in user's rank bar, and a guest's view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough to lay out every row
public class LeaderboardActivityTest {

    /** Five users in two departments; Zero has no points and is never listed. */
    @Before
    public void seed() {
        StandIn.reset();
        // Points set the order, and department decides who the department tab lists.
        contributor("ana@campus.test", "Ana CSE", "CSE", 50);
        contributor("ben@campus.test", "Ben CSE", "CSE", 30);
        contributor("cai@campus.test", "Cai ECE", "ECE", 40);
        contributor("dev@campus.test", "Dev ECE", "ECE", 10);
        contributor("zed@campus.test", "Zero CSE", "CSE", 0);
    }

    @Test
    public void overallAndDepartmentListsAndTheSignedInUsersRank() {
        String meiId = signedIn("mei@campus.test", "Mei CSE").id;
        StandIn.exec("UPDATE profiles SET department = 'CSE', contribution_points = 20 WHERE id = ?::uuid", meiId);
        LeaderboardActivity a = open();

        until(() -> names(a).equals(Arrays.asList("Ana CSE", "Cai ECE", "Ben CSE", "Mei CSE", "Dev ECE")));
        until(() -> "4".equals(text(a, R.id.user_rank_number)));
        assertTrue(a.findViewById(R.id.user_rank_container).isShown());
        assertEquals("Mei CSE", text(a, R.id.user_name));
        assertEquals("20", text(a, R.id.user_uploads_count));

        // The department tab keeps CSE users with points (Ana 50, Ben 30, Mei 20), so Mei's rank
        // becomes 3.
        a.findViewById(R.id.tab_department).performClick();
        until(() -> names(a).equals(Arrays.asList("Ana CSE", "Ben CSE", "Mei CSE")));
        until(() -> "3".equals(text(a, R.id.user_rank_number)));

        ((RecyclerView) a.findViewById(R.id.rv_leaderboard)).findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(meiId, profile.getStringExtra("user_id"));
    }

    @Test
    public void rowRecycledForAUserWithoutAvatarDropsThePreviousAvatar() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64x64 PNG is stored in the avatars bucket, and every profile's avatar_url is pointed
        // at its public URL.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        StandIn.exec("INSERT INTO storage.objects (bucket, path, content_type, data) VALUES ('avatars', 'a.png', 'image/png', ?)", png.toByteArray());
        String meiId = signedIn("mei@campus.test", "Mei CSE").id;
        StandIn.exec("UPDATE profiles SET department = 'CSE', contribution_points = 20 WHERE id = ?::uuid", meiId);
        StandIn.exec("UPDATE profiles SET avatar_url = ?", RetrofitClient.BASE_URL + "storage/v1/object/public/avatars/a.png");
        LeaderboardActivity a = open();
        // All five rows must show a loaded bitmap before any of them get recycled.
        until(() -> names(a).size() == 5 && avatars(a).stream().allMatch(d -> d instanceof BitmapDrawable));

        // Ben's URL is cleared before the tab switch. His recycled row must not keep a bitmap from
        // an earlier bind, while Mei's row still shows hers.
        StandIn.exec("UPDATE profiles SET avatar_url = NULL WHERE name = 'Ben CSE'");
        a.findViewById(R.id.tab_department).performClick();
        until(() -> names(a).equals(Arrays.asList("Ana CSE", "Ben CSE", "Mei CSE")));
        settle();
        // avatars() counts only rows with an avatar view, so index 1 is Ben and index 2 is Mei.
        assertFalse(avatars(a).get(1) instanceof BitmapDrawable);
        assertTrue(avatars(a).get(2) instanceof BitmapDrawable);
    }

    @Test
    public void leavingBeforeTheOwnProfileArrivesDoesNotCrash() throws Exception {
        signedIn("mei@campus.test", "Mei CSE");
        // The activity is set up and destroyed while the profiles lock holds back the answer for
        // the signed-in user's own profile.
        try (AutoCloseable profiles = StandIn.lock("profiles")) {
            ActivityController<LeaderboardActivity> c = Robolectric.buildActivity(LeaderboardActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), LeaderboardActivity.class)).setup();
            c.pause().stop().destroy();
        }
        // Releasing the lock lets that answer land after destroy, and the test passes if nothing
        // throws.
        settle();
    }

    @Test
    public void guestSeesTheListWithoutRankBar_andTheDepartmentTabAsksToSignIn() {
        LeaderboardActivity a = open();
        // With no one signed in, the four users with points are listed and the rank bar stays
        // hidden.
        until(() -> names(a).equals(Arrays.asList("Ana CSE", "Cai ECE", "Ben CSE", "Dev ECE")));
        assertFalse(a.findViewById(R.id.user_rank_container).isShown());

        // For a guest, the tab shows the sign-in dialog and the list keeps its four overall rows.
        a.findViewById(R.id.tab_department).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.btn_login).isShown());
        assertEquals(4, names(a).size());
    }

    // ── Steps ────────────────────────────────────────────────

    /** As MainActivity's leaderboard button opens it: no extras. */
    private static LeaderboardActivity open() {
        return Robolectric.buildActivity(LeaderboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LeaderboardActivity.class)).setup().get();
    }

    private static void contributor(String email, String name, String department, int points) {
        // Each contributor gets its own account with the same password and the student role, and
        // department and points are then set by SQL.
        String id = StandIn.signUp(email, "secret123", name, "student").id;
        StandIn.exec("UPDATE profiles SET department = ?, contribution_points = ? WHERE id = ?::uuid", department, points, id);
    }

    /** The names of the listed users in order (the section headers have no name). */
    private static List<String> names(LeaderboardActivity a) {
        List<String> names = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.rv_leaderboard);
        // A hidden list reads as empty, so until keeps waiting while it is not shown.
        if (!list.isShown()) return names;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // A row not laid out yet gives a null holder and is skipped, as is a row without
            // tv_name.
            TextView name = h == null ? null : h.itemView.findViewById(R.id.tv_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The avatar drawables of the listed users in order. */
    private static List<Object> avatars(LeaderboardActivity a) {
        List<Object> avatars = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.rv_leaderboard);
        // Unlike names(), this reads the list even when it is hidden.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            ImageView avatar = h == null ? null : h.itemView.findViewById(R.id.iv_avatar);
            if (avatar != null) avatars.add(avatar.getDrawable());
        }
        return avatars;
    }

    private static String text(LeaderboardActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
