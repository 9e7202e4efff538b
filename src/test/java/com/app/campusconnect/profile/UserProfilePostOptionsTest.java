/*
 * Robolectric tests of the actions on a post row in the profile list: edit and delete from the
 * owner's options sheet, the admin delete a teacher gets on another user's post, and download of a
 * study material. Each test seeds rows through StandIn, opens the profile, and waits until row 0
 * has a holder. It then clicks the row's buttons and dialogs. Checks cover both the stored rows
 * and the toast or notification that follows. The edit test builds CreatePostActivity from the
 * intent the sheet starts, so sheet and form are exercised together.
 */
package com.app.campusconnect.profile;

import static com.app.campusconnect.profile.ProfileScreens.app;
import static com.app.campusconnect.profile.ProfileScreens.count;
import static com.app.campusconnect.profile.ProfileScreens.openProfile;
import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.profile.ProfileScreens.text;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.post.CreatePostActivity;
import com.app.campusconnect.testutil.StandIn;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 19-21: editing and deleting a post from the profile's post list, by its owner and by a
 * moderator; and job 12 from that list: downloading a study material.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfilePostOptionsTest {

    @Before
    public void resetStandIn() {
        StandIn.reset();
    }

    private static void post(String userId, String title) {
        // The id parameter is cast to uuid in the SQL itself.
        StandIn.exec("INSERT INTO posts (user_id, title, content, category) VALUES (?::uuid, ?, 'Body', 'discussion')", userId, title);
    }

    private static View row(UserProfileActivity a, int position) {
        // Callers reach this only after the count check in their until condition has matched.
        return ((RecyclerView) a.findViewById(R.id.rvUserPosts)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void editFromOptionsSheetChangesTitleAndKeepsAttachment() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        // A department on the profile gives the edit form a value to show once the profile
        // arrives.
        StandIn.exec("UPDATE profiles SET department = 'bca' WHERE id = ?::uuid", me.id);
        String fileUrl = StandIn.URL + "storage/v1/object/public/posts/file_1.pdf";
        // A post with an attachment, so the edit can be checked to keep file_url.
        StandIn.exec("INSERT INTO posts (user_id, title, content, category, type, file_url) VALUES (?::uuid, 'Old title', 'Body', 'discussion', 'discussion', ?)", me.id, fileUrl);
        UserProfileActivity a = openProfile("user_id", me.id);
        until(() -> count(a, R.id.rvUserPosts) == 1 && row(a, 0) != null);

        // The row menu opens the options sheet, whose edit button starts CreatePostActivity.
        row(a, 0).findViewById(R.id.btnMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEditPost).performClick();
        // Builds the edit screen from the intent the sheet started.
        CreatePostActivity edit = Robolectric.buildActivity(CreatePostActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The role arrives with the profile (department shown); the form refuses to submit before.
        until(() -> "BCA".equals(text(edit, R.id.spinnerDepartment)));
        assertEquals("Edit Post", text(edit, R.id.tvHeaderTitle));
        assertEquals("Old title", text(edit, R.id.etPostTitle));
        ((TextView) edit.findViewById(R.id.etPostTitle)).setText("New title");
        edit.findViewById(R.id.postButton).performClick();

        // The form finishes after the update has answered.
        until(edit::isFinishing);
        Map<String, Object> stored = StandIn.rows("SELECT title, file_url FROM posts").get(0);
        assertEquals("New title", stored.get("title"));
        // Only the title changed; the attachment URL is kept.
        assertEquals(fileUrl, stored.get("file_url"));
        assertEquals("Post updated. Sent for moderation.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        // Moderation sets the status after the update, so the test waits for approved.
        until(() -> "approved".equals(StandIn.rows("SELECT status FROM posts").get(0).get("status")));
    }

    @Test
    public void ownerDeletesOwnPostFromOptionsSheet() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        post(me.id, "Keep this");
        // Inserted last, so it is row 0, the one deleted below.
        post(me.id, "Delete this");
        UserProfileActivity a = openProfile("user_id", me.id);
        until(() -> count(a, R.id.rvUserPosts) == 2 && row(a, 0) != null);

        row(a, 0).findViewById(R.id.btnMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeletePost).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The owner's delete asks for no reason.
        assertEquals(View.GONE, confirm.findViewById(R.id.til_reason).getVisibility());
        confirm.findViewById(R.id.btn_delete).performClick();

        until(() -> count(a, R.id.rvUserPosts) == 1);
        assertEquals("Keep this", StandIn.rows("SELECT title FROM posts").get(0).get("title"));
        assertEquals("Post deleted", ShadowToast.getTextOfLatestToast());
        // Deleting one's own post sends no notification.
        assertTrue(StandIn.rows("SELECT 1 FROM notifications").isEmpty());
    }

    @Test
    public void moderatorDeleteNeedsReasonAndNotifiesOwner() {
        // The owner is only signed up; the saved session is the teacher's.
        StandIn.User owner = StandIn.signUp("vik@campus.test", "secret123", "Vik Sen", "student");
        post(owner.id, "Off-topic ad");
        StandIn.signUp("mira@campus.test", "secret123", "Mira Iyer", "teacher");
        StandIn.User teacher = StandIn.signIn(app(), "mira@campus.test", "secret123");
        UserProfileActivity a = openProfile("user_id", owner.id);
        until(() -> count(a, R.id.rvUserPosts) == 1 && row(a, 0) != null);

        // A teacher sees the admin delete button on another user's post.
        row(a, 0).findViewById(R.id.btnDeletePostAdmin).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        TextInputLayout reason = confirm.findViewById(R.id.til_reason);
        assertEquals(View.VISIBLE, reason.getVisibility());
        confirm.findViewById(R.id.btn_delete).performClick();
        // Deleting with an empty reason shows an error and leaves the post in place.
        assertEquals("Please provide a reason for deletion", String.valueOf(reason.getError()));
        assertEquals(1, StandIn.rows("SELECT 1 FROM posts").size());

        ((TextView) confirm.findViewById(R.id.et_reason)).setText("Advertising");
        confirm.findViewById(R.id.btn_delete).performClick();
        // The notification is written after the delete, so the test waits for it.
        until(() -> !StandIn.rows("SELECT 1 FROM notifications").isEmpty());
        assertTrue(StandIn.rows("SELECT 1 FROM posts").isEmpty());
        Map<String, Object> notice = StandIn.rows("SELECT receiver_id, sender_id, type, message FROM notifications").get(0);
        assertEquals(owner.id, notice.get("receiver_id"));
        assertEquals(teacher.id, notice.get("sender_id"));
        assertEquals("message", notice.get("type"));
        // The message joins the teacher's name and the typed reason.
        assertEquals("Mira Iyer deleted your post. Reason: Advertising", notice.get("message"));
    }

    @Test
    public void studyMaterialWithoutTitleDownloads() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        // The title column is left unset.
        StandIn.exec("INSERT INTO posts (user_id, content, category, type, file_url) VALUES (?::uuid, 'Unit 3', 'study_material', 'study_material', ?)",
                me.id, StandIn.URL + "storage/v1/object/public/posts/unit3.pdf");
        UserProfileActivity a = openProfile("user_id", me.id);
        until(() -> count(a, R.id.rvUserPosts) == 1 && row(a, 0) != null);

        row(a, 0).findViewById(R.id.btnDownload).performClick();
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one DownloadManager request is enqueued on the click.
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The download is also recorded in post_downloads, asynchronously.
        until(() -> !StandIn.rows("SELECT 1 FROM post_downloads").isEmpty());
    }
}
