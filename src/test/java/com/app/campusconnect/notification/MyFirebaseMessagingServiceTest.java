/*
 * Hands RemoteMessage data bundles straight to MyFirebaseMessagingService.onMessageReceived and
 * counts what the shadow notification manager receives. A session saved through TokenManager is
 * the sign-in the service looks for, and with no session it posts nothing. One test delivers the
 * same bundle twice to show that a repeated notification_id is posted once. Another brings a
 * screen to the foreground, where pushes are held back, then backgrounds it so that pushes show
 * again.
 */
package com.app.campusconnect.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.app.campusconnect.main.ComingSoonActivity;
import com.app.campusconnect.utils.TokenManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.UUID;

/** Job 40: a push's data payload becomes a notification that opens MainActivity with the data. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Read after each delivery to count the posted notifications and to inspect their text and
     * content intent.
     */
    private final ShadowNotificationManager shade =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void backgroundPushPostsNotificationOpeningMainWithDataOnce() {
        // The saved session makes the service treat the user as signed in.
        new TokenManager(app).saveSession("token-a", "user-a", "Alice Roy", "student");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // One bundle, and so one notification_id, serves both deliveries below.
        Bundle push = push(UUID.randomUUID().toString());

        service.onMessageReceived(new RemoteMessage(push));
        service.onMessageReceived(new RemoteMessage(push));

        // Two deliveries of the same notification_id leave a single notification.
        assertEquals(1, shade.size());
        android.app.Notification posted = shade.getAllNotifications().get(0);
        assertEquals("Bob Das liked your post.", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The intent saved inside the PendingIntent shows which screen a tap opens and which
        // extras it carries.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("com.app.campusconnect.main.MainActivity", open.getComponent().getClassName());
        // Every data key must arrive unchanged as a string extra.
        for (String key : new String[]{"type", "post_id", "sender_id", "notification_id", "body"}) {
            assertEquals(push.getString(key), open.getStringExtra(key));
        }
    }

    @Test
    public void foregroundPushPostsNothing() {
        // AppLifecycleManager, started by the Application class, sees the app come to the foreground.
        // The system creates the manifest's startup provider at process start; Robolectric does not.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.app.campusconnect.androidx-startup");
        ActivityController<ComingSoonActivity> screen = Robolectric.buildActivity(ComingSoonActivity.class).setup();
        new TokenManager(app).saveSession("token-a", "user-a", "Alice Roy", "student");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // With the screen resumed the app counts as foreground, so nothing is posted.
        service.onMessageReceived(new RemoteMessage(push(UUID.randomUUID().toString())));
        assertEquals(0, shade.size());
        // Back in the background (ProcessLifecycleOwner reports it after a short delay), pushes show again.
        screen.pause().stop();
        // Advancing the main looper by a second lets the delayed background report run before the
        // next push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.onMessageReceived(new RemoteMessage(push(UUID.randomUUID().toString())));
        assertEquals(1, shade.size());
    }

    @Test
    public void signedOutPushPostsNothing() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push(UUID.randomUUID().toString())));
        assertEquals(0, shade.size());
    }

    /**
     * Each call takes a fresh notification_id, so separate pushes are not taken for repeats.
     */
    private static Bundle push(String notificationId) {
        Bundle data = new Bundle();
        data.putString("type", "like");
        data.putString("post_id", "post-1");
        data.putString("sender_id", "user-b");
        data.putString("notification_id", notificationId);
        data.putString("body", "Bob Das liked your post.");
        return data;
    }
}
