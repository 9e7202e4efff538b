/*
 * Checks the realtime path of NotificationRepository. startListening opens a websocket and sets
 * the private isConnected flag, and the channel join is then confirmed by a reply in the log.
 * Notification rows inserted after that come back over the socket as system notifications and
 * update the unread count. The first test shows that only the signed-in user's row is posted and
 * that the posted intent carries that row's fields. The second replays an old socket's close
 * events after a restart and shows they leave the newer socket and its connection in place.
 */
package com.app.campusconnect.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.app.campusconnect.testutil.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.UUID;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** Job 41: live in-app notifications over the realtime websocket. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRepositoryTest {

    @Test
    public void insertedRowArrivesOverWebsocketAndIsPostedOnce() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Grants the runtime permission that posting notifications needs on newer Android
        // versions.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StandIn.reset();
        StandIn.User bob = StandIn.signUp("bob@campus.test", "secret123", "Bob Das", "student");
        StandIn.User alice = StandIn.signedIn("alice@campus.test", "Alice Roy");

        NotificationRepository repo = NotificationRepository.getInstance(app);
        repo.startListening();
        // The private flag is read through reflection; getBoolean throws a checked
        // IllegalAccessException, which the lambda rewraps as an AssertionError.
        Field connected = NotificationRepository.class.getDeclaredField("isConnected");
        connected.setAccessible(true);
        StandIn.waitFor(() -> {
            try {
                return connected.getBoolean(repo);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The join follows the open on the socket's thread; the server's reply shows it took.
        StandIn.waitFor(() -> ShadowLog.getLogsForTag("NotificationRepo").stream().anyMatch(l -> l.msg.contains("phx_reply")));

        String postId = UUID.randomUUID().toString();
        String insert = "INSERT INTO notifications (receiver_id, sender_id, post_id, type, message) VALUES (?, ?, ?, ?, ?) RETURNING id";
        // Addressed to bob and sent first on the same socket; this is the row that must not be
        // posted.
        StandIn.rows(insert, bob.id, alice.id, postId, "like", "Alice Roy liked your post.");
        String id = StandIn.rows(insert, alice.id, bob.id, postId, "like", "Bob Das liked your post.").get(0).get("id").toString();

        ShadowNotificationManager shade = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        StandIn.waitFor(() -> shade.size() == 1);
        // Bob's row went first on the same socket: had it matched Alice's join, it would be in by now.
        Thread.sleep(300);
        // Idling runs anything queued on the main thread before the final count, so a late second
        // notification would be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shade.size());
        android.app.Notification posted = shade.getAllNotifications().get(0);
        assertEquals("Bob Das liked your post.", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        // getSavedIntent returns the Intent the PendingIntent was built from, so its target and
        // extras can be checked.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("com.app.campusconnect.main.MainActivity", open.getComponent().getClassName());
        assertEquals("like", open.getStringExtra("type"));
        assertEquals(postId, open.getStringExtra("post_id"));
        assertEquals(bob.id, open.getStringExtra("sender_id"));
        assertEquals(id, open.getStringExtra("notification_id"));
        // One unread, from alice's row alone; bob's row does not add to her count.
        assertEquals(Integer.valueOf(1), repo.getUnreadCount().getValue());
    }

    @Test
    public void oldSocketClosingLateLeavesTheNewOneInPlace() {
        StandIn.reset();
        StandIn.signedIn("alice@campus.test", "Alice Roy");
        NotificationRepository repo = NotificationRepository.getInstance(ApplicationProvider.getApplicationContext());
        repo.startListening();
        // The generic type argument makes ReflectionHelpers return the private field as a Boolean
        // for the condition.
        StandIn.waitFor(() -> ReflectionHelpers.<Boolean>getField(repo, "isConnected"));
        // Kept so its close events can be replayed after the newer socket exists.
        WebSocket old = ReflectionHelpers.getField(repo, "webSocket");

        // Stopping and then starting at once replaces the socket before the old one's close
        // arrives.
        repo.stopListening();
        repo.startListening();
        WebSocket current = ReflectionHelpers.getField(repo, "webSocket");
        // The old socket's close reaches the listener after the new socket was requested.
        WebSocketListener listener = ReflectionHelpers.getField(repo, "socketListener");
        // 1000 is the websocket normal-closure code; both callbacks name the old socket.
        listener.onClosing(old, 1000, "App manually stopping");
        listener.onClosed(old, 1000, "App manually stopping");
        // assertSame checks the field still holds the newer socket, not null or the old one.
        assertSame(current, ReflectionHelpers.getField(repo, "webSocket"));
        StandIn.waitFor(() -> ReflectionHelpers.<Boolean>getField(repo, "isConnected"));
        // A further start while connected must keep the same socket rather than open another.
        repo.startListening();
        assertSame(current, ReflectionHelpers.getField(repo, "webSocket"));
    }
}
