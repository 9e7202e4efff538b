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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 6, 7, 49, 56 and 60 and the double-back exit: the feed screen as the splash opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private StandIn.User ana;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StandIn.reset();
        ana = StandIn.signUp("ana@campus.test", "secret123", "Ana Sen", "student");
    }

    @Test
    public void feedListsPostsInOrderAndLoadsTheNextPageOnScroll() {
        for (int i = 1; i <= 25; i++) post("Post " + i, "bca", i);
        String newest = id("Post 1");
        StandIn.User ben = viewer();
        StandIn.exec("INSERT INTO post_likes (post_id, user_id) VALUES (?, ?), (?, ?)", newest, ana.id, newest, ben.id);
        StandIn.exec("INSERT INTO comments (post_id, user_id, comment) VALUES (?, ?, 'Nice')", newest, ben.id);

        MainActivity main = open(new Intent());
        RecyclerView rv = feed(main, 22);
        View first = row(rv, 2);
        assertEquals("Post 1", text(first, R.id.tvPostTitle));
        assertEquals("Ana Sen", text(first, R.id.tvUserName));
        assertEquals("2", text(first, R.id.tvLikeCount));
        assertEquals("1", text(first, R.id.tvCommentCount));
        assertEquals("Post 2", text(row(rv, 3), R.id.tvPostTitle));

        rv.scrollToPosition(21);
        feed(main, 27);
        assertEquals("Post 25", text(row(rv, 26), R.id.tvPostTitle));
    }

    @Test
    public void departmentFilterAndSortChangeTheFeed() {
        post("BCA new", "bca", 1);
        post("MCA liked", "mca", 2);
        post("BCA liked", "bca", 3);
        StandIn.User ben = viewer();
        StandIn.exec("INSERT INTO post_likes (post_id, user_id) VALUES (?, ?)", id("MCA liked"), ben.id);
        StandIn.exec("INSERT INTO post_likes (post_id, user_id) VALUES (?, ?)", id("BCA liked"), ben.id);
        MainActivity main = open(new Intent());
        RecyclerView rv = feed(main, 5);

        main.findViewById(R.id.filter_icon).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.switch_intelligent_filter)).performClick();
        ((AutoCompleteTextView) sheet.findViewById(R.id.auto_department)).setText("BCA", false);
        ((AutoCompleteTextView) sheet.findViewById(R.id.auto_sort)).setText("Most Liked", false);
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
        assertTrue(main.findViewById(R.id.nav_signup_container).isShown());

        until(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenThePostAndTheProfile() {
        post("Open day", "bca", 1);
        Intent started = shadowOf(open(link("https://share.example/p/" + id("Open day")))).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id("Open day"), started.getStringExtra("post_id"));

        started = shadowOf(open(link("https://share.example/u/Ana_Sen"))).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ana_sen", started.getStringExtra("username"));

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
        StandIn.exec("UPDATE profiles SET department = 'BCA', year = 2 WHERE id = ?", ben.id);
        StandIn.exec("INSERT INTO exam_config (exam_type, department, semester, show_dialog, dialog_title, schedule_at)"
                + " VALUES ('midsem', 'bca', 4, true, 'Mid-terms', now() + interval '2 days 1 hour')");
        MainActivity main = open(new Intent());

        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Mid-terms", text(dialog.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("02", text(dialog.getWindow().getDecorView(), R.id.tvTimerDays));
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
        StandIn.exec("INSERT INTO announcements (title, description, button_text, show_interval_minutes)"
                + " VALUES ('Fest week', 'Join us', 'OK', 1440)");
        open(new Intent());
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Fest week", text(shown.getWindow().getDecorView(), R.id.announcementTitle));
        shown.findViewById(R.id.dismissButton).performClick();
        assertFalse(shown.isShowing());

        feed(open(new Intent()), 3);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        viewer();
        MainActivity main = open(new Intent());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press again to exit", text(ShadowToast.getLatestToast().getView(), R.id.text));
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ── Helpers ──────────────────────────────────────────────────

    private StandIn.User viewer() {
        return StandIn.signedIn("ben@campus.test", "Ben Roy");
    }

    /** An approved public post by Ana, minutesAgo minutes old. */
    private void post(String title, String department, int minutesAgo) {
        StandIn.exec("INSERT INTO posts (user_id, title, content, category, department, created_at)"
                + " VALUES (?, ?, 'Body', 'discussion', ?, now() - ? * interval '1 minute')",
                ana.id, title, department, minutesAgo);
    }

    private static String id(String title) {
        return StandIn.rows("SELECT id FROM posts WHERE title = ?", title).get(0).get("id").toString();
    }

    /** A VIEW intent for url, given the activity that the package manager resolves it to, as the system does. */
    private Intent link(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(url, target);
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    /** Starts the feed as the splash does (no extras), or with a link resolved to it. */
    private MainActivity open(Intent intent) {
        if (intent.getComponent() == null) intent.setClass(app, MainActivity.class);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits until the feed shows the two hub rows plus posts, items in all. */
    private static RecyclerView feed(MainActivity main, int items) {
        RecyclerView rv = main.findViewById(R.id.rvFeed);
        until(() -> rv.getAdapter().getItemCount() == items && rv.isShown());
        return rv;
    }

    private static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }
}
