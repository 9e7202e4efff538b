/*
 * Drives MainActivity under Robolectric against a database seeded with SQL through StandIn. It
 * then reads the feed RecyclerView, dialogs, toasts and started intents to check what the screen
 * shows and does. Each test seeds rows, opens the activity with open(), and waits with feed() or
 * until() because loading finishes asynchronously. Feed positions 0 and 1 hold two hub rows, so
 * the first post sits at position 2 and every expected item count is posts plus two. setUp resets
 * state and signs up Ana as the author of the seeded posts, and viewer() signs in Ben wherever a
 * test needs a signed-in reader.
 */
package com.app.campusconnect.main;

import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.auth.LoginActivity;
import com.app.campusconnect.exam.ExamModeActivity;
import com.app.campusconnect.post.PostDetailActivity;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.testutil.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 4, 6, 7, 49, 56 and 60 and the double-back exit: the feed screen as the splash opens it;
 * jobs 12, 13 and 20 from its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * Author of the posts and polls the helpers insert; recreated for each test in setUp.
     */
    private StandIn.User ana;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the activity finds the notification permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Clears what earlier tests left behind; it runs before signUp so that Ana's new account
        // is not wiped.
        StandIn.reset();
        ana = StandIn.signUp("ana@campus.test", "secret123", "Ana Sen", "student");
    }

    @Test
    public void feedListsPostsInOrderAndLoadsTheNextPageOnScroll() {
        // minutesAgo 1 to 25 makes Post 1 the newest. 25 posts plus 2 hubs would be 27 items, yet
        // only 22 appear at first, so the first page holds 20 posts.
        for (int i = 1; i <= 25; i++) post("Post " + i, "bca", i);
        String newest = id("Post 1");
        StandIn.User ben = viewer();
        // Likes from Ana and Ben and one comment from Ben give the newest post the expected counts
        // of 2 and 1.
        StandIn.exec("INSERT INTO post_likes (post_id, user_id) VALUES (?, ?), (?, ?)", newest, ana.id, newest, ben.id);
        StandIn.exec("INSERT INTO comments (post_id, user_id, comment) VALUES (?, ?, 'Nice')", newest, ben.id);

        MainActivity main = open(new Intent());
        // 22 = 2 hub rows + a first page of 20 posts.
        RecyclerView rv = feed(main, 22);
        View first = row(rv, 2);
        assertEquals("Post 1", text(first, R.id.tvPostTitle));
        assertEquals("Ana Sen", text(first, R.id.tvUserName));
        assertEquals("2", text(first, R.id.tvLikeCount));
        assertEquals("1", text(first, R.id.tvCommentCount));
        assertEquals("Post 2", text(row(rv, 3), R.id.tvPostTitle));

        // Scrolling to the last loaded item fetches the next page; 27 = 2 hubs + all 25 posts.
        rv.scrollToPosition(21);
        feed(main, 27);
        assertEquals("Post 25", text(row(rv, 26), R.id.tvPostTitle));
    }

    @Test
    public void departmentFilterAndSortChangeTheFeed() {
        // Ages of 1, 2 and 3 minutes make BCA new the newest post; only the other two get a like
        // from Ben.
        post("BCA new", "bca", 1);
        post("MCA liked", "mca", 2);
        post("BCA liked", "bca", 3);
        StandIn.User ben = viewer();
        StandIn.exec("INSERT INTO post_likes (post_id, user_id) VALUES (?, ?)", id("MCA liked"), ben.id);
        StandIn.exec("INSERT INTO post_likes (post_id, user_id) VALUES (?, ?)", id("BCA liked"), ben.id);
        MainActivity main = open(new Intent());
        // 5 = 2 hubs + 3 posts before any filter is applied.
        RecyclerView rv = feed(main, 5);

        // Opens the filter sheet; the switch, the BCA department and the Most Liked sort are all
        // set on its views before Apply.
        main.findViewById(R.id.filter_icon).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.switch_intelligent_filter)).performClick();
        ((AutoCompleteTextView) sheet.findViewById(R.id.auto_department)).setText("BCA", false);
        ((AutoCompleteTextView) sheet.findViewById(R.id.auto_sort)).setText("Most Liked", false);
        // Apply reloads the feed. 4 = 2 hubs + the two BCA posts, and Most Liked puts BCA liked
        // ahead of the newer BCA new.
        sheet.findViewById(R.id.btn_apply).performClick();

        until(() -> rv.getAdapter().getItemCount() == 4 && rv.isShown());
        assertEquals("BCA liked", text(row(rv, 2), R.id.tvPostTitle));
        assertEquals("BCA new", text(row(rv, 3), R.id.tvPostTitle));
    }

    @Test
    public void guestSeesTheFeedAndTheSignInPrompt() {
        post("Open day", "bca", 1);
        MainActivity main = open(new Intent());
        RecyclerView rv = feed(main, 3);
        assertEquals("Open day", text(row(rv, 2), R.id.tvPostTitle));
        // Without viewer() no session exists, so the guest sign-up container shows alongside the
        // feed.
        assertTrue(main.findViewById(R.id.nav_signup_container).isShown());

        // The sign-in prompt appears only after loading, hence the wait; its login button must
        // start LoginActivity.
        until(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenThePostAndTheProfile() {
        post("Open day", "bca", 1);
        // Each link is resolved to MainActivity through the package manager, and MainActivity must
        // pass it on: an https /p/ path goes to post detail with the id.
        Intent started = shadowOf(open(link("https://share.example/p/" + id("Open day")))).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id("Open day"), started.getStringExtra("post_id"));

        started = shadowOf(open(link("https://share.example/u/Ana_Sen"))).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), started.getComponent().getClassName());
        // The https /u/ path delivers the name lowercased (Ana_Sen becomes ana_sen), while the
        // custom-scheme profile link below keeps its case.
        assertEquals("ana_sen", started.getStringExtra("username"));

        // Custom-scheme links carry an extra x segment before the id or name, and only the id or
        // name must reach the started screen.
        started = shadowOf(open(link("campusconnect://post/x/" + id("Open day")))).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id("Open day"), started.getStringExtra("post_id"));

        started = shadowOf(open(link("campusconnect://profile/x/Ana_Sen"))).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Ana_Sen", started.getStringExtra("username"));
    }

    @Test
    public void activeExamConfigForTheUsersSemesterShowsThePrompt() {
        StandIn.User ben = viewer();
        // A year-2 BCA student; the exam_config row targets bca semester 4, the semester the
        // started intent reports for this student.
        StandIn.exec("UPDATE profiles SET department = 'BCA', year = 2 WHERE id = ?", ben.id);
        // A schedule two days and one hour ahead makes the countdown's day field read 02.
        StandIn.exec("INSERT INTO exam_config (exam_type, department, semester, show_dialog, dialog_title, schedule_at)"
                + " VALUES ('midsem', 'bca', 4, true, 'Mid-terms', now() + interval '2 days 1 hour')");
        MainActivity main = open(new Intent());

        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Mid-terms", text(dialog.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("02", text(dialog.getWindow().getDecorView(), R.id.tvTimerDays));
        // The exam-mode button passes the department as stored on the profile (BCA, not bca), the
        // semester and the exam type.
        dialog.findViewById(R.id.btnEnterExamMode).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ExamModeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("BCA", started.getStringExtra("department"));
        assertEquals(4, started.getIntExtra("semester", 0));
        assertEquals("midsem", started.getStringExtra("exam_type"));
    }

    @Test
    public void activeAnnouncementShowsOnce() {
        post("Open day", "bca", 1);
        viewer();
        // The 1440-minute interval means a second open within the same test falls inside it.
        StandIn.exec("INSERT INTO announcements (title, description, button_text, show_interval_minutes)"
                + " VALUES ('Fest week', 'Join us', 'OK', 1440)");
        open(new Intent());
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Fest week", text(shown.getWindow().getDecorView(), R.id.announcementTitle));
        shown.findViewById(R.id.dismissButton).performClick();
        assertFalse(shown.isShowing());

        // The second open loads the feed but shows no new dialog, so the latest dialog is still
        // the one dismissed above.
        feed(open(new Intent()), 3);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        viewer();
        MainActivity main = open(new Intent());
        // The first back press only shows the toast and keeps the activity; a second press right
        // after finishes it.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press again to exit", text(ShadowToast.getLatestToast().getView(), R.id.text));
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rotationWhileTheProfileLoadsKeepsTheFeed() {
        StandIn.User ben = viewer();
        // Gives Ben an avatar under the public avatars path, so the profile he loads has an image.
        StandIn.exec("UPDATE profiles SET avatar_url = ? WHERE id = ?", StandIn.URL + "storage/v1/object/public/avatars/ben.png", ben.id);
        post("Open day", "bca", 1);
        // The first instance's profile answer arrives after the rotation destroyed it
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
                .create().start().resume().recreate().visible().get();
        // The recreated instance must still fill its feed: 3 = 2 hubs + one post.
        assertEquals("Open day", text(row(feed(main, 3), 2), R.id.tvPostTitle));
    }

    @Test
    public void downloadFromTheFeedAddsToTheStoredCount() {
        viewer();
        StandIn.exec("INSERT INTO posts (user_id, title, content, category, file_url) VALUES (?, 'Notes', 'Body',"
                + " 'study_material', ?)", ana.id, StandIn.URL + "storage/v1/object/public/posts/notes.txt");
        // The feed loads before the count changes in the database, so the row holds an outdated
        // count.
        RecyclerView rv = feed(open(new Intent()), 3);
        // Two others download it after the feed has loaded
        StandIn.exec("UPDATE posts SET download_count = 2");

        // The click must add one to the stored count (2 becomes 3), not to the value the row
        // loaded with, and the row's metadata must show the new total.
        row(rv, 2).findViewById(R.id.btnDownload).performClick();
        // Lets pending background work finish before the database is read.
        StandIn.settle();
        assertEquals(3, StandIn.rows("SELECT download_count FROM posts").get(0).get("download_count"));
        assertTrue(text(row(rv, 2), R.id.tvAcademicMetadata).endsWith("3 downloads"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aPostThatComesBackOnTheNextPageShowsItsNewTitle() {
        // Most liked first: Liked 1-18, Hot and Last liked have a like each, the two Quiet ones none.
        // The tall screen keeps Hot's row shown while the next page loads.
        for (int i = 1; i <= 18; i++) post("Liked " + i, "bca", i);
        // Hot is 30 minutes old. With likes on every post except the Quiet ones, Most Liked fills
        // the first page of 20 with Liked 1-18, Hot and Last liked.
        post("Hot", "bca", 30);
        post("Last liked", "bca", 40);
        post("Quiet 1", "bca", 50);
        post("Quiet 2", "bca", 60);
        StandIn.exec("INSERT INTO post_likes (post_id, user_id) SELECT id, ? FROM posts WHERE title NOT LIKE 'Quiet%'", ana.id);
        viewer();
        // The saved sort preference is read when the activity starts, so the very first load is
        // already ordered by likes.
        app.getSharedPreferences("FilterPrefs", 0).edit().putString("selectedSort", "Most Liked").commit();
        MainActivity main = open(new Intent());
        // 22 = 2 hubs + 20 posts, which leaves the two Quiet posts for the next page.
        RecyclerView rv = feed(main, 22);

        // Hot loses its like and is retitled, so the next page brings it again
        StandIn.exec("DELETE FROM post_likes WHERE post_id = ?", id("Hot"));
        StandIn.exec("UPDATE posts SET title = 'Hot take' WHERE title = 'Hot'");
        rv.scrollToPosition(21);
        // 24 = 2 hubs + 22 distinct posts, so the returning Hot adds no second row. Its existing
        // row at position 20 shows the new title and zero likes.
        feed(main, 24);
        assertEquals("0", text(row(rv, 20), R.id.tvLikeCount));
        assertEquals("Hot take", text(row(rv, 20), R.id.tvPostTitle));
    }

    @Test
    public void aVoteTheServerRefusesLeavesThePollUnvoted() {
        StandIn.User ben = viewer();
        String poll = poll("Tea or coffee?", 1);
        RecyclerView rv = feed(open(new Intent()), 3);
        // Coffee was chosen elsewhere after the feed loaded, so a vote for Tea is refused
        StandIn.exec("INSERT INTO poll_votes (poll_id, option_id, user_id)"
                + " SELECT poll_id, id, ? FROM poll_options WHERE option_text = 'Coffee'", ben.id);

        // The row still shows the poll as unvoted, so Tea can be clicked; the vote is refused
        // because Ben already voted Coffee.
        option(row(rv, 2), "Tea").performClick();
        StandIn.settle();
        // The stored vote stays Coffee, and the hidden Tea count shows the row went back to its
        // unvoted look.
        assertEquals("Coffee", vote(poll));
        assertEquals(View.GONE, option(row(rv, 2), "Tea").findViewById(R.id.tvOptionVotes).getVisibility());
    }

    @Test
    public void votesLandOnTheirPollWhenTheRowShowsAnotherMeanwhile() {
        viewer();
        String first = poll("Poll 1", 1);
        for (int i = 2; i <= 8; i++) poll("Poll " + i, i);
        // 10 = 2 hubs + 8 polls; Poll 1 is the newest, at position 2.
        RecyclerView rv = feed(open(new Intent()), 10);

        // Each answer arrives after the row was scrolled away and bound to another poll
        option(row(rv, 2), "Tea").performClick();
        // Scrolling far away recycles the row for another poll before settle() lets the vote's
        // answer arrive.
        rv.scrollBy(0, 100000);
        StandIn.settle();
        assertEquals("Tea", vote(first));
        // Back at position 2, Poll 1 shows the vote it received even though its row was bound
        // elsewhere when the answer came.
        assertEquals("1 votes", text(option(row(rv, 2), "Tea"), R.id.tvOptionVotes));

        // Switching to Coffee moves the single vote, leaving Coffee at 1 and Tea at 0.
        option(row(rv, 2), "Coffee").performClick();
        rv.scrollBy(0, 100000);
        StandIn.settle();
        assertEquals("Coffee", vote(first));
        assertEquals("1 votes", text(option(row(rv, 2), "Coffee"), R.id.tvOptionVotes));
        assertEquals("0 votes", text(option(row(rv, 2), "Tea"), R.id.tvOptionVotes));
    }

    @Test
    public void deletingRemovesThatPostWhenItsRowShowsAnotherMeanwhile() {
        StandIn.User ben = viewer();
        // 21 posts by Ben with Post 1 the newest; 22 = 2 hubs + a first page of 20, which leaves
        // Post 21 for page two.
        for (int i = 1; i <= 21; i++) {
            StandIn.exec("INSERT INTO posts (user_id, title, content, category, created_at)"
                    + " VALUES (?, ?, 'Body', 'discussion', now() - ? * interval '1 minute')", ben.id, "Post " + i, i);
        }
        MainActivity main = open(new Intent());
        RecyclerView rv = feed(main, 22);

        // The answer arrives after the row was scrolled away and bound to another post
        row(rv, 2).findViewById(R.id.btnMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeletePost).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        // Scrolling away before settle() recycles the row, yet the delete must still hit Post 1.
        rv.scrollBy(0, 3000);
        StandIn.settle();
        assertTrue(StandIn.rows("SELECT 1 FROM posts WHERE title = 'Post 1'").isEmpty());
        // 21 = 22 minus the deleted post, so Post 2 to Post 8 now fill positions 2 to 8.
        feed(main, 21);
        for (int i = 2; i <= 8; i++) assertEquals("Post " + i, text(row(rv, i), R.id.tvPostTitle));

        // The next page does not bring it back
        rv.scrollToPosition(20);
        // Page two is fetched after the deletion, yet 22 = 2 hubs + Post 2 to Post 21, with Post
        // 21 last and Post 1 not back.
        feed(main, 22);
        assertEquals("Post 2", text(row(rv, 2), R.id.tvPostTitle));
        assertEquals("Post 21", text(row(rv, 21), R.id.tvPostTitle));
    }

    // ── Helpers ──────────────────────────────────────────────────

    private StandIn.User viewer() {
        // Signs in Ben and returns his user; tests call it before opening the activity whenever a
        // signed-in reader is needed.
        return StandIn.signedIn("ben@campus.test", "Ben Roy");
    }

    /** An approved public post by Ana, minutesAgo minutes old. */
    private void post(String title, String department, int minutesAgo) {
        StandIn.exec("INSERT INTO posts (user_id, title, content, category, department, created_at)"
                + " VALUES (?, ?, 'Body', 'discussion', ?, now() - ? * interval '1 minute')",
                ana.id, title, department, minutesAgo);
    }

    private static String id(String title) {
        // Looks posts up by title, so titles must be unique within a test; get(0) throws when no
        // post matches.
        return StandIn.rows("SELECT id FROM posts WHERE title = ?", title).get(0).get("id").toString();
    }

    /** A VIEW intent for url, given the activity that the package manager resolves it to, as the system does. */
    private Intent link(String url) {
        // The BROWSABLE category makes resolution match the filters the way a link clicked in a
        // browser is matched.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Fails with the url as its message when no activity accepts the link.
        assertNotNull(url, target);
        // Fixing the resolved component lets open() check that the link really lands on
        // MainActivity.
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    /** Starts the feed as the splash does (no extras), or with a link resolved to it. */
    private MainActivity open(Intent intent) {
        // Plain intents are pointed at MainActivity, while link intents keep their resolved
        // target, so the assertion checks where the link resolved.
        if (intent.getComponent() == null) intent.setClass(app, MainActivity.class);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits until the feed shows the two hub rows plus posts, items in all. */
    private static RecyclerView feed(MainActivity main, int items) {
        RecyclerView rv = main.findViewById(R.id.rvFeed);
        // Waits for both the exact count and a shown list before returning.
        until(() -> rv.getAdapter().getItemCount() == items && rv.isShown());
        return rv;
    }

    private static View row(RecyclerView rv, int position) {
        // Scrolling first lays out the position, since findViewHolderForAdapterPosition returns
        // null for an item not yet bound.
        rv.scrollToPosition(position);
        until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A poll post by Ana with the options Tea and Coffee, minutesAgo minutes old; returns the poll's id. */
    private String poll(String question, int minutesAgo) {
        // RETURNING hands back each new id without a second query, linking the poll to its post
        // through post_id.
        String postId = StandIn.rows("INSERT INTO posts (user_id, title, content, category, created_at)"
                + " VALUES (?, ?, 'Vote', 'poll', now() - ? * interval '1 minute') RETURNING id", ana.id, question, minutesAgo)
                .get(0).get("id").toString();
        String poll = StandIn.rows("INSERT INTO polls (post_id, question) VALUES (?, ?) RETURNING id", postId, question)
                .get(0).get("id").toString();
        // Tea at position 0 and Coffee at 1, both on the new poll.
        StandIn.exec("INSERT INTO poll_options (poll_id, option_text, position) VALUES (?, 'Tea', 0), (?, 'Coffee', 1)", poll, poll);
        return poll;
    }

    /** The option the stored vote of the poll is for. */
    private static String vote(String pollId) {
        // Reads only the first vote row, which fails if the poll has no vote; each test stores at
        // most one vote per poll.
        return (String) StandIn.rows("SELECT o.option_text FROM poll_votes v JOIN poll_options o ON o.id = v.option_id"
                + " WHERE v.poll_id = ?", pollId).get(0).get("option_text");
    }

    private static View option(View row, String label) {
        // Matches options by their label text inside the container and throws an AssertionError
        // when no child carries the label.
        ViewGroup options = row.findViewById(R.id.llOptionsContainer);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (label.equals(text(options.getChildAt(i), R.id.tvOptionText))) return options.getChildAt(i);
        }
        throw new AssertionError("no option " + label);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Turns a missing view into an assertion failure instead of a NullPointerException on
        // getText.
        assertNotNull(view);
        return view.getText().toString();
    }
}
