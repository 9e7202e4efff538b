package com.app.campusconnect.search;

import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.R;
import com.app.campusconnect.api.NetworkClient;
import com.app.campusconnect.post.PostDetailActivity;
import com.app.campusconnect.testutil.StandIn;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.locks.LockSupport;

/** Job 42: the as-you-type preview, the result tabs, opening a post, and a query that matches nothing. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private SearchActivity a;

    @Before
    public void openSearch() {
        StandIn.reset();
        StandIn.signedIn("asha@campus.test", "Asha Rao");
        // As MainActivity's search bar starts it: no extras.
        a = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
    }

    @Test
    public void matchingUserAndPostShowInPreviewAndTabs_andThePostOpens() {
        StandIn.User zara = StandIn.signUp("zara@campus.test", "secret123", "Zara Quill", "student");
        StandIn.exec("INSERT INTO posts (user_id, title, content) VALUES (?, ?, ?), (?, ?, ?)",
                zara.id, "Quill pens for exams", "Which ones last?", zara.id, "Lab timings", "Monday 9am");
        String postId = (String) StandIn.rows("SELECT id::text FROM posts WHERE title = ?", "Quill pens for exams").get(0).get("id");

        ((EditText) a.findViewById(R.id.search_edit_text)).setText("quill");
        RecyclerView preview = a.findViewById(R.id.search_results_rv);
        until(() -> "Quill pens for exams".equals(rowText(preview, 3, R.id.tvPostTitle)));
        assertEquals(4, preview.getAdapter().getItemCount());
        assertEquals("Users", rowText(preview, 0, R.id.tvHeaderTitle));
        assertEquals("Zara Quill", rowText(preview, 1, R.id.tvUsername));
        assertEquals("Posts", rowText(preview, 2, R.id.tvHeaderTitle));

        a.findViewById(R.id.search_icon).performClick();
        until(() -> "Zara Quill".equals(rowText(tabList("f0"), 0, R.id.tvUsername)));
        assertEquals(1, tabList("f0").getAdapter().getItemCount());
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(1).select();
        until(() -> "Quill pens for exams".equals(rowText(tabList("f1"), 0, R.id.tvPostTitle)));
        assertEquals(1, tabList("f1").getAdapter().getItemCount());

        tabList("f1").findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(postId, opened.getStringExtra("post_id"));
    }

    @Test
    public void queryMatchingNothingShowsTheEmptyState() {
        ((EditText) a.findViewById(R.id.search_edit_text)).setText("xylophone");
        TextView placeholder = a.findViewById(R.id.initial_search_placeholder);
        until(() -> placeholder.getText().toString().startsWith("No results"));
        assertTrue(placeholder.isShown());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.search_results_rv)).getAdapter().getItemCount());

        a.findViewById(R.id.search_icon).performClick();
        until(() -> tabView("f0") != null && tabView("f0").findViewById(R.id.tvEmptyState).isShown());
    }

    @Test
    public void anEarlierQueryAnsweringLateChangesNeitherLoadingNorTheList() {
        StandIn.User zara = StandIn.signUp("zara@campus.test", "secret123", "Zara Quill", "student");
        StandIn.exec("INSERT INTO posts (user_id, title, content) VALUES (?, ?, ?), (?, ?, ?)",
                zara.id, "Quill pens for exams", "Which ones last?", zara.id, "Lab timings", "Monday 9am");
        SearchViewModel model = new ViewModelProvider(a).get(SearchViewModel.class);
        EditText search = a.findViewById(R.id.search_edit_text);
        RecyclerView preview = a.findViewById(R.id.search_results_rv);

        // "lab" is typed while the posts answer for "quill" waits on the main looper.
        search.setText("quill");
        quillPostsAnswerWaiting();
        search.setText("lab");
        answersQueued();
        runUntilRequest();
        assertTrue(model.isLoading.getValue());
        until(() -> "Lab timings".equals(rowText(preview, 1, R.id.tvPostTitle)));
        assertEquals(2, preview.getAdapter().getItemCount());

        // Clearing the field at that point keeps the preview empty. The adapter diffs the empty list
        // off the main thread; a late "quill" list would replace it and the count would stay 2.
        search.setText("quill");
        quillPostsAnswerWaiting();
        search.setText("");
        until(() -> preview.getAdapter().getItemCount() == 0);
    }

    /** Lets the users answer for "quill" run, then waits until its posts answer is queued. */
    private static void quillPostsAnswerWaiting() {
        answersQueued();
        runUntilRequest();
        answersQueued();
    }

    /**
     * Waits, without running the main looper, until no request is in flight. OkHttp counts a call
     * as running until Retrofit has posted its answer to the main looper, so the answers wait there.
     */
    private static void answersQueued() {
        long end = System.currentTimeMillis() + 30_000;
        while (NetworkClient.getClient().dispatcher().runningCallsCount() > 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("requests still running after 30 s");
            LockSupport.parkNanos(5_000_000);
        }
    }

    /** Runs queued main-looper tasks one at a time until one of them starts a request. */
    private static void runUntilRequest() {
        while (NetworkClient.getClient().dispatcher().runningCallsCount() == 0) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) throw new AssertionError("no queued task started a request");
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private View tabView(String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    private RecyclerView tabList(String tag) {
        View v = tabView(tag);
        return v == null ? null : v.findViewById(R.id.recyclerView);
    }

    private static String rowText(RecyclerView list, int position, int textId) {
        RecyclerView.ViewHolder h = list == null ? null : list.findViewHolderForAdapterPosition(position);
        return h == null ? null : ((TextView) h.itemView.findViewById(textId)).getText().toString();
    }
}
