package com.app.campusconnect.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.app.campusconnect.R;
import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.testutil.StandIn;
import com.app.campusconnect.utils.TokenManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 2: log in from the guest dialog's button (no extras) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        // Resetting before signUp means each test starts with exactly one account, whatever
        // earlier tests created.
        StandIn.reset();
        StandIn.signUp("mira@campus.test", "secret123", "Mira Das", "teacher");
        // setup runs the activity through create, start and resume, so its views exist before
        // logIn looks them up.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void rightPasswordSavesSessionAndOpensSignedInFeed() {
        logIn("mira@campus.test", "secret123");
        // Login finishes asynchronously. peek checks without consuming the intent, so
        // getNextStartedActivity below still returns it.
        StandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogin", false));
        // FLAG_ACTIVITY_CLEAR_TASK means the feed starts a fresh task instead of sitting above the
        // login screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        TokenManager session = new TokenManager(activity);
        String id = (String) StandIn.rows("SELECT id FROM profiles WHERE name = ?", "Mira Das").get(0).get("id");
        assertEquals(id, session.getUserId());
        assertEquals("Mira Das", session.getUserName());
        assertEquals("teacher", session.getUserRole());
        assertTrue(session.getAccessToken() != null);
    }

    @Test
    public void wrongPasswordIsRefusedAndNoSessionSaved() {
        logIn("mira@campus.test", "wrong-one");
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(new TokenManager(activity).getAccessToken());
    }

    @Test
    public void emptyPasswordIsRefused() {
        // There is no waitFor here: the empty password is expected to be refused before any
        // request, so the toast already exists right after the click.
        logIn("mira@campus.test", "");

        assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
