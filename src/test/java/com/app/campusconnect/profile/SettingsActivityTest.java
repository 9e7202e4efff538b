/*
 * Signs a user in and seeds a state cache, a profile cache and a cached avatar file. It then logs
 * out from Settings through the confirmation dialog. The test checks that the tokens, both
 * preference files and the file are gone, and that the main screen is started without the
 * fromLogin flag.
 */
package com.app.campusconnect.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.app.campusconnect.R;
import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.testutil.StandIn;
import com.app.campusconnect.utils.TokenManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: log out from Settings (opened from the own profile, no extras) after confirming. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void logoutClearsSessionAndCachesAndOpensGuestFeed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandIn.reset();
        StandIn.signedIn("lea@campus.test", "Lea Roy");
        // The value does not matter; the file only has to be non-empty, so that the isEmpty check
        // after logout proves it was cleared.
        app.getSharedPreferences("StateCache", Context.MODE_PRIVATE).edit().putString("likedPostIds", "[\"p1\"]").apply();
        app.getSharedPreferences("ProfilePrefs", Context.MODE_PRIVATE).edit().putString("cached_image_url", "u").apply();
        File avatar = new File(app.getFilesDir(), "profile_cache.jpg");
        // A single byte is enough for the file to exist before logout.
        Files.write(avatar.toPath(), new byte[]{1});

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.btnLogout).performClick();
        // The screen's button opens the dialog; only the dialog's own button confirms the logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_logout).performClick();

        assertNull(new TokenManager(app).getAccessToken());
        assertNull(new TokenManager(app).getUserId());
        assertTrue(app.getSharedPreferences("StateCache", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("ProfilePrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(avatar.exists());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so this passes when the extra is absent or false.
        assertFalse(next.getBooleanExtra("fromLogin", false));
    }
}
