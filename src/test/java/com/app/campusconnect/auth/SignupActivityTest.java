package com.app.campusconnect.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.app.campusconnect.R;
import com.app.campusconnect.main.MainActivity;
import com.app.campusconnect.testutil.StandIn;
import com.app.campusconnect.utils.TokenManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: sign up from MainActivity's sign-up button (no extras), choosing the teacher role. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @Test
    public void newUserGetsProfileAndSessionAndOpensSignedInFeed() {
        StandIn.reset();
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etName)).setText("Ravi Kumar");
        ((EditText) activity.findViewById(R.id.etEmail)).setText("ravi@campus.test");
        ((EditText) activity.findViewById(R.id.etPassword)).setText("secret123");
        activity.findViewById(R.id.btnCreateAccount).performClick();
        // getLatestDialog returns the dialog opened by the click above, and its teacher button
        // sets off the rest of the sign-up, which finishes asynchronously.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_teacher).performClick();
        StandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogin", false));
        TokenManager session = new TokenManager(activity);
        Map<String, Object> profile = StandIn.rows("SELECT name, role FROM profiles WHERE id = ?",
                session.getUserId()).get(0);
        assertEquals("Ravi Kumar", profile.get("name"));
        assertEquals("teacher", profile.get("role"));
        assertEquals("Ravi Kumar", session.getUserName());
        assertEquals("teacher", session.getUserRole());
        assertTrue(session.getAccessToken() != null);
    }
}
