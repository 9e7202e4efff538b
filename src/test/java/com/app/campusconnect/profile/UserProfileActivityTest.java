package com.app.campusconnect.profile;

import static com.app.campusconnect.profile.ProfileScreens.count;
import static com.app.campusconnect.profile.ProfileScreens.openProfile;
import static com.app.campusconnect.testutil.StandIn.pickImage;
import static com.app.campusconnect.profile.ProfileScreens.rowText;
import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.profile.ProfileScreens.text;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.testutil.StandIn;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 22, 23, 25, 26, 27 and 31: viewing and editing profiles against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    @Before
    public void resetStandIn() {
        StandIn.reset();
    }

    private static void post(String userId, String title) {
        StandIn.exec("INSERT INTO posts (user_id, title, content, category) VALUES (?, ?, 'Body', 'discussion')", userId, title);
    }

    private static Map<String, Object> profileRow(String id) {
        return StandIn.rows("SELECT * FROM profiles WHERE id = ?", id).get(0);
    }

    @Test
    public void ownProfileShowsNameUsernameAndPosts() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        StandIn.exec("UPDATE profiles SET username = 'asha' WHERE id = ?", me.id);
        post(me.id, "First notes");
        post(me.id, "Latest notes");

        UserProfileActivity a = openProfile("user_id", me.id);
        until(() -> count(a, R.id.rvUserPosts) == 2 && rowText(a, R.id.rvUserPosts, 0, R.id.tvPostTitle) != null);

        assertEquals("Asha Rao", text(a, R.id.tvProfileName));
        assertEquals("@asha", text(a, R.id.tvProfileUsername));
        assertEquals("Latest notes", rowText(a, R.id.rvUserPosts, 0, R.id.tvPostTitle));
        assertEquals("Edit Profile", text(a, R.id.btnSecondaryAction));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSavedPosts).getVisibility());
    }

    @Test
    public void anotherUsersProfileOpenedByUsernameCanBeFollowed() {
        StandIn.User other = StandIn.signUp("vik@campus.test", "secret123", "Vik Sen", "student");
        StandIn.exec("UPDATE profiles SET username = 'vik' WHERE id = ?", other.id);
        post(other.id, "Vik's post");
        StandIn.exec("INSERT INTO profiles (name) VALUES ('Fan One'), ('Fan Two')");
        StandIn.exec("INSERT INTO follows (follower_id, following_id) SELECT id, ? FROM profiles WHERE name LIKE 'Fan%'", other.id);
        StandIn.exec("INSERT INTO follows (follower_id, following_id) SELECT ?, id FROM profiles WHERE name = 'Fan One'", other.id);
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");

        UserProfileActivity a = openProfile("username", "Vik");
        until(() -> count(a, R.id.rvUserPosts) == 1 && "2 followers • 1 following".equals(text(a, R.id.tvFollowStats)));
        assertEquals("Vik Sen", text(a, R.id.tvProfileName));
        assertEquals("@vik", text(a, R.id.tvProfileUsername));
        assertEquals("Message", text(a, R.id.btnSecondaryAction));
        assertEquals("Follow", text(a, R.id.tvFollowText));

        a.findViewById(R.id.llFollowButton).performClick();
        until(() -> !StandIn.rows("SELECT 1 FROM follows WHERE follower_id = ? AND following_id = ?", me.id, other.id).isEmpty());
        until(() -> "Following".equals(text(a, R.id.tvFollowText)));
        assertEquals("3 followers • 1 following", text(a, R.id.tvFollowStats));
    }

    @Test
    public void contributionCardShowsRankInDepartment() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        StandIn.exec("UPDATE profiles SET department = 'bca', contribution_points = 30 WHERE id = ?", me.id);
        StandIn.exec("INSERT INTO profiles (name, department, contribution_points) VALUES ('Top', 'bca', 50), "
                + "('Low', 'bca', 10), ('Elsewhere', 'mba', 90)");

        UserProfileActivity a = openProfile("user_id", me.id);
        until(() -> "#2".equals(text(a, R.id.tvRank)));
        assertEquals("30", text(a, R.id.tvImpactCount));
    }

    @Test
    public void editProfileStoresNameDepartmentAndYear() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity a = openProfile("user_id", me.id);

        a.findViewById(R.id.btnSecondaryAction).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etEditName)).setText("Asha R");
        ((AutoCompleteTextView) d.findViewById(R.id.actvEditDepartment)).setText("MBA", false);
        ((AutoCompleteTextView) d.findViewById(R.id.actvEditYear)).setText("3", false);
        d.findViewById(R.id.btnSaveEdit).performClick();

        until(() -> "Asha R".equals(text(a, R.id.tvProfileName)));
        Map<String, Object> row = profileRow(me.id);
        assertEquals("mba", row.get("department"));
        assertEquals(3, row.get("year"));
        assertEquals("MBA • Year 3", text(a, R.id.tvHeadline));
    }

    @Test
    public void setUsernameIsStoredAndShown() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity a = openProfile("user_id", me.id);

        a.findViewById(R.id.btnSetUsername).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.tietUsernameDialog)).setText("Asha_Rao");
        until(() -> d.findViewById(R.id.btnSave).isEnabled());
        assertEquals("Username available", ((TextView) d.findViewById(R.id.tvUsernameStatusDialog)).getText().toString());
        d.findViewById(R.id.btnSave).performClick();

        until(() -> "@asha_rao".equals(text(a, R.id.tvProfileUsername)));
        assertEquals("asha_rao", profileRow(me.id).get("username"));
    }

    @Test
    public void usernameRuleRefusesMalformedAndTakenNames() {
        StandIn.exec("INSERT INTO profiles (name, username) VALUES ('Vik', 'vik_sen')");
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity a = openProfile("user_id", me.id);
        a.findViewById(R.id.btnSetUsername).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText input = d.findViewById(R.id.tietUsernameDialog);
        TextInputLayout til = d.findViewById(R.id.tilUsernameDialog);
        View save = d.findViewById(R.id.btnSave);

        input.setText("ab");
        assertEquals("Length must be 3-20 characters", til.getError().toString());
        input.setText("asha-rao");
        assertEquals("Only lowercase letters, numbers, and underscores", til.getError().toString());
        assertFalse(save.isEnabled());

        input.setText("vik_sen");
        TextView status = d.findViewById(R.id.tvUsernameStatusDialog);
        until(() -> "Username already taken".equals(status.getText().toString()));
        assertFalse(save.isEnabled());
    }

    @Test
    public void changePhotoUploadsAndStoresAvatarUrl() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity a = openProfile("user_id", me.id);

        a.findViewById(R.id.cvEditPhoto).performClick();
        pickImage(a);

        until(() -> profileRow(me.id).get("avatar_url") != null);
        String url = (String) profileRow(me.id).get("avatar_url");
        String prefix = RetrofitClient.BASE_URL + "storage/v1/object/public/avatars/";
        assertTrue(url.startsWith(prefix));
        assertEquals(1, StandIn.rows("SELECT 1 FROM storage.objects WHERE bucket = 'avatars' AND path = ?",
                url.substring(prefix.length())).size());
    }

    @Test
    public void shareSendsProfileLink() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        StandIn.exec("UPDATE profiles SET username = 'asha' WHERE id = ?", me.id);
        UserProfileActivity a = openProfile("user_id", me.id);

        a.findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out Asha Rao on Campus Connect:\nhttps://profiles.example/u/asha",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutUserIdOrUsernameTheScreenCloses() {
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(ProfileScreens.app(), UserProfileActivity.class)).setup().get();
        assertTrue(a.isFinishing());
    }
}
