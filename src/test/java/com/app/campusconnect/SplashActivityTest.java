package com.app.campusconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.app.campusconnect.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/** Job 1: the launcher activity plays its intro, then opens the feed and finishes. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void introEndsInMainActivity() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Showing the window runs the intro's frames to the end.
        splash.start().resume().visible();
        Intent started = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void rotationDuringTheIntroOpensTheFeedOnce() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The old instance is destroyed mid-intro; only the new one opens the feed.
        Robolectric.buildActivity(SplashActivity.class).create().start().resume().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
    }
}
