/*
 * Drives the notification screen under Robolectric against a database reached through StandIn.
 * Each test inserts notification rows with notify, starts the activity with start, and waits with
 * list until the RecyclerView holds the expected number of rows. It then taps or scrolls and
 * checks both the bound views and the stored rows. setUp signs up bob and then signs in alice, so
 * the screen runs as alice and bob is the sender of every row notify writes.
 * NotificationRepository.getInstance hands back one repository per application, which lets tests
 * read its unread count and its private socket listener.
 */
package com.app.campusconnect.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.campusconnect.R;
import com.app.campusconnect.testutil.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import okhttp3.WebSocketListener;

/** Jobs 38-39: the notification list, opening a notification, mark all read and delete. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    private Application app;
    private StandIn.User alice;
    private StandIn.User bob;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        StandIn.reset();
        // Bob is signed up first so that alice's sign-in, coming last, is the session the activity
        // uses.
        bob = StandIn.signUp("bob@campus.test", "secret123", "Bob Das", "student");
        alice = StandIn.signedIn("alice@campus.test", "Alice Roy");
    }

    @Test
    public void listShowsNewestFirstAndPagesOnScroll() {
        // minutesAgo equals i, so row #0 is the newest and #14 the oldest; fifteen rows are more
        // than the ten the first page is expected to hold.
        for (int i = 0; i < 15; i++) notify(alice, "like", "Bob Das liked your post. #" + i, UUID.randomUUID().toString(), i);
        // Addressed to bob, so it must stay out of alice's list; were it shown, the later wait for
        // exactly 15 rows would not be met.
        notify(bob, "like", "Not for Alice", null, 0);

        RecyclerView rv = list(start(), 10);
        assertEquals("Bob Das liked your post. #0", message(rv, 0));
        assertEquals("Bob Das liked your post. #1", message(rv, 1));

        // Scrolling well past the end is what asks for the next page; waitFor then holds until the
        // remaining five rows have arrived.
        rv.scrollBy(0, 10_000);
        StandIn.waitFor(() -> rv.getAdapter().getItemCount() == 15);
        // Row 14 is off screen after loading, so it is scrolled into view and the main looper
        // idled until a view holder is bound for it.
        rv.scrollToPosition(14);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Das liked your post. #14", message(rv, 14));
    }

    @Test
    public void liveRowThatTheNextPageAlsoHoldsShowsOnce() {
        for (int i = 0; i < 10; i++) notify(alice, "like", "Bob Das liked your post. #" + i, UUID.randomUUID().toString(), i);
        // Sixty minutes old, so it sorts after all ten newer rows and belongs to the second page,
        // not the first.
        String older = notify(alice, "follow", "Bob Das started following you.", null, 60);
        RecyclerView rv = list(start(), 10);

        // The older row reaches the repository live, as the realtime socket hands it over.
        Object record = StandIn.rows("SELECT row_to_json(n)::text AS r FROM notifications n WHERE id = ?", older).get(0).get("r");
        // Reads the repository's private listener so a socket message can be fed to it directly.
        WebSocketListener socket = ReflectionHelpers.getField(NotificationRepository.getInstance(app), "socketListener");
        // The row's own JSON is wrapped in the event, payload, data and record shape of a realtime
        // change message.
        socket.onMessage(null, "{\"event\":\"postgres_changes\",\"payload\":{\"data\":{\"record\":" + record + "}}}");
        // Eleven means the live row was added to the ten already loaded.
        StandIn.waitFor(() -> rv.getAdapter().getItemCount() == 11);

        // The second page now returns the same older row; the count must stay at 11, so the list
        // has to skip the duplicate rather than append it.
        rv.scrollBy(0, 10_000);
        StandIn.settle();
        assertEquals(11, rv.getAdapter().getItemCount());
    }

    @Test
    public void tappingLikeOpensPostAndMarksRead() {
        String postId = UUID.randomUUID().toString();
        String id = notify(alice, "like", "Bob Das liked your post.", postId, 0);

        NotificationActivity activity = start();
        RecyclerView rv = list(activity, 1);
        // Tapping the only row should both start the post screen and mark the row read.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.app.campusconnect.post.PostDetailActivity", next.getComponent().getClassName());
        assertEquals(postId, next.getStringExtra("post_id"));
        // Marking read finishes later, so the stored flag is polled until true, and then the row's
        // unread dot must become hidden.
        StandIn.waitFor(() -> Boolean.TRUE.equals(StandIn.rows("SELECT is_read FROM notifications WHERE id = ?", id).get(0).get("is_read")));
        StandIn.waitFor(() -> rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.unreadIndicator).getVisibility() == View.GONE);
    }

    @Test
    public void deletionNoticeOpensSenderProfileInsteadOfPost() {
        // A message-type row whose text reports a deletion still carries a post id; the tap is
        // expected to open the sender's profile instead.
        notify(alice, "message", "Bob Das deleted your post. Reason: spam", UUID.randomUUID().toString(), 0);

        NotificationActivity activity = start();
        list(activity, 1).findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.app.campusconnect.profile.UserProfileActivity", next.getComponent().getClassName());
        assertEquals(bob.id, next.getStringExtra("user_id"));
    }

    @Test
    public void markAllReadClearsStoredAndBadgeCount() {
        notify(alice, "like", "Bob Das liked your post.", UUID.randomUUID().toString(), 1);
        notify(alice, "follow", "Bob Das started following you.", null, 0);
        NotificationRepository repo = NotificationRepository.getInstance(app);
        // Fetching the count once before the screen opens sets the badge to 2; the later wait for
        // 0 then shows mark-all-read updated the LiveData, not only the rows.
        repo.syncUnreadCountOnce();
        StandIn.waitFor(() -> Integer.valueOf(2).equals(repo.getUnreadCount().getValue()));

        NotificationActivity activity = start();
        activity.findViewById(R.id.btnMore).performClick();
        // btnMore opens a dialog, and getLatestDialog returns that options sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btnMarkAllRead).performClick();

        StandIn.waitFor(() -> StandIn.rows("SELECT id FROM notifications WHERE receiver_id = ? AND NOT is_read", alice.id).isEmpty());
        StandIn.waitFor(() -> Integer.valueOf(0).equals(repo.getUnreadCount().getValue()));
    }

    @Test
    public void deleteFromOptionsSheetRemovesIt() {
        // One minute old, so this row sits second; the long press on position 0 targets the newer
        // follow row.
        String older = notify(alice, "like", "Bob Das liked your post.", UUID.randomUUID().toString(), 1);
        notify(alice, "follow", "Bob Das started following you.", null, 0);

        NotificationActivity activity = start();
        RecyclerView rv = list(activity, 2);
        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Idling lets the fragment transaction commit, so findFragmentByTag can find the options
        // sheet.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationOptionsFragment sheet = (NotificationOptionsFragment) activity.getSupportFragmentManager().findFragmentByTag("NotificationOptions");
        sheet.requireView().findViewById(R.id.btnDelete).performClick();

        StandIn.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // The one stored row left is the older like, so the deleted row was the one that was
        // long-pressed.
        assertEquals(older, StandIn.rows("SELECT id FROM notifications WHERE receiver_id = ?", alice.id).get(0).get("id"));
        assertEquals("Bob Das liked your post.", message(rv, 0));
    }

    // ── Helpers ──────────────────────────────────────────────────

    /** Started as MainActivity's bell starts it: no extras. */
    private NotificationActivity start() {
        // setup runs create, start and resume, so the list begins loading before the caller waits
        // on it.
        return Robolectric.buildActivity(NotificationActivity.class, new Intent(app, NotificationActivity.class)).setup().get();
    }

    /** The list, once it holds this many rows. */
    private static RecyclerView list(NotificationActivity activity, int rows) {
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        StandIn.waitFor(() -> rv.getAdapter().getItemCount() == rows);
        return rv;
    }

    /** A notification row from Bob, minutesAgo old; returns its id. */
    private String notify(StandIn.User receiver, String type, String message, String postId, int minutesAgo) {
        // make_interval ages created_at by minutesAgo, which fixes the list order; RETURNING id
        // gives the new key, turned into text for comparison with extras and query arguments.
        return StandIn.rows("INSERT INTO notifications (receiver_id, sender_id, post_id, type, message, created_at)"
                + " VALUES (?, ?, ?, ?, ?, now() - make_interval(mins => ?)) RETURNING id",
                receiver.id, bob.id, postId, type, message, minutesAgo).get(0).get("id").toString();
    }

    private static String message(RecyclerView rv, int position) {
        // Works only for bound positions, because findViewHolderForAdapterPosition returns null
        // for rows off screen.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.notificationMessage)).getText().toString();
    }
}
