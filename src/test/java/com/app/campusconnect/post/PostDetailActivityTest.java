/*
 * Runs the post detail screen against rows written straight into the database. setUp signs up an
 * author and signs in a separate viewer, and post inserts a post by the author titled Week 3
 * notes. open or start then launches the activity and waits until that title shows, which marks
 * the post as loaded. Each test taps a control, polls with until for the stored rows and the view
 * to agree, and often finishes the screen to check the result intent the feed would read. storePdf
 * puts attachments in storage, and the nested shadows replace PdfRenderer so pages can be counted
 * and drawn on the JVM.
 */
package com.app.campusconnect.post;

import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.post.model.Post;
import com.app.campusconnect.testutil.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/**
 * Jobs 8-17 through the post detail screen, started as its callers start it: like, save, follow,
 * comment, edit and delete a comment, vote, share, download and open attachments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostDetailActivityTest.ShadowPdfRenderer.class, PostDetailActivityTest.ShadowPdfPage.class})
public class PostDetailActivityTest {

    // Public URL prefix of the posts bucket; storePdf's object and the expected download and
    // viewer URLs are built from it.
    private static final String STORAGE = StandIn.URL + "storage/v1/object/public/posts/";
    /** A two-page PDF, stored in the stand-in's storage by the attachment tests. */
    private static final String PDF = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
            + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
            + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 200 300]>> endobj\n"
            + "4 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 200 300]>> endobj\n"
            + "trailer <</Root 1 0 R>>\n%%EOF\n";

    private final Context app = RuntimeEnvironment.getApplication();
    private StandIn.User author;
    private StandIn.User viewer;

    @Before
    public void setUp() {
        StandIn.reset();
        author = StandIn.signUp("asha@campus.test", "secret123", "Asha Rao", "student");
        // Signed in last, so the screen acts as the viewer and the post stays someone else's.
        viewer = StandIn.signedIn("vik@campus.test", "Vik Sen");
    }

    @Test
    public void likeThenUnlike() {
        String id = post("discussion", null);
        PostDetailActivity a = open(id);

        a.findViewById(R.id.btnLike).performClick();
        until(() -> count("post_likes", id) == 1);
        assertEquals("1", text(a, R.id.tvLikeCount));

        a.findViewById(R.id.btnLike).performClick();
        until(() -> count("post_likes", id) == 0);
        assertEquals("0", text(a, R.id.tvLikeCount));

        // What the feed receives on return
        a.finish();
        Intent result = shadowOf(a).getResultIntent();
        // The defaults are the opposite of the expected values, so a missing extra fails the
        // check.
        assertEquals(false, result.getBooleanExtra("like_state", true));
        assertEquals(0, result.getIntExtra("like_count", -1));
    }

    @Test
    public void saveOrLikeFromTheFeedKeepsTheOtherCountsOnReturn() {
        String id = post("discussion", null);
        // A like and a save by the author make both counts start at 1 before the viewer acts.
        StandIn.exec("INSERT INTO post_likes (post_id, user_id) VALUES (?, ?)", id, author.id);
        StandIn.exec("INSERT INTO post_saves (post_id, user_id) VALUES (?, ?)", id, author.id);
        shadowOf((Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.rvFeed);

        // Save, unsave and save again: the row's like count stays
        PostDetailActivity a = fromFeed(main, feed);
        // 1 is the author's save seeded above.
        assertEquals("1", text(a, R.id.tvSaveCount));
        a.findViewById(R.id.btnSave).performClick();
        until(() -> count("post_saves", id) == 2);
        assertEquals("2", text(a, R.id.tvSaveCount));
        a.findViewById(R.id.btnSave).performClick();
        until(() -> count("post_saves", id) == 1);
        assertEquals("1", text(a, R.id.tvSaveCount));
        a.findViewById(R.id.btnSave).performClick();
        until(() -> count("post_saves", id) == 2);
        backToFeed(main, a);
        // The post is read at feed position 2, the same row fromFeed taps.
        until(() -> "2".equals(text(row(feed, 2), R.id.tvSaveCount)));
        // The seeded like is still counted, so returning from a save did not reset the like count.
        assertEquals("1", text(row(feed, 2), R.id.tvLikeCount));

        // Like only: the row's save count stays
        a = fromFeed(main, feed);
        a.findViewById(R.id.btnLike).performClick();
        until(() -> count("post_likes", id) == 2);
        backToFeed(main, a);
        until(() -> "2".equals(text(row(feed, 2), R.id.tvLikeCount)));
        // The save count of 2 from the first round is still shown after a like-only visit.
        assertEquals("2", text(row(feed, 2), R.id.tvSaveCount));
    }

    /** Taps the post's title in the feed and starts the detail screen it asks for. */
    private PostDetailActivity fromFeed(MainActivity main, RecyclerView feed) {
        // The row may not be bound yet, so the wait comes before the tap.
        until(() -> row(feed, 2) != null);
        row(feed, 2).findViewById(R.id.tvPostTitle).performClick();
        // The intent the feed asked for is reused, so the screen starts with exactly what the feed
        // passes.
        return start(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    /** Leaves the detail screen and hands its result to the feed. */
    private static void backToFeed(MainActivity main, PostDetailActivity a) {
        a.finish();
        // The screen's own intent is passed as the request, so the feed matches the result to its
        // pending request.
        shadowOf(main).receiveResult(a.getIntent(), Activity.RESULT_OK, shadowOf(a).getResultIntent());
    }

    @Test
    public void followTheAuthor() {
        PostDetailActivity a = open(post("discussion", null));

        a.findViewById(R.id.llFollowButton).performClick();
        until(() -> !StandIn.rows("SELECT 1 FROM follows WHERE follower_id = ? AND following_id = ?", viewer.id, author.id).isEmpty());
        assertEquals("Following", text(a, R.id.tvFollowText));
    }

    @Test
    public void commentIsStoredAndShown() {
        String id = post("discussion", null);
        PostDetailActivity a = open(id);

        ((EditText) a.findViewById(R.id.etComment)).setText("Thanks, very clear");
        a.findViewById(R.id.btnSend).performClick();
        // rowText gives null until the row is bound, so the equals check keeps polling rather than
        // failing.
        until(() -> "Thanks, very clear".equals(rowText(a, 0, R.id.tvCommentText)));
        assertEquals("Vik Sen", rowText(a, 0, R.id.tvCommentUser));
        // With one comment the header uses the singular form.
        assertEquals("1 comment", text(a, R.id.tvCommentCountHeader));
        assertEquals(1, count("comments", id));

        // What the feed receives on return
        a.finish();
        // The Post extra carries the updated comment count back to the feed.
        assertEquals(1, ((Post) shadowOf(a).getResultIntent().getSerializableExtra("post")).getCommentCount());
    }

    @Test
    public void editAndDeleteOwnCommentOnly() {
        String id = post("discussion", null);
        // The author's comment is a minute older, so it sorts first: row 0 is the author's and row
        // 1 the viewer's.
        StandIn.exec("INSERT INTO comments (post_id, user_id, comment, created_at) VALUES (?, ?, 'Nice', now() - interval '1 minute')", id, author.id);
        StandIn.exec("INSERT INTO comments (post_id, user_id, comment) VALUES (?, ?, 'Frist!')", id, viewer.id);
        PostDetailActivity a = open(id);
        until(() -> "Frist!".equals(rowText(a, 1, R.id.tvCommentText)));
        // Edit and delete are hidden on another user's comment.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.btnEditComment).getVisibility());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.btnDeleteComment).getVisibility());

        // Edit puts the old text in the input; sending then changes the stored comment rather than
        // adding one, which the count of 2 confirms.
        row(a, 1).findViewById(R.id.btnEditComment).performClick();
        EditText input = a.findViewById(R.id.etComment);
        assertEquals("Frist!", input.getText().toString());
        input.setText("First!");
        a.findViewById(R.id.btnSend).performClick();
        until(() -> "First!".equals(rowText(a, 1, R.id.tvCommentText)));
        assertEquals(1, StandIn.rows("SELECT 1 FROM comments WHERE comment = 'First!'").size());

        // A blank comment is not sent
        input.setText("   ");
        a.findViewById(R.id.btnSend).performClick();
        until(() -> true);
        assertEquals(2, count("comments", id));

        row(a, 1).findViewById(R.id.btnDeleteComment).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ((RecyclerView) a.findViewById(R.id.rvComments)).getAdapter().getItemCount() == 1);
        assertEquals(1, count("comments", id));
        assertEquals("Nice", rowText(a, 0, R.id.tvCommentText));
    }

    @Test
    public void voteThenChangeTheVote() {
        String id = post("poll", null);
        String poll = (String) StandIn.rows("INSERT INTO polls (post_id, question) VALUES (?, 'Tea or coffee?') RETURNING id", id).get(0).get("id");
        // The two options are given positions 0 and 1.
        StandIn.exec("INSERT INTO poll_options (poll_id, option_text, position) VALUES (?, 'Tea', 0), (?, 'Coffee', 1)", poll, poll);
        PostDetailActivity a = open(id);

        option(a, "Tea").performClick();
        // The label has no singular form, so one vote shows as "1 votes".
        until(() -> "1 votes".equals(optionText(a, "Tea", R.id.tvOptionVotes)));
        assertEquals("Tea", vote(poll));

        // Changing the vote moves it: Tea falls back to 0, Coffee has 1 and the total stays 1.
        option(a, "Coffee").performClick();
        until(() -> "1 votes".equals(optionText(a, "Coffee", R.id.tvOptionVotes)));
        assertEquals("0 votes", optionText(a, "Tea", R.id.tvOptionVotes));
        assertEquals("Coffee", vote(poll));
        assertEquals("1 votes", text(a, R.id.tvTotalVotes));

        a.finish();
        Post back = (Post) shadowOf(a).getResultIntent().getSerializableExtra("post");
        // Exactly one option in the returned poll is marked as voted, and it is Coffee.
        assertEquals(1, back.getPoll().options.stream().filter(o -> o.has_voted && "Coffee".equals(o.option_text)).count());
    }

    @Test
    public void shareSendsTheLink() {
        String id = post("discussion", null);
        PostDetailActivity a = open(id);

        a.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // endsWith allows any text before the link, as long as it ends with this post's id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://app.example/p/" + id));
    }

    @Test
    public void downloadStudyMaterial() {
        String id = post("study_material", storePdf());
        PostDetailActivity a = open(id);

        a.findViewById(R.id.btnDownload).performClick();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The download request targets the stored file URL.
        assertEquals(STORAGE + "notes.pdf", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
        until(() -> count("post_downloads", id) == 1);
        // After one download the metadata line ends with the singular form.
        until(() -> text(a, R.id.tvAcademicMetadata).endsWith("1 download"));

        // A post without a title downloads too
        StandIn.exec("UPDATE posts SET title = NULL WHERE id = ?", id);
        // Started without start, since start waits for a title that is now NULL.
        PostDetailActivity b = Robolectric.buildActivity(PostDetailActivity.class, new Intent(app, PostDetailActivity.class).putExtra("post_id", id)).setup().get();
        until(() -> text(b, R.id.tvAcademicMetadata).endsWith("1 download"));
        // and three others download it after the screen has loaded, which the count keeps.
        StandIn.exec("UPDATE posts SET download_count = 4 WHERE id = ?", id);
        b.findViewById(R.id.btnDownload).performClick();
        assertEquals(2, shadowOf(manager).getRequestCount());
        until(() -> count("post_downloads", id) == 2);
        until(() -> text(b, R.id.tvAcademicMetadata).endsWith("5 downloads"));
        assertEquals(5, StandIn.rows("SELECT download_count FROM posts WHERE id = ?", id).get(0).get("download_count"));
    }

    @Test
    public void leavingWhileThePdfPreviewLoadsLeavesNoTempFile() throws Exception {
        String id = post("discussion", storePdf());
        CountDownLatch left = new CountDownLatch(1);
        // Every request through this client blocks until the test counts the latch down.
        OkHttpClient held = new OkHttpClient.Builder().addInterceptor(chain -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build();
        ActivityController<PostDetailActivity> screen = Robolectric.buildActivity(PostDetailActivity.class, new Intent(app, PostDetailActivity.class).putExtra("post_id", id));
        // Set before setup so that the screen's first fetch already goes through the blocking
        // client.
        ReflectionHelpers.setField(screen.get(), "okHttpClient", held);
        screen.setup();
        // One running call means the preview download is in flight and held.
        until(() -> held.dispatcher().runningCallsCount() == 1);

        // The screen is torn down while the download is still blocked.
        screen.pause().stop().destroy();
        // Releasing the latch lets the request finish after the screen is gone.
        left.countDown();
        until(() -> held.dispatcher().runningCallsCount() == 0);
        // No file whose name starts with preview may remain in the cache folder.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("preview")).length);
    }

    @Test
    public void openPdfAttachmentShowsItsPages() {
        PostDetailActivity a = open(post("discussion", storePdf()));

        a.findViewById(R.id.ivMediaPreview).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(STORAGE + "notes.pdf", intent.getStringExtra("pdf_url"));

        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        RecyclerView pages = viewer.findViewById(R.id.rvPdfPages);
        until(() -> pages.findViewHolderForAdapterPosition(0) != null);
        // Two pages, as counted from the stored PDF by the shadow renderer.
        assertEquals(2, pages.getAdapter().getItemCount());
        // The page bitmap is blank, but a drawable must still be set.
        assertNotNull(((ImageView) pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivPage)).getDrawable());
    }

    @Test
    public void openImageAttachment() {
        // The URL only has to end in an image extension; no stored object is needed for this test.
        PostDetailActivity a = open(post("discussion", STORAGE + "board.png"));

        a.findViewById(R.id.ivMediaPreview).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(STORAGE + "board.png", intent.getStringExtra("image_url"));
        assertNotNull(Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get().findViewById(R.id.ivFullImage));
    }

    @Test
    public void guestLikeAsksToSignInAndStoresNothing() {
        // Clearing the session makes the viewer a guest.
        new com.app.campusconnect.utils.TokenManager(app).clearSession();
        String id = post("discussion", null);
        PostDetailActivity a = open(id);
        assertEquals(View.GONE, a.findViewById(R.id.comment_input_bar).getVisibility());

        a.findViewById(R.id.btnLike).performClick();
        // The sign-in dialog is recognised by its login button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_login));
        until(() -> true);
        assertEquals(0, count("post_likes", id));
        assertEquals("0", text(a, R.id.tvLikeCount));
    }

    // ── Helpers ──────────────────────────────────────────────────

    private String post(String category, String fileUrl) {
        // The category argument fills both the category and type columns.
        return (String) StandIn.rows("INSERT INTO posts (user_id, title, content, category, type, file_url)"
                + " VALUES (?, 'Week 3 notes', 'Read before Monday', ?, ?, ?) RETURNING id", author.id, category, category, fileUrl)
                .get(0).get("id");
    }

    private String storePdf() {
        // The bytes are passed as a single parameter for the data column.
        StandIn.exec("INSERT INTO storage.objects (bucket, path, content_type, data) VALUES ('posts', 'notes.pdf', 'application/pdf', ?)",
                (Object) PDF.getBytes(StandardCharsets.ISO_8859_1));
        return STORAGE + "notes.pdf";
    }

    /** Opens the post by id, as saved posts, notifications and links do. */
    private PostDetailActivity open(String id) {
        return start(new Intent(app, PostDetailActivity.class).putExtra("post_id", id));
    }

    private PostDetailActivity start(Intent intent) {
        PostDetailActivity a = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        // The title showing marks the post as loaded.
        until(() -> "Week 3 notes".equals(text(a, R.id.tvPostTitle)));
        return a;
    }

    private static long count(String table, String postId) {
        // The table name is joined into the SQL; count(*) comes back as a Long, hence the cast.
        return (Long) StandIn.rows("SELECT count(*) AS n FROM " + table + " WHERE post_id = ?", postId).get(0).get("n");
    }

    private static String vote(String pollId) {
        // Reads the first vote row of the poll; the tests hold at most one.
        return (String) StandIn.rows("SELECT o.option_text FROM poll_votes v JOIN poll_options o ON o.id = v.option_id"
                + " WHERE v.poll_id = ?", pollId).get(0).get("option_text");
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(PostDetailActivity a, int position) {
        return row(a.findViewById(R.id.rvComments), position);
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        // Null when the position has no bound view yet, which lets callers poll.
        return h == null ? null : h.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String rowText(PostDetailActivity a, int position, int textId) {
        View row = row(a, position);
        return row == null ? null : ((TextView) row.findViewById(textId)).getText().toString();
    }

    private static View option(PostDetailActivity a, String label) {
        ViewGroup options = a.findViewById(R.id.llOptionsContainer);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.tvOptionText)).getText().toString())) return row;
        }
        // Fails at once with the missing label rather than returning null.
        throw new AssertionError("no option " + label);
    }

    private static String optionText(PostDetailActivity a, String label, int textId) {
        return ((TextView) option(a, label).findViewById(textId)).getText().toString();
    }

    // ── PdfRenderer for Robolectric, which has no native PDF library ──

    /** Counts the pages of the real file; the pages themselves are drawn blank. */
    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        /**
         * The real renderer is kept so openPage can pass it to the Page constructor.
         */
        @RealObject private PdfRenderer real;
        private int pageCount;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
                // Counts /Type /Page entries; \b stops /Type /Pages from matching, so the two-page
                // PDF gives 2 and the one-page PDF gives 1.
                Matcher m = Pattern.compile("/Type\\s*/Page\\b").matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                while (m.find()) pageCount++;
            }
        }

        @Implementation
        protected int getPageCount() {
            return pageCount;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a Page through its non-public constructor, which ShadowPdfPage replaces with
            // an empty one.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    /** A blank 200 x 300 page; a test may set what its render does. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPdfPage {
        /**
         * Static, so one value serves every page rendered.
         */
        public static Runnable onRender = () -> { };

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            // Matches the 200 by 300 MediaBox of the test PDFs.
            return 200;
        }

        @Implementation
        protected int getHeight() {
            return 300;
        }

        @Implementation
        protected void render(android.graphics.Bitmap destination, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) {
            // Draws nothing, so the destination bitmap stays as it was created; only onRender
            // runs.
            onRender.run();
        }

        @Implementation
        protected void close() {
        }
    }
}
