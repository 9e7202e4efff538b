/*
 * Drives the chat screens under Robolectric against rows seeded and read back with StandIn's SQL
 * helpers. Each test signs in ann with ben as the peer, writes conversations and messages straight
 * into the database, launches UserProfileActivity, ConversationListActivity, ChatActivity or
 * MainActivity, and then polls with StandIn.waitFor until the screen or the stored rows reach the
 * expected state. Messages carry a created_at offset in minutes, so list order and grouping follow
 * from the seeded ages. The helpers at the bottom read row texts, bubble gravity and bottom-sheet
 * views, so that assertions check what is visible on screen.
 */
package com.app.campusconnect.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.campusconnect.R;
import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.profile.UserProfileActivity;
import com.app.campusconnect.testutil.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 32-37: start a chat, the conversation list, read, send, manage and new-message alerts. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Application context used to build the explicit intents; it is fetched again before every
     * test.
     */
    private Application app;
    /**
     * The signed-in user; conversation() always passes this user's id first.
     */
    private StandIn.User ann;
    private StandIn.User ben;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Reset before any user is created, so rows left by an earlier test cannot satisfy a later
        // test's count or emptiness checks.
        StandIn.reset();
        ben = StandIn.signUp("ben@campus.test", "secret123", "Ben Roy", "student");
        ann = StandIn.signedIn("ann@campus.test", "Ann Lee");
    }

    @Test
    public void messageOnProfileOpensTheConversation() {
        // Opened with only a user_id extra, which points the profile at another user.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra("user_id", ben.id)).setup().get();
        TextView action = profile.findViewById(R.id.btnSecondaryAction);
        TextView name = profile.findViewById(R.id.tvProfileName);
        // The profile fills in asynchronously, so the click waits until the secondary action reads
        // Message and the name has been set.
        StandIn.waitFor(() -> "Message".contentEquals(action.getText()) && "Ben Roy".contentEquals(name.getText()));
        action.performClick();

        // One-element array so the lambda can hand the started intent back out of the wait.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment inside the
        // condition keeps it rather than asking twice.
        StandIn.waitFor(() -> (next[0] = shadowOf(profile).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), next[0].getComponent().getClassName());
        // The click must have stored a conversation with ann as user1 and ben as user2; get(0)
        // throws if no such row exists.
        String stored = StandIn.rows("SELECT id FROM conversations WHERE user1_id = ? AND user2_id = ?", ann.id, ben.id)
                .get(0).get("id").toString();
        assertEquals(stored, next[0].getStringExtra("conversation_id"));
        assertEquals(ben.id, next[0].getStringExtra("other_user_id"));

        // Built from the exact intent the profile started, so the extras under test are the ones
        // it sent.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next[0]).setup().get();
        assertEquals("Ben Roy", ((TextView) chat.findViewById(R.id.tvChatUserName)).getText().toString());
        // A freshly created conversation has no messages, so its chat shows the empty state.
        StandIn.waitFor(() -> chat.findViewById(R.id.empty_state_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void listShowsNewestFirstWithLastMessageAndUnreadCount() {
        StandIn.User cat = StandIn.signUp("cat@campus.test", "secret123", "Cat Sen", "student");
        String withBen = conversation(ben);
        message(withBen, ben, ann, "Hi Ann", 30);
        message(withBen, ben, ann, "Are you there?", 20);
        // This message is 5 minutes old against 20 for ben's newest, so this conversation sorts
        // first; ann sent it, so it adds nothing unread.
        message(conversation(cat), ann, cat, "See you at the library", 5);

        RecyclerView rv = startList().findViewById(R.id.rvConversations);
        // Counts only rows that carry a name view, so rows without one do not end the wait early.
        StandIn.waitFor(() -> texts(rv, R.id.tvConvName).size() == 2);
        assertEquals(List.of("Cat Sen", "Ben Roy"), texts(rv, R.id.tvConvName));
        assertEquals(List.of("See you at the library", "Are you there?"), texts(rv, R.id.tvConvLastMsg));
        // Only ben's two messages to ann are unread; a hidden badge reads as "" through texts().
        assertEquals(List.of("", "2"), texts(rv, R.id.tvConvUnread));
    }

    @Test
    public void openingChatShowsMessagesAndMarksThemRead() {
        String cid = conversation(ben);
        message(cid, ben, ann, "Hi Ann", 10);
        message(cid, ann, ben, "Hi Ben", 5);

        ChatActivity chat = startChat(cid);
        RecyclerView rv = chat.findViewById(R.id.rvMessages);
        StandIn.waitFor(() -> texts(rv, R.id.tvMessage).size() == 2);
        // Oldest first: ben's message from 10 minutes ago comes before ann's from 5.
        assertEquals(List.of("Hi Ann", "Hi Ben"), texts(rv, R.id.tvMessage));
        // The other user's bubble sits at START, one's own at END.
        assertEquals(Gravity.START, side(rv, 0));
        assertEquals(Gravity.END, side(rv, 1));

        // Advances the main looper clock by a second, so work the chat posted with a delay can run
        // before the table is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Passes once no message sent by ben is left unread.
        StandIn.waitFor(() -> StandIn.rows("SELECT 1 FROM messages WHERE sender_id = ? AND NOT is_read", ben.id).isEmpty());
    }

    @Test
    public void sendingStoresTheMessageAndShowsIt() {
        String cid = conversation(ben);
        ChatActivity chat = startChat(cid);
        RecyclerView rv = chat.findViewById(R.id.rvMessages);
        EditText input = chat.findViewById(R.id.etMessage);
        input.setText("  Lunch at noon?  ");
        chat.findViewById(R.id.btnSend).performClick();

        // The field is already empty straight after the click, before the stored row has been
        // confirmed.
        assertEquals("", input.getText().toString());
        StandIn.waitFor(() -> texts(rv, R.id.tvMessage).equals(List.of("Lunch at noon?")));
        // Exactly one row exists, stored trimmed, with ann as sender and ben as receiver.
        assertEquals(List.of(List.of(cid, ann.id, ben.id, "Lunch at noon?")),
                values("SELECT conversation_id, sender_id, receiver_id, message FROM messages"));
        // Sending also stores one notification of type message for the receiver.
        assertEquals(1, StandIn.rows("SELECT 1 FROM notifications WHERE receiver_id = ? AND type = 'message'", ben.id).size());
    }

    @Test
    public void blankMessageIsNotSent() throws Exception {
        ChatActivity chat = startChat(conversation(ben));
        ((EditText) chat.findViewById(R.id.etMessage)).setText("   ");
        chat.findViewById(R.id.btnSend).performClick();

        // Nothing is expected to change, so there is no condition to poll on; a fixed sleep and
        // then an idle give any background insert time to land before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StandIn.rows("SELECT 1 FROM messages").isEmpty());
    }

    @Test
    public void deleteOneThenDeleteAllEmptiesTheList() {
        StandIn.User cat = StandIn.signUp("cat@campus.test", "secret123", "Cat Sen", "student");
        // Ben's message is 10 minutes old and Cat's is 5, so Ben's conversation is listed second.
        message(conversation(ben), ben, ann, "Hi Ann", 10);
        message(conversation(cat), cat, ann, "Hello", 5);

        ConversationListActivity list = startList();
        RecyclerView rv = list.findViewById(R.id.rvConversations);
        StandIn.waitFor(() -> texts(rv, R.id.tvConvName).size() == 2);
        // Ben's row is the last: near midnight his older message falls under a header of its own.
        rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView.performLongClick();
        // The long press opens the sheet tagged ConversationOptions, and its delete acts on the
        // pressed conversation only.
        sheet(list, "ConversationOptions").findViewById(R.id.btnDelete).performClick();
        StandIn.waitFor(() -> texts(rv, R.id.tvConvName).equals(List.of("Cat Sen")));
        // Exactly one conversation row is left in the table.
        assertEquals(1, StandIn.rows("SELECT 1 FROM conversations").size());

        // btnMore opens the sheet tagged GlobalOptions, whose delete removes every remaining
        // conversation.
        list.findViewById(R.id.btnMore).performClick();
        sheet(list, "GlobalOptions").findViewById(R.id.btnDelete).performClick();
        StandIn.waitFor(() -> list.findViewById(R.id.empty_state_layout).getVisibility() == View.VISIBLE);
        assertTrue(StandIn.rows("SELECT 1 FROM conversations").isEmpty());
    }

    @Test
    public void optionsSheetOpenAtRotationClosesAndOpensAgain() {
        message(conversation(ben), ben, ann, "Hi Ann", 10);
        // Kept as a controller so that the same activity can be recreated.
        ActivityController<ConversationListActivity> controller = Robolectric.buildActivity(ConversationListActivity.class,
                new Intent(app, ConversationListActivity.class)).setup();
        controller.get().findViewById(R.id.btnMore).performClick();
        // Only waits until the sheet is showing before the recreate.
        sheet(controller.get(), "GlobalOptions");

        // Destroys and rebuilds the activity, as a rotation does.
        controller.recreate();
        ConversationListActivity list = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the rebuild the sheet is gone rather than restored.
        assertNull(list.getSupportFragmentManager().findFragmentByTag("GlobalOptions"));
        list.findViewById(R.id.btnMore).performClick();
        // A sheet opened on the new activity still works: its delete empties the table.
        sheet(list, "GlobalOptions").findViewById(R.id.btnDelete).performClick();
        StandIn.waitFor(() -> StandIn.rows("SELECT 1 FROM conversations").isEmpty());
    }

    @Test
    public void newMessageArrivesOverWebsocketAndAlertsExceptForOpenChat() throws Exception {
        // Granted so that posted notifications can reach the notification manager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StandIn.User cat = StandIn.signUp("cat@campus.test", "secret123", "Cat Sen", "student");
        String open = conversation(ben);
        String other = conversation(cat);
        // The feed opens the list, the list opens the chat; each covers the one before.
        ActivityController<MainActivity> feed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ActivityController<ConversationListActivity> list = Robolectric.buildActivity(ConversationListActivity.class,
                new Intent(app, ConversationListActivity.class)).setup().pause().stop();
        // The chat stays resumed as the foreground screen.
        ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class, chatIntent(open)).setup();
        ChatActivity chat = chatScreen.get();
        RecyclerView rv = chat.findViewById(R.id.rvMessages);
        StandIn.waitFor(() -> chat.findViewById(R.id.empty_state_layout).getVisibility() == View.VISIBLE);
        Thread.sleep(1500); // the websocket opens and joins on OkHttp's thread

        // Inserted as just now into the open conversation; it has to reach the screen over the
        // socket without a reload.
        message(open, ben, ann, "In the open chat", 0);
        StandIn.waitFor(() -> texts(rv, R.id.tvMessage).equals(List.of("In the open chat")));
        ShadowNotificationManager shade = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A message for the open chat raises no notification.
        assertEquals(0, shade.size());

        // Back through the list to the feed: the message already read brings no alert there.
        chatScreen.pause().stop().destroy();
        // The list comes back briefly and is then torn down before the feed returns to the front.
        list.start().resume().pause().stop().destroy();
        feed.start().resume();
        // A new message in the other conversation while only the feed is in front.
        message(other, cat, ann, "Are you coming?", 0);
        // Exactly one notification: the earlier message, already shown in the chat, adds none.
        StandIn.waitFor(() -> shade.size() == 1);
        Notification alert = shade.getAllNotifications().get(0);
        assertEquals("Are you coming?", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved in the PendingIntent shows where a tap leads: that conversation's chat,
        // with its sender as the other user.
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(other, tap.getStringExtra("conversation_id"));
        assertEquals(cat.id, tap.getStringExtra("other_user_id"));
    }

    // ── Helpers ──

    private String conversation(StandIn.User with) {
        // ann always goes first, matching the user1_id / user2_id lookup in the profile test.
        return StandIn.rows("SELECT get_or_create_conversation(?, ?) AS id", ann.id, with.id).get(0).get("id").toString();
    }

    private static void message(String cid, StandIn.User from, StandIn.User to, String text, int minutesAgo) {
        // created_at is computed in the database as now() minus the given minutes, so 0 means just
        // now and larger values are older; for example, ages of 30 and 20 make "Are you there?"
        // the last message.
        StandIn.exec("INSERT INTO messages (conversation_id, sender_id, receiver_id, message, created_at)"
                + " VALUES (?, ?, ?, ?, now() - make_interval(mins => ?))", cid, from.id, to.id, text, minutesAgo);
    }

    /** Started as MainActivity's chat button does: no extras. */
    private ConversationListActivity startList() {
        // The intent carries no extras.
        return Robolectric.buildActivity(ConversationListActivity.class,
                new Intent(app, ConversationListActivity.class)).setup().get();
    }

    /** Started as a conversation row does. */
    private ChatActivity startChat(String cid) {
        return Robolectric.buildActivity(ChatActivity.class, chatIntent(cid)).setup().get();
    }

    private Intent chatIntent(String cid) {
        // Every chat opened through here has ben as the other user, whatever conversation id is
        // passed; the avatar extra is explicitly null.
        return new Intent(app, ChatActivity.class)
                .putExtra("conversation_id", cid)
                .putExtra("other_user_id", ben.id)
                .putExtra("other_user_name", "Ben Roy")
                .putExtra("other_user_avatar", (String) null);
    }

    /** The text of the view with this id in each row that has one, in list order; "" for a hidden one. */
    private static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // A row that is not laid out has no holder and is skipped, so the result can be
            // shorter than the item count.
            RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(i);
            TextView view = row == null ? null : row.itemView.findViewById(id);
            // Rows without this view, such as headers, are skipped as well.
            if (view != null) out.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return out;
    }

    /** Where the bubble of a row sits: START for the other user's messages, END for one's own. */
    private static int side(RecyclerView rv, int position) {
        // The bubble is the parent of the message text; the cast to FrameLayout params fails if
        // the bubble sits in another kind of layout.
        View bubble = (View) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvMessage).getParent();
        return ((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity;
    }

    private static View sheet(ConversationListActivity list, String tag) {
        // Polls until a fragment with this tag exists and has inflated its view; the cast assumes
        // the tag belongs to a DialogFragment.
        StandIn.waitFor(() -> {
            DialogFragment f = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return list.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static List<List<Object>> values(String sql) {
        List<List<Object>> out = new ArrayList<>();
        // Keeps each row's values in the order the row map gives them, so comparisons rely on that
        // order following the SELECT's columns.
        for (var row : StandIn.rows(sql)) out.add(new ArrayList<>(row.values()));
        return out;
    }
}
