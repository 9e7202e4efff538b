/*
 * Exercises the post-creation screen as a signed-in, verified, second-year student in department
 * bca. Each test starts the activity with start, which waits for the loaded profile, fills fields
 * with type, picks categories with pick, attaches files through the TestFiles provider with
 * attach, and then taps post. The outcome is read from post, poll and storage rows through
 * StandIn, from the last toast, and from the activity's result code and finishing state. The PDF
 * test borrows PostDetailActivityTest's PdfRenderer shadows for the preview, and the image test
 * runs the crop activity by hand and feeds its result back.
 */
package com.app.campusconnect.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.app.campusconnect.R;
import com.app.campusconnect.testutil.StandIn;
import com.canhub.cropper.BitmapUtils;
import com.canhub.cropper.CropImageView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Job 18: creating a post (discussion, poll, PDF and cropped image attachments) and the category rules. */
@RunWith(RobolectricTestRunner.class)
public class CreatePostActivityTest {

    /**
     * Authority for TestFiles; attach registers the provider under it and builds content Uris with
     * it, so the two must match.
     */
    private static final String FILES = "com.app.campusconnect.test.files";
    /**
     * A one-page PDF: the shadow renderer's pattern matches /Type /Page once and skips /Type
     * /Pages.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
            + "2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj\n"
            + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 200 300]>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n";

    private Application app;
    private StandIn.User me;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        StandIn.reset();
        me = StandIn.signedIn("asha@campus.test", "Asha Rao");
        // The verification flag and department set here decide which categories the screen allows
        // and what start waits to see in the department field.
        StandIn.exec("UPDATE profiles SET student_verified = true, department = 'bca', year = 2 WHERE id = ?::uuid", me.id);
    }

    @Test
    public void verifiedStudentPostsDiscussionAndItIsApproved() {
        CreatePostActivity activity = start(new Intent(app, CreatePostActivity.class));
        type(activity, R.id.etPostTitle, "Exam tips");
        type(activity, R.id.etPostDescription, "Start with past papers.");
        type(activity, R.id.etTags, "exams, bca");
        activity.findViewById(R.id.postButton).performClick();

        // Polls until an approved post exists, which shows the insert and its review step both
        // completed.
        StandIn.waitFor(() -> !StandIn.rows("SELECT 1 FROM posts WHERE status = 'approved'").isEmpty());
        Map<String, Object> post = StandIn.rows("SELECT user_id, title, category, visibility, array_to_string(tags, ',') AS tags FROM posts").get(0);
        assertEquals(me.id, post.get("user_id"));
        assertEquals("Exam tips", post.get("title"));
        assertEquals("discussion", post.get("category"));
        assertEquals("public", post.get("visibility"));
        // Tags typed as "exams, bca" are stored without the space, so array_to_string joins them
        // as exams,bca.
        assertEquals("exams,bca", post.get("tags"));
        assertEquals("Post submitted for review.", lastToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pollPostStoresQuestionAndOptions() {
        CreatePostActivity activity = start(new Intent(app, CreatePostActivity.class));
        // Tapping the category field opens the picker sheet under the tag CategoryPicker.
        activity.findViewById(R.id.etCategory).performClick();
        pick(activity, "CategoryPicker", "Poll");
        // The poll fields show only once Poll is chosen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPoll).getVisibility());

        type(activity, R.id.etPostTitle, "Fest date");
        type(activity, R.id.etPollQuestion, "Which week suits you?");
        type(activity, R.id.etPollOption1, "First");
        type(activity, R.id.etPollOption2, "Second");
        type(activity, R.id.etPollOption3, "Third");
        activity.findViewById(R.id.postButton).performClick();

        // Both conditions are awaited, because the options and the approval may arrive in either
        // order.
        StandIn.waitFor(() -> StandIn.rows("SELECT 1 FROM poll_options").size() == 3
                && !StandIn.rows("SELECT 1 FROM posts WHERE status = 'approved'").isEmpty());
        Map<String, Object> poll = StandIn.rows("SELECT p.category, pl.question, pl.created_by FROM posts p JOIN polls pl ON pl.post_id = p.id").get(0);
        assertEquals("poll", poll.get("category"));
        assertEquals("Which week suits you?", poll.get("question"));
        assertEquals(me.id, poll.get("created_by"));
        // The feed shows options in id order (PollViewHolder).
        List<Map<String, Object>> options = StandIn.rows("SELECT option_text, position FROM poll_options ORDER BY id");
        assertEquals("First", options.get(0).get("option_text"));
        assertEquals("Third", options.get(2).get("option_text"));
        // Positions count from zero, so the third option has 2.
        assertEquals(2, options.get(2).get("position"));
        assertEquals("Poll created and submitted for review.", lastToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showcaseWithoutLinkStoresNoLink() {
        CreatePostActivity activity = start(new Intent(app, CreatePostActivity.class));
        activity.findViewById(R.id.etCategory).performClick();
        pick(activity, "CategoryPicker", "Project Showcase");
        type(activity, R.id.etPostTitle, "Campus map app");
        type(activity, R.id.etPostDescription, "Built over the break.");
        activity.findViewById(R.id.postButton).performClick();

        StandIn.waitFor(() -> !StandIn.rows("SELECT 1 FROM posts WHERE status = 'approved'").isEmpty());
        Map<String, Object> post = StandIn.rows("SELECT category, external_link FROM posts").get(0);
        assertEquals("project_showcase", post.get("category"));
        // An empty link field must be stored as NULL, not as an empty string.
        assertNull(post.get("external_link"));
    }

    @Test
    @Config(shadows = {PostDetailActivityTest.ShadowPdfRenderer.class, PostDetailActivityTest.ShadowPdfPage.class})
    public void pdfAttachmentIsUploadedWithPreview() throws IOException {
        CreatePostActivity activity = start(new Intent(app, CreatePostActivity.class));
        type(activity, R.id.etPostTitle, "Unit 3 notes");
        // ISO_8859_1 maps each character to one byte, so the bytes written are exactly the PDF
        // text.
        attach(activity, "notes.pdf", PDF.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("notes.pdf", ((TextView) activity.findViewById(R.id.tvSelectedFileName)).getText().toString());
        activity.findViewById(R.id.postButton).performClick();

        StandIn.waitFor(() -> !StandIn.rows("SELECT 1 FROM posts WHERE status = 'approved'").isEmpty());
        Map<String, Object> post = StandIn.rows("SELECT file_url, post_preview_url FROM posts").get(0);
        String fileUrl = (String) post.get("file_url");
        String previewUrl = (String) post.get("post_preview_url");
        // The stored file name is file_ plus digits plus the .pdf extension, in the public posts
        // bucket.
        assertTrue(fileUrl, fileUrl.matches("http://127\\.0\\.0\\.1:54321/storage/v1/object/public/posts/file_\\d+\\.pdf"));
        assertTrue(String.valueOf(previewUrl), previewUrl != null && previewUrl.matches(".*/storage/v1/object/public/posts/preview_\\d+\\.png"));
        // The storage path is the URL's last segment, which the query uses to find the object and
        // its content type.
        assertEquals("application/pdf", StandIn.rows("SELECT content_type FROM storage.objects WHERE bucket = 'posts' AND path = ?",
                fileUrl.substring(fileUrl.lastIndexOf('/') + 1)).get(0).get("content_type"));
        assertEquals("image/png", StandIn.rows("SELECT content_type FROM storage.objects WHERE bucket = 'posts' AND path = ?",
                previewUrl.substring(previewUrl.lastIndexOf('/') + 1)).get(0).get("content_type"));
    }

    @Test
    public void portraitImageIsCroppedAndPostedAsJpeg() throws Exception {
        // The JVM has no EGL for the cropper's texture-size probe: give it the size it falls back to.
        Field maxTextureSize = BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        maxTextureSize.setAccessible(true);
        // The field is static, so it is set with a null instance.
        maxTextureSize.setInt(null, 2048);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 200 by 400 portrait JPEG, written with ImageIO because no camera or gallery
        // exists here.
        ImageIO.write(new BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

        CreatePostActivity activity = start(new Intent(app, CreatePostActivity.class));
        type(activity, R.id.etPostTitle, "Lab photo");
        attach(activity, "tall.jpg", jpeg.toByteArray());
        // Attaching an image starts the crop screen for a result instead of attaching the file
        // directly.
        Intent cropRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PostImageCropActivity.class.getName(), cropRequest.getComponent().getClassName());

        PostImageCropActivity crop = Robolectric.buildActivity(PostImageCropActivity.class, cropRequest).setup().get();
        CropImageView cropView = crop.findViewById(R.id.cropImageView);
        // The cropped image is null until the crop view has loaded the picture, so it is polled
        // first.
        StandIn.waitFor(() -> cropView.getCroppedImage() != null);
        crop.findViewById(R.id.btnDone).performClick();
        StandIn.waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Returns the crop result to the create screen as the system would, keyed by the original
        // request intent.
        shadowOf(activity).receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        activity.findViewById(R.id.postButton).performClick();

        StandIn.waitFor(() -> !StandIn.rows("SELECT 1 FROM posts WHERE status = 'approved'").isEmpty());
        Map<String, Object> post = StandIn.rows("SELECT file_url, post_preview_url FROM posts").get(0);
        String fileUrl = (String) post.get("file_url");
        assertTrue(fileUrl, fileUrl.matches(".*/storage/v1/object/public/posts/file_\\d+\\.jpg"));
        // An image post uses the uploaded file itself as its preview.
        assertEquals(fileUrl, post.get("post_preview_url"));
        assertEquals("image/jpeg", StandIn.rows("SELECT content_type FROM storage.objects WHERE bucket = 'posts'").get(0).get("content_type"));
    }

    @Test
    public void categoryRulesFollowRoleAndVerification() throws Exception {
        // Built without setup, so no lifecycle runs; only the private rule method is called.
        CreatePostActivity activity = Robolectric.buildActivity(CreatePostActivity.class).get();
        // Arguments are the category, the role and two flags; the cases show the role is compared
        // without case, since Teacher passes for announcement, and a guest is refused even with
        // both flags true.
        Method allowed = CreatePostActivity.class.getDeclaredMethod("isCategoryAllowedForRole", String.class, String.class, boolean.class, boolean.class);
        allowed.setAccessible(true);

        assertTrue((boolean) allowed.invoke(activity, "notice", "campusconnect", false, false));
        assertTrue((boolean) allowed.invoke(activity, "announcement", "Teacher", true, false));
        assertFalse((boolean) allowed.invoke(activity, "project_showcase", "teacher", true, false));
        assertFalse((boolean) allowed.invoke(activity, "event", "teacher", false, false));
        assertTrue((boolean) allowed.invoke(activity, "poll", "teacher", false, false));
        assertTrue((boolean) allowed.invoke(activity, "study_material", "student", false, true));
        assertFalse((boolean) allowed.invoke(activity, "event", "student", false, true));
        // The same student and category pass above with the second flag true and fail here with it
        // false.
        assertFalse((boolean) allowed.invoke(activity, "study_material", "student", false, false));
        assertTrue((boolean) allowed.invoke(activity, "discussion", "student", false, false));
        assertFalse((boolean) allowed.invoke(activity, "discussion", "guest", true, true));
    }

    @Test
    public void emptyTitleIsRefused() {
        CreatePostActivity activity = start(new Intent(app, CreatePostActivity.class));
        type(activity, R.id.etPostDescription, "No title here");
        activity.findViewById(R.id.postButton).performClick();
        // Idling lets the click's validation run before the error is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // String.valueOf turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals("Title is required", String.valueOf(((TextInputLayout) activity.findViewById(R.id.layoutTitle)).getError()));
        assertFalse(activity.isFinishing());
        assertTrue(StandIn.rows("SELECT 1 FROM posts").isEmpty());
    }

    // ── Helpers ─────────────────────────────────────────────────

    /** Starts the screen as its callers do and waits until the profile (role, department) is loaded. */
    private CreatePostActivity start(Intent intent) {
        CreatePostActivity activity = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        // BCA is how department bca from setUp appears, so seeing it marks the profile as loaded
        // before any posting.
        StandIn.waitFor(() -> "BCA".equals(((TextView) activity.findViewById(R.id.spinnerDepartment)).getText().toString()));
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the row showing label in the picker sheet shown under tag. */
    private static void pick(CreatePostActivity activity, String tag, String label) {
        // Idling first commits the sheet's fragment transaction so findFragmentByTag can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SelectionBottomSheetFragment sheet = (SelectionBottomSheetFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ViewGroup rows = sheet.requireView().findViewById(R.id.optionsContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Every row whose text matches is clicked; if none match, nothing is clicked and the
            // test's later checks fail.
            if (label.equals(((TextView) row.findViewById(R.id.tvOptionText)).getText().toString())) row.performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Attaches a file as a document picker would: the add button's request answered with a content Uri. */
    private void attach(CreatePostActivity activity, String name, byte[] data) throws IOException {
        Robolectric.setupContentProvider(TestFiles.class, FILES);
        // The file goes in the cache folder, where TestFiles looks it up by the Uri's last path
        // segment.
        Files.write(new File(app.getCacheDir(), name).toPath(), data);
        activity.findViewById(R.id.addButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The answer's Uri ends in name, so TestFiles resolves it to the file just written.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + FILES + "/" + name)));
    }

    private static String lastToast() {
        // The app's toasts use a custom view, so the text is read from its text view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** Serves files of the app's cache folder with their name, size and type, as a document picker's provider does. */
    public static class TestFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public String getType(Uri uri) {
            // The type comes only from the extension: any path not ending in .pdf is reported as
            // image/jpeg.
            return uri.getPath().endsWith(".pdf") ? "application/pdf" : "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // One row with the display name and byte size, the two columns a picker result is
            // queried for.
            cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
