/*
 * Robolectric tests that drive UserProfileActivity against the backend reached through StandIn.
 * Each test starts from emptied tables, seeds users, posts, follows and stored files over SQL, and
 * opens the screen with ProfileScreens.openProfile. It then clicks views and waits with until or
 * waitFor, which idle the main looper where answers arrive. Assertions read both the screen and
 * the database rows, so an action is checked on the server and on screen.
 * bundleErrorStillRevealsTheProfile swaps RetrofitClient's static retrofit and sets it back to
 * null in finally.
 */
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.NetworkClient;
import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.post.PostDetailActivityTest;
import com.app.campusconnect.profile.adapter.UserProfilePostAdapter;
import com.app.campusconnect.testutil.StandIn;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.material.textfield.TextInputLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Jobs 22, 23, 25, 26, 27 and 31: viewing and editing profiles against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /**
     * Public URL prefix of the posts bucket; tests pair storeFile(path, ...) with a file_url of
     * STORAGE + path so that a row's load finds the stored bytes.
     */
    private static final String STORAGE = StandIn.URL + "storage/v1/object/public/posts/";

    @Before
    public void resetStandIn() {
        // Empties the public, auth and storage tables and drops process-wide singletons, so no
        // account, row or realtime repository carries over from an earlier test.
        StandIn.reset();
    }

    /**
     * Posts inserted later in a test are expected at the top of the list, as
     * ownProfileShowsNameUsernameAndPosts checks with its second post at position 0.
     */
    private static void post(String userId, String title) {
        StandIn.exec("INSERT INTO posts (user_id, title, content, category) VALUES (?, ?, 'Body', 'discussion')", userId, title);
    }

    private static Map<String, Object> profileRow(String id) {
        // get(0) throws IndexOutOfBoundsException when no profile has this id.
        return StandIn.rows("SELECT * FROM profiles WHERE id = ?", id).get(0);
    }

    private static void storeFile(String path, String type, byte[] data) {
        // Writes the bytes straight into storage.objects without an upload; path is relative to
        // the bucket, the part after STORAGE.
        StandIn.exec("INSERT INTO storage.objects (bucket, path, content_type, data) VALUES ('posts', ?, ?, ?)", path, type, data);
    }

    /**
     * Opens the profile of a user whose newest post attaches a document (the fallback picture, the
     * only row on screen) and whose older post attaches the given file.
     */
    private static RecyclerView documentRowAbove(String olderFileUrl) {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        // created_at is pushed an hour back so this post sorts second, at adapter position 1,
        // below the insert that follows.
        StandIn.exec("INSERT INTO posts (user_id, title, content, category, file_url, created_at)"
                + " VALUES (?, 'Older', 'Body', 'discussion', ?, now() - interval '1 hour')", me.id, olderFileUrl);
        // A .docx attachment, so the rebind tests can assert that no BitmapDrawable ends up in
        // this row's preview.
        StandIn.exec("INSERT INTO posts (user_id, title, content, category, file_url) VALUES (?, 'Newer', 'Body', 'discussion', ?)",
                me.id, STORAGE + "plan.docx");
        UserProfileActivity a = openProfile("user_id", me.id);
        RecyclerView rv = a.findViewById(R.id.rvUserPosts);
        // Count alone can match before layout; the holder check waits until position 0 is bound,
        // which the callers then rebind by hand.
        until(() -> count(a, R.id.rvUserPosts) == 2 && rv.findViewHolderForAdapterPosition(0) != null);
        return rv;
    }

    /** Waits until Glide has loaded model at the view's size (joining the row's own load of it) and delivered it. */
    private static void awaitGlide(Object model, ImageView view) {
        // Using the view's own width and height gives this request the same size as the row's
        // load; a different size would load on its own and tell nothing about when the row's load
        // ends.
        FutureTarget<Bitmap> done = Glide.with(ProfileScreens.app()).asBitmap().load(model)
                .override(view.getWidth(), view.getHeight()).submit();
        // waitFor idles the main looper between polls, so Glide's main-thread steps keep running
        // while the future is pending.
        StandIn.waitFor(done::isDone);
        // The row's result is posted to the main looper; idling once more delivers it before the
        // test reads the drawable.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownProfileShowsNameUsernameAndPosts() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        // Sign-up only gives name and role, so the username is set in SQL.
        StandIn.exec("UPDATE profiles SET username = 'asha' WHERE id = ?", me.id);
        post(me.id, "First notes");
        post(me.id, "Latest notes");

        UserProfileActivity a = openProfile("user_id", me.id);
        // Waits for the bound title too, since the item count can match before row 0 is laid out.
        until(() -> count(a, R.id.rvUserPosts) == 2 && rowText(a, R.id.rvUserPosts, 0, R.id.tvPostTitle) != null);

        assertEquals("Asha Rao", text(a, R.id.tvProfileName));
        assertEquals("@asha", text(a, R.id.tvProfileUsername));
        assertEquals("Latest notes", rowText(a, R.id.rvUserPosts, 0, R.id.tvPostTitle));
        // On the viewer's own profile the secondary action reads Edit Profile; another user's
        // profile shows Message.
        assertEquals("Edit Profile", text(a, R.id.btnSecondaryAction));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSavedPosts).getVisibility());
    }

    @Test
    public void anotherUsersProfileOpenedByUsernameCanBeFollowed() {
        // Signed up without signing in, so the session saved later is the viewer's.
        StandIn.User other = StandIn.signUp("vik@campus.test", "secret123", "Vik Sen", "student");
        StandIn.exec("UPDATE profiles SET username = 'vik' WHERE id = ?", other.id);
        post(other.id, "Vik's post");
        // Two profile rows with no accounts, used only as followers.
        StandIn.exec("INSERT INTO profiles (name) VALUES ('Fan One'), ('Fan Two')");
        // Both fans follow Vik: 2 followers.
        StandIn.exec("INSERT INTO follows (follower_id, following_id) SELECT id, ? FROM profiles WHERE name LIKE 'Fan%'", other.id);
        // Vik follows Fan One: 1 following.
        StandIn.exec("INSERT INTO follows (follower_id, following_id) SELECT ?, id FROM profiles WHERE name = 'Fan One'", other.id);
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");

        // The capitalised argument still finds the profile stored as vik, as the name assertion
        // below shows.
        UserProfileActivity a = openProfile("username", "Vik");
        until(() -> count(a, R.id.rvUserPosts) == 1 && "2 followers • 1 following".equals(text(a, R.id.tvFollowStats)));
        assertEquals("Vik Sen", text(a, R.id.tvProfileName));
        assertEquals("@vik", text(a, R.id.tvProfileUsername));
        assertEquals("Message", text(a, R.id.btnSecondaryAction));
        assertEquals("Follow", text(a, R.id.tvFollowText));

        a.findViewById(R.id.llFollowButton).performClick();
        // First checks that the follow reached the follows table, then waits for the label.
        until(() -> !StandIn.rows("SELECT 1 FROM follows WHERE follower_id = ? AND following_id = ?", me.id, other.id).isEmpty());
        until(() -> "Following".equals(text(a, R.id.tvFollowText)));
        // Asha's follow raises followers from 2 to 3; following stays 1.
        assertEquals("3 followers • 1 following", text(a, R.id.tvFollowStats));
    }

    @Test
    public void contributionCardShowsRankInDepartment() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        StandIn.exec("UPDATE profiles SET department = 'bca', contribution_points = 30 WHERE id = ?", me.id);
        // In bca, Top 50 beats Asha 30, who beats Low 10, so Asha is #2; counting Elsewhere's 90
        // in mba would make her #3, so the rank is per department.
        StandIn.exec("INSERT INTO profiles (name, department, contribution_points) VALUES ('Top', 'bca', 50), "
                + "('Low', 'bca', 10), ('Elsewhere', 'mba', 90)");

        UserProfileActivity a = openProfile("user_id", me.id);
        until(() -> "#2".equals(text(a, R.id.tvRank)));
        // The impact count shows Asha's own 30 contribution points.
        assertEquals("30", text(a, R.id.tvImpactCount));
    }

    @Test
    public void editProfileStoresNameDepartmentAndYear() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity a = openProfile("user_id", me.id);

        a.findViewById(R.id.btnSecondaryAction).performClick();
        // The dropdown fields are filled with setText(text, false), which skips filtering so no
        // suggestion popup opens.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etEditName)).setText("Asha R");
        ((AutoCompleteTextView) d.findViewById(R.id.actvEditDepartment)).setText("MBA", false);
        ((AutoCompleteTextView) d.findViewById(R.id.actvEditYear)).setText("3", false);
        d.findViewById(R.id.btnSaveEdit).performClick();

        // The new name on screen is the sign that the save has answered.
        until(() -> "Asha R".equals(text(a, R.id.tvProfileName)));
        Map<String, Object> row = profileRow(me.id);
        // Typed MBA is stored as mba; typed 3 comes back from JDBC as the Integer 3.
        assertEquals("mba", row.get("department"));
        assertEquals(3, row.get("year"));
        // The headline is rebuilt from the stored values: upper-case department, then Year and the
        // number.
        assertEquals("MBA • Year 3", text(a, R.id.tvHeadline));
    }

    @Test
    public void setUsernameIsStoredAndShown() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity a = openProfile("user_id", me.id);

        // Set username first opens an intro dialog; its Continue opens the input dialog, which the
        // next getLatestDialog returns.
        a.findViewById(R.id.btnSetUsername).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnContinue).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.tietUsernameDialog)).setText("Asha_Rao");
        // Save turns on only after the availability check answers; until idles the looper so that
        // check can run.
        until(() -> d.findViewById(R.id.btnSave).isEnabled());
        assertEquals("Username available", ((TextView) d.findViewById(R.id.tvUsernameStatusDialog)).getText().toString());
        d.findViewById(R.id.btnSave).performClick();

        // Typed Asha_Rao is stored and shown lower-cased.
        until(() -> "@asha_rao".equals(text(a, R.id.tvProfileUsername)));
        assertEquals("asha_rao", profileRow(me.id).get("username"));
    }

    @Test
    public void usernameRuleRefusesMalformedAndTakenNames() {
        // A profile holding vik_sen, with no account, makes that name taken.
        StandIn.exec("INSERT INTO profiles (name, username) VALUES ('Vik', 'vik_sen')");
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity a = openProfile("user_id", me.id);
        a.findViewById(R.id.btnSetUsername).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnContinue).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText input = d.findViewById(R.id.tietUsernameDialog);
        TextInputLayout til = d.findViewById(R.id.tilUsernameDialog);
        View save = d.findViewById(R.id.btnSave);

        input.setText("ab");
        // The error is set synchronously on the text change: ab has 2 characters, below the
        // minimum of 3.
        assertEquals("Length must be 3-20 characters", til.getError().toString());
        input.setText("asha-rao");
        // The hyphen is refused though the 8-character length is in range.
        assertEquals("Only lowercase letters, numbers, and underscores", til.getError().toString());
        assertFalse(save.isEnabled());

        input.setText("vik_sen");
        TextView status = d.findViewById(R.id.tvUsernameStatusDialog);
        // vik_sen is well formed, so only the server check can refuse it; the test waits for its
        // status.
        until(() -> "Username already taken".equals(status.getText().toString()));
        assertFalse(save.isEnabled());
    }

    @Test
    public void changePhotoUploadsAndStoresAvatarUrl() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity a = openProfile("user_id", me.id);

        // The edit-photo card starts an image picker for result; pickImage answers it with a
        // 300x200 PNG.
        a.findViewById(R.id.cvEditPhoto).performClick();
        pickImage(a);

        // Upload and profile update run asynchronously, so the row is polled until avatar_url is
        // set.
        until(() -> profileRow(me.id).get("avatar_url") != null);
        String url = (String) profileRow(me.id).get("avatar_url");
        // Built from RetrofitClient.BASE_URL, the app's own base address.
        String prefix = RetrofitClient.BASE_URL + "storage/v1/object/public/avatars/";
        assertTrue(url.startsWith(prefix));
        // The object path is the URL after the prefix; exactly one avatars object must have it.
        assertEquals(1, StandIn.rows("SELECT 1 FROM storage.objects WHERE bucket = 'avatars' AND path = ?",
                url.substring(prefix.length())).size());
    }

    @Test
    public void shareSendsProfileLink() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        StandIn.exec("UPDATE profiles SET username = 'asha' WHERE id = ?", me.id);
        UserProfileActivity a = openProfile("user_id", me.id);

        a.findViewById(R.id.ivShare).performClick();
        // Sharing starts a chooser; the send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text joins the display name with a link ending in the username asha.
        assertEquals("Check out Asha Rao on Campus Connect:\nhttps://profiles.example/u/asha",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutUserIdOrUsernameTheScreenCloses() {
        // No user_id or username extra: setup runs the lifecycle and the activity finishes itself.
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(ProfileScreens.app(), UserProfileActivity.class)).setup().get();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bundleErrorStillRevealsTheProfile() {
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        // The server answers the profile bundle with an error status; every other call goes through.
        OkHttpClient failing = NetworkClient.getClient().newBuilder().addInterceptor(chain ->
                chain.request().url().encodedPath().endsWith("/rpc/get_profile_bundle")
                        ? new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503)
                                .message("Service Unavailable").body(ResponseBody.create("{}", MediaType.get("application/json"))).build()
                        : chain.proceed(chain.request())).build();
        // Retrofit built on the failing client, with callbacks posted to the main looper so
        // answers arrive where until idles.
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", new Retrofit.Builder().baseUrl(RetrofitClient.BASE_URL)
                .client(failing).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build());
        // try keeps the failing instance from outliving this test if an assertion fails.
        try {
            UserProfileActivity a = openProfile("user_id", me.id);
            // The loading overlay hides although the bundle answered 503.
            until(() -> a.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
            // The background area still responds after the error and closes the screen.
            a.findViewById(R.id.backgroundClickArea).performClick();
            assertTrue(a.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        }
    }

    @Test
    public void rowReboundDuringAnImageLoadKeepsItsOwnMedia() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 300x200 PNG, so a late result would decode into a BitmapDrawable and fail the
        // assertion.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        storeFile("photo.png", "image/png", png.toByteArray());
        RecyclerView rv = documentRowAbove(STORAGE + "photo.png");
        UserProfilePostAdapter adapter = (UserProfilePostAdapter) rv.getAdapter();
        // The holder at position 0 shows the newer, document post.
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        ImageView preview = row.itemView.findViewById(R.id.ivMediaPreview);

        // The row takes the older post and, while its image loads, the document post again.
        adapter.onBindViewHolder(row, 1);
        // Rebinding back to the document post before the photo finishes loading.
        adapter.onBindViewHolder(row, 0);
        awaitGlide(STORAGE + "photo.png", preview);
        // The late photo result was not applied; the row keeps the document's picture.
        assertFalse(preview.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    @Config(shadows = {PostDetailActivityTest.ShadowPdfRenderer.class, PostDetailActivityTest.ShadowPdfPage.class})
    public void rowReboundDuringAPdfRenderKeepsItsOwnMedia() {
        // Minimal PDF bytes; rendering goes through the shadow classes of PostDetailActivityTest.
        storeFile("notes.pdf", "application/pdf", "%PDF-1.4\n1 0 obj <</Type /Page>> endobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        // The page's render waits for the test and, like the native one, goes on when interrupted.
        CountDownLatch rendering = new CountDownLatch(1), release = new CountDownLatch(1);
        // Runs on the render thread: signals that rendering began, then blocks until the test
        // releases it.
        PostDetailActivityTest.ShadowPdfPage.onRender = () -> {
            rendering.countDown();
            boolean interrupted = false;
            // Loops because await can be interrupted; the render keeps waiting for release
            // whatever happens.
            while (release.getCount() > 0) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            // Restores the interrupt flag once released, so the caller still sees the interruption
            // after the page is done.
            if (interrupted) Thread.currentThread().interrupt();
        };
        RecyclerView rv = documentRowAbove(STORAGE + "notes.pdf");
        UserProfilePostAdapter adapter = (UserProfilePostAdapter) rv.getAdapter();
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        ImageView preview = row.itemView.findViewById(R.id.ivMediaPreview);

        // The row takes the older post and, while its PDF page renders, the document post again.
        adapter.onBindViewHolder(row, 1);
        // Rebinding only after the older post's render has really started.
        StandIn.waitFor(() -> rendering.getCount() == 0);
        adapter.onBindViewHolder(row, 0);
        // The blocked render now finishes for a row that shows the document post again.
        release.countDown();
        File cache = ProfileScreens.app().getCacheDir();
        // The test takes the removal of every pdf_temp file in the cache as the sign that the
        // render work has ended.
        StandIn.waitFor(() -> cache.list((dir, name) -> name.startsWith("pdf_temp")).length == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The rendered page is saved under cache/pdf_previews; listFiles()[0] takes the first
        // saved file, and awaitGlide joins the row's load of it.
        awaitGlide(new File(cache, "pdf_previews").listFiles()[0], preview);
        assertFalse(preview.getDrawable() instanceof BitmapDrawable);
    }
}
