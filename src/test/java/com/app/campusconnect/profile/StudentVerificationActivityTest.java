/*
 * Opens the signed-in user's profile, which shows "Not Verified", and taps Verify Now to start the
 * verification screen for a result. An image is uploaded, and the test waits for the screen to
 * finish with RESULT_OK. It then checks that the profile row is pending and that its id_url names
 * an object stored in the id-cards bucket. Finally the result is handed back to the profile, and
 * the test waits for the pending label.
 */
package com.app.campusconnect.profile;

import static com.app.campusconnect.profile.ProfileScreens.openProfile;
import static com.app.campusconnect.testutil.StandIn.pickImage;
import static com.app.campusconnect.testutil.StandIn.signedIn;
import static com.app.campusconnect.profile.ProfileScreens.text;
import static com.app.campusconnect.testutil.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.app.campusconnect.R;
import com.app.campusconnect.testutil.StandIn;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 29: a student submits an ID card; the profile then shows the pending status. */
@RunWith(RobolectricTestRunner.class)
public class StudentVerificationActivityTest {

    @Test
    public void submittedIdCardMarksVerificationPending() {
        StandIn.reset();
        StandIn.User me = signedIn("asha@campus.test", "Asha Rao");
        UserProfileActivity profile = openProfile("user_id", me.id);
        assertEquals("Not Verified", text(profile, R.id.tvVerificationStatus));

        profile.findViewById(R.id.btnVerifyNow).performClick();
        Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
        StudentVerificationActivity screen = Robolectric.buildActivity(StudentVerificationActivity.class, request).setup().get();
        assertEquals("Student Identity Verification", text(screen, R.id.tvVerificationTitle));

        screen.findViewById(R.id.btnUploadImage).performClick();
        // The upload tap comes first, then pickImage supplies the image to the screen.
        pickImage(screen);
        until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        Map<String, Object> row = StandIn.rows("SELECT * FROM profiles WHERE id = ?", me.id).get(0);
        assertEquals("pending", row.get("student_verification_status"));
        String path = ((String) row.get("id_url")).replaceFirst(".*/storage/v1/object/public/id-cards/", "");
        assertTrue(!StandIn.rows("SELECT 1 FROM storage.objects WHERE bucket = 'id-cards' AND path = ?", path).isEmpty());

        // The result carries no data, so the profile must refresh its status from the result code
        // alone.
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, null);
        // The label changes only after the profile reloads, so the test polls for it.
        until(() -> "Verification Pending".equals(text(profile, R.id.tvVerificationStatus)));
    }
}
